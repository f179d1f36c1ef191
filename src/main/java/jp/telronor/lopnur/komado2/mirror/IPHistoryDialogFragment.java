/*
 * Lets the user pick an address from a history array and reports the choice to the hosting
 * activity. show puts the array into the fragment arguments under IP_HISTORY, which persist when
 * the fragment is recreated. onCreateDialog reads the array back, lists it, and passes the tapped
 * entry to the activity's Listener.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class IPHistoryDialogFragment extends DialogFragment {

    public static interface Listener {
        void onChoseIP(IPHistoryDialogFragment dialog, String selectedIP);
    }

    private static final String IP_HISTORY = "IP_HISTORY";
    private Listener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A ClassCastException follows if the hosting activity does not implement Listener.
        this.listener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] ipHistory = this.getArguments().getStringArray(IP_HISTORY);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.getActivity());
        dlgBuilder.setTitle(R.string.choose_ip_from_history);
        dlgBuilder.setItems(ipHistory,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same array the dialog lists, so tapping the second row
                        // passes ipHistory[1].
                        IPHistoryDialogFragment.this.listener.onChoseIP(IPHistoryDialogFragment.this,
                                ipHistory[which]);
                    }

                });
        return dlgBuilder.create();
    }

    public static void show(FragmentActivity activity, String[] ipHistory) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        // The class-name tag check skips showing when this dialog's fragment is already in the
        // manager.
        if (fm.findFragmentByTag(IPHistoryDialogFragment.class.getName()) == null) {
            IPHistoryDialogFragment dialog = new IPHistoryDialogFragment();
            Bundle args = new Bundle();
            // onCreateDialog reads the array back from the arguments under this key, so show must
            // be called to create the dialog.
            args.putStringArray(IPHistoryDialogFragment.IP_HISTORY, ipHistory);
            dialog.setArguments(args);
            dialog.show(fm, IPHistoryDialogFragment.class.getName());
        }
    }

}
