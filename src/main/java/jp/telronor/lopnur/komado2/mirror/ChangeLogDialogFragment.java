/*
 * Shows the change-log entries from R.array.change_log in a dialog built by ChangeDialogMaker, and
 * uses the class name as the fragment tag when opening it.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.telronor.lopnur.common.app.ChangeDialogMaker;

public class ChangeLogDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ChangeDialogMaker.create(getActivity(), R.array.change_log);
    }

    public static void show(FragmentActivity activity) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        // If a fragment with the class-name tag is already found, nothing happens, so a repeated
        // call does not stack a second dialog.
        if (fm.findFragmentByTag(ChangeLogDialogFragment.class.getName()) == null) {
            ChangeLogDialogFragment dialog = new ChangeLogDialogFragment();
            dialog.show(fm, ChangeLogDialogFragment.class.getName());
        }
    }
}
