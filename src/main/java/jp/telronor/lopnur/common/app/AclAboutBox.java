package jp.telronor.lopnur.common.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.telronor.lopnur.common.R;

/**
 * Acl用AboutBoxユーティリティ
 */
public class AclAboutBox {

    private AclAboutBox() {}

    /** 著作権表示付記 */
    public static final String COPYRIGHT = "jp.telronor.lopnur.common.app.AclAboutBox.COPYRIGHT";

    /** Web URL テキスト設定 */
    public static final String WEB_URL = "jp.telronor.lopnur.common.app.AclAboutBox.WEB_URL";

    /** アプリ内URL設定 */
    public static final String INNER_URL = "jp.telronor.lopnur.common.app.AclAboutBox.INNER_URL";

    /**
     * AboutBoxセットアッププロセス
     * @param activity 呼び出し側 Activity
     */
    public static void setupAboutBox(Activity activity) {
        // setContentView must run first, because the findViewById calls below look up views in
        // this layout.
        activity.setContentView(R.layout.acl__about_layout);

        ImageView image = activity.findViewById(R.id.acl__imageViewBillingArrow);
        TextView appName = activity.findViewById(R.id.acl__textViewAppName);
        TextView version = activity.findViewById(R.id.acl__textViewVersionNumber);

        PackageManager pm = activity.getPackageManager();

        try {
            // If the package lookup fails, the exception is ignored and the icon, name and version
            // views keep their layout defaults.
            ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            image.setImageResource(ai.icon);
            // labelRes is a string resource id, so the int overload of setText looks up the text.
            appName.setText(ai.labelRes);
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            version.setText(info.versionName);
        } catch (NameNotFoundException e) {
        }

        Intent inten = activity.getIntent();

        // Each extra is applied only when present; otherwise the view keeps the content it has in
        // the layout.
        if (inten.hasExtra(AclAboutBox.COPYRIGHT)) {
            TextView textView = activity.findViewById(R.id.acl__textViewCopyright);
            textView.setText(inten.getStringExtra(AclAboutBox.COPYRIGHT));
        }

        if (inten.hasExtra(AclAboutBox.WEB_URL)) {
            TextView textView = activity.findViewById(R.id.acl__textViewWebPageUrl);
            textView.setText(inten.getStringExtra(AclAboutBox.WEB_URL));
        }

        if (inten.hasExtra(AclAboutBox.INNER_URL)) {
            WebView webView = activity.findViewById(R.id.acl__webViewAbout);
            webView.loadUrl(inten.getStringExtra(AclAboutBox.INNER_URL));
        }
    }

    /**
     * Acl用AboutBoxを生成するIntentにパラメータを設定する
     *
     * @param intent 生成対象のIntent
     * @param copyright 著作権表示付記 ({@link #COPYRIGHT})
     * @param webUrl Web URL テキスト設定 ({@link #WEB_URL})
     * @param innerUrl 設定されたURLをWebViewにより表示する。 ({@link #INNER_URL})
     * @return パラメータを設定したIntent
     */
    public static Intent setupIntent(Intent intent, String copyright, String webUrl, String innerUrl) {
        // Each extra is stored even when its argument is null, and hasExtra then reports it as
        // present in setupAboutBox.
        intent.putExtra(AclAboutBox.COPYRIGHT, copyright);
        intent.putExtra(AclAboutBox.WEB_URL, webUrl);
        intent.putExtra(AclAboutBox.INNER_URL, innerUrl);
        return intent;
    }
}
