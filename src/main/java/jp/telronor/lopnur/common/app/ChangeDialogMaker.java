/*
 * Builds an AlertDialog that lists change notes under a title made of a caption and the installed
 * version name. Each note is a row of a small dot drawable followed by the text. create with an
 * array resource id loads the strings and passes them to the String[] variant. That variant
 * inflates a container layout, fills its LinearLayout through makeItemList, and sets the result as
 * the dialog view. The OK button has a null listener, so pressing it only dismisses the dialog.
 */
package jp.telronor.lopnur.common.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import jp.telronor.lopnur.common.R;

/**
 * 更新情報表示ダイアログWrapper
 */
public class ChangeDialogMaker {

    private ChangeDialogMaker() {}

    /**
     * The title has the form caption, colon, version caption, space, version name; for example,
     * "Changes", "Ver" and 1.2 give "Changes:Ver 1.2".
     */
    private static String getTitle(Context context) {

        PackageManager manager = context.getPackageManager();

        String version = "";
        StringBuffer s = new StringBuffer();
        try {
            String title = context.getString(R.string.acl__change_dlg_title);
            String vPrefix = context.getString(R.string.acl__change_dlg_version_caption);
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = info.versionName;
            // The text is appended only after every lookup succeeds, so a failed package lookup
            // yields an empty title.
            s.append(title).append(":").append(vPrefix).append(" ").append(version);
        } catch (NameNotFoundException e) {
        }

        return s.toString();
    }

    public static Dialog create(Activity activity, int arrayId) {
        return create(activity, activity.getResources().getStringArray(arrayId));
    }

    public static Dialog create(Activity activity, String[] items) {
        Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getTitle(activity));
        builder.setPositiveButton(android.R.string.ok, null);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.acl__items_layout, null);

        // The view with this id must be a LinearLayout, because makeItemList receives it as one.
        ChangeDialogMaker.makeItemList(items, activity, view.findViewById(R.id.acl__items_content));
        builder.setView(view);
        return builder.create();
    }

    /**
     * Each item becomes its own horizontal row, added in array order; an empty array leaves the
     * container empty.
     */
    private static void makeItemList(String[] items, Context context, LinearLayout contents) {
        int margin = context.getResources().getDimensionPixelSize(R.dimen.acl__item_list_margin);
        int outer = context.getResources().getDimensionPixelSize(R.dimen.acl__item_margin);

        for (String item : items) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Rows get a margin on the left, top and right but none at the bottom, so the space
            // between rows comes from each row's top margin.
            params.setMargins(margin, margin, margin, 0);
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setLayoutParams(params);

            View dot = new View(context);

            // These dimensions are the same for every row; they are read inside the loop for each
            // item.
            int dotWidth = context.getResources().getDimensionPixelSize(R.dimen.acl__dot_width);
            int dotHeight = context.getResources().getDimensionPixelSize(R.dimen.acl__dot_height);
            LinearLayout.LayoutParams dotParams = new LayoutParams(dotWidth, dotHeight);
            // Vertical centring keeps the fixed-size dot level with the middle of the row beside
            // the text.
            dotParams.gravity = Gravity.CENTER_VERTICAL;
            dot.setBackgroundResource(R.drawable.acl__middle_dot_bg);
            dot.setLayoutParams(dotParams);

            TextView text = new TextView(context);
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Only a left margin is set; it is the gap between the dot and the text.
            params.setMargins(outer, 0, 0, 0);
            text.setLayoutParams(params);
            text.setTextAppearance(context, android.R.style.TextAppearance_Small);
            text.setText(item);

            line.addView(dot);
            line.addView(text);

            contents.addView(line);
        }
    }
}
