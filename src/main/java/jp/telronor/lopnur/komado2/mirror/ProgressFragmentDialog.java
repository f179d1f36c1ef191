/*
 * A cancellable spinner dialog with the connecting progress message, which reports each way the
 * user cancels it to the host activity through Listener. The host must implement Listener, because
 * onAttach casts the activity and throws ClassCastException otherwise.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressFragmentDialog extends DialogFragment {

    public interface Listener {
        void onProgressCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is kept for the fragment's lifetime and is set before onCreateDialog runs,
        // so the callbacks below can use it.
        listener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.connecting_progress_message));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back or an outside touch cancels, which reaches the listener through onCancel below:
        // the fragment replaces the dialog's own cancel listener with one that calls onCancel.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onProgressCancel();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Cancel button closes the dialog by dismissing rather than cancelling, so it
                // calls the listener itself.
                listener.onProgressCancel();
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onProgressCancel();
    }

    private Listener listener;
}
