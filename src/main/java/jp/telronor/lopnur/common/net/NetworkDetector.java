package jp.telronor.lopnur.common.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * ネットワークの状態を検出するクラス
 */
public class NetworkDetector extends BroadcastReceiver {

    /**
     * The application Context of the first Context passed to register is kept for the life of this
     * instance; later calls reuse it.
     */
    public static NetworkDetector instance;

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private Listener listner = null;

    private NetworkDetector(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
    }

    /**
     * ネットワークの接続状態に変化があった場合に呼び出されるイベントインタフェース
     */
    public interface Listener {
        /**
         * ネットワークへの接続可能の変化時通知処理
         * @param detector イベント送出元の{@link NetworkDetector}
         */
        void onAvailableNetwork(NetworkDetector detector);

        /**
         * ネットワークへの接続不可能の変化時通知処理
         * @param detector イベント送出元の{@link NetworkDetector}
         */
        void onUnavailableNetwork(NetworkDetector detector);
    }

    /**
     * ネットワークの接続状態が更新された場合に呼び出される処理<br>
     * NetworkDetector内部の処理にて、Android端末に関する接続状態の変化を以下の場合において判断し、
     * イベントを呼び出す<br>
     * <ul>
     * <li>通常の回線</li>
     * <li>Wi-Fi</li>
     * </ul>
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, broadcasts are received and ignored.
        if (listner != null) {
            if (isNetworkAvailable()) {
                listner.onAvailableNetwork(this);
            } else {
                listner.onUnavailableNetwork(this);
            }
        }
    }

    /**
     * イベントを処理するリスナーを設定する
     * @param listner イベント処理リスナー
     */
    public void setListener(Listener listner) {
        this.listner = listner;
    }

    /**
     * インスタンスが持つContextにおいて、Wi-FiのAP状態を返却する
     * @return Wi-FiのAP(アクセスポイント)が有効になっているとき、{@code true}を返す
     */
    private boolean isWifiAP() {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            // isWifiApEnabled is looked up by reflection; any failure, including the method being
            // absent, counts as the access point being off.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean)method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 現在のネットワーク接続状態を取得する。
     * Android端末に対する、通常回線およびWi-Fiに対するネットワークの接続状態を取得する。
     * また、Wi-FiのAP(アクセスポイント)が有効になっているか否かもネットワークの接続状態の判断に流用している
     * @return ネットワーク接続可能{@code true}、それ以外は{@code false}
     */
    public boolean isNetworkAvailable()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // An active hotspot counts as available even when there is no active connection.
        return (info != null && info.isConnected()) || isWifiAP();
    }

    /**
     * NetworkDetectorをレシーバとして登録する。
     * @param context レシーバを登録するContext
     * @return 登録したNetworkDetector
     */
    public static NetworkDetector register(Context context) {

        if (instance == null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            instance = new NetworkDetector(context.getApplicationContext(), connectivityManager);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Every call registers the same instance again, so each call to register needs its own
        // unregister on that Context.
        context.registerReceiver(instance, intentFilter);
        return instance;
    }

    /**
     * instance is not cleared, so a later register still reuses the first application Context.
     */
    public static void unregister(Context context) {
        if (instance != null) {
            context.unregisterReceiver(instance);
        }
    }
}
