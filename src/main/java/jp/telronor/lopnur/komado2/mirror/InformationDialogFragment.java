/*
 * Shows a one-button alert titled with the app name; its message and icon travel in the fragment's
 * arguments, so they survive the fragment being recreated.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class InformationDialogFragment extends DialogFragment {
    public static final String MESSAGE = "InformationDialogFragment.MESSAGE";
    public static final String ICON = "InformationDialogFragment.ICON";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = getArguments().getString(MESSAGE);
        int icon = getArguments().getInt(ICON);

        builder.setTitle(R.string.app_name);
        builder.setIcon(icon);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Defaults to the platform information icon.
     */
    public static void show(FragmentActivity activity, String message) {
        show(activity, message, android.R.drawable.ic_dialog_info);
    }

    /**
     * The class name serves as the fragment manager tag, so every call adds a new dialog under
     * that same tag rather than replacing an earlier one.
     */
    public static void show(FragmentActivity activity, String message, int icon) {
        InformationDialogFragment dlg = new InformationDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putInt(ICON, icon);
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), InformationDialogFragment.class.getName());
    }
}
