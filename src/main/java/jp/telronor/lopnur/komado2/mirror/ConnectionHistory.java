/*
 * Keeps a most-recent-first list of IPv4 address strings, stored in the default shared preferences
 * as one space-separated string. loadFromPreferences splits that string, push checks an address
 * and moves it to the front, and saveToPreferences joins the list back together.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ConnectionHistory {

    private final static Pattern ipAddreRegex = Pattern.compile("^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$");
    public static final int LIMIT = 3;

    private final ArrayList<String> connections;

    public static ConnectionHistory loadFromPreferences(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String[] arr = pref.getString(KomadoActivity.SETTINGS_CONNECTION_HOSTORY, "").split(" ");
        // Splitting an empty stored string gives one empty element, so that case becomes an empty
        // history instead of a single "" entry.
        if (arr.length == 1 && arr[0].isEmpty()) {
            return new ConnectionHistory(new String[0]);
        }
        else {
            return new ConnectionHistory(arr);        
        }
    }

    private ConnectionHistory(String[] connections) {
        this.connections = new ArrayList<>(Arrays.asList(connections));
    }

    public void saveToPreferences(Context context) {
        StringBuffer buff = new StringBuffer();
        for (String address : this.connections) {
            buff.append(address).append(" ");
        }
        if (buff.length() > 0) {
            // Drops the trailing separator, so ["a","b"] is saved as "a b".
            buff.deleteCharAt(buff.length() - 1);
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KomadoActivity.SETTINGS_CONNECTION_HOSTORY, buff.toString());
        editor.commit();
    }

    public static boolean isIPAddress(String str) {
        return ConnectionHistory.ipAddreRegex.matcher(str.trim()).find();
    }

    /**
     * Blank or non-IPv4 input returns false and leaves the list as it was. Removing any existing
     * copy before inserting keeps entries unique. For example, [A,B,C] plus D becomes [D,A,B,C]
     * and then C is dropped, while [A,B,C] plus B becomes [B,A,C] with nothing dropped.
     */
    public boolean push(String host) {
        host = host.trim();
        if (host.isEmpty()) {
            return false;
        }

        if (isIPAddress(host) == false) {
            return false;
        }

        this.connections.remove(host);
        this.connections.add(0, host);

        if (this.connections.size() > LIMIT) {
            this.connections.remove(this.connections.size() - 1);
        }

        return true;
    }

    public String[] getList() {
        return this.connections.toArray(new String[0]);
    }

    public static String addressToString(InetAddress inetAddress) {
        StringBuilder sb = new StringBuilder();
        byte[] b = inetAddress.getAddress();
        for (byte x : b) {
            // Masking with 0xff turns signed bytes into 0 to 255, so -64 becomes 192. A 16-byte
            // IPv6 address gives 16 numbers, which fail the regex, so the method returns null.
            sb.append(x & 0xff).append(".");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        final String result = sb.toString();
        if (isIPAddress(result)) {
            return result;
        }

        return null;
    }

}
