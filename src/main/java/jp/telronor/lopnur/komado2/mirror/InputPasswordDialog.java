/*
 * Asks for the password of a remote host and returns it, with a remember-password flag, to the
 * hosting activity through its Listener. show stores the host address, a warning text and the
 * initial checkbox state in the arguments. onCreateDialog rebuilds the address and the view from
 * them, and either the OK button or the keyboard's Done action calls onDone. The activity must
 * implement Listener, since onAttach casts it.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Dialog to input a password
 */
public class InputPasswordDialog extends DialogFragment {
    public static final String REMOTE_ADDRESS = "REMOTE_ADDRESS";
    public static final String WARN_MESSAGE = "WARN_MESSAGE";
    public static final String CHECK_REMEMBER_PASSWORD = "CHECK_REMEMBER_PASSWORD";

    private InetAddress address;
    private Listener listener;
    private EditText editTextPassword;
    private CheckBox checkboxRememberPassword;

    public interface Listener {
        public void onDone(InetAddress remoteAddress, String password, boolean checkRememberPassword);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        try {
            // The argument is the numeric host address written by show, so getByName parses it
            // without a name lookup.
            this.address = InetAddress.getByName(getArguments().getString(REMOTE_ADDRESS));
            View view = getActivity().getLayoutInflater().inflate(R.layout.input_password_layout, null, false);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the text and checkbox at click time, not when the dialog was built.
                    listener.onDone(address, getPassword(), checkboxRememberPassword.isChecked());
                }
            });

            builder.setTitle(R.string.app_name);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setView(view);

            editTextPassword = view.findViewById(R.id.editTextPassword);
            checkboxRememberPassword = view.findViewById(R.id.checkBoxRememberThisPassword);

            TextView warningView = view.findViewById(R.id.textViewWarning);
            String warningMessage = getArguments().getString(WARN_MESSAGE);
            // show always stores a message, so the warning is hidden only when the arguments were
            // built elsewhere.
            if (warningMessage == null) {
                warningView.setVisibility(View.GONE);
            } else {
                warningView.setText(warningMessage);
            }

            boolean rememberPassword = getArguments().getBoolean(CHECK_REMEMBER_PASSWORD, false);
            checkboxRememberPassword.setChecked(rememberPassword);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        final Dialog dialog = builder.create();
        // Done closes the dialog itself because, unlike the OK button, an editor action does not
        // dismiss it.
        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.dismiss();
                    listener.onDone(address, getPassword(), checkboxRememberPassword.isChecked());
                }
                // Returning true consumes every editor action, not only Done.
                return true;
            }
        });

        return dialog;
    }

    private String getPassword() {
        return editTextPassword.getText().toString();
    }

    public static void show(FragmentActivity activity, InetAddress address,
                            boolean wrongPassword) {
        // The checkbox starts from the stored preference; this dialog only reports the user's
        // choice and does not write it back.
        boolean check = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KomadoActivity.SETTINGS_REMEMBER_PASSWORD_CHECK, false);
        InputPasswordDialog dialog = new InputPasswordDialog();
        Bundle args = new Bundle();
        args.putString(REMOTE_ADDRESS, address.getHostAddress());
        args.putString(WARN_MESSAGE,
                activity.getString(wrongPassword ? R.string.warn_incorrect_password : R.string.warn_needs_password));
        args.putBoolean(CHECK_REMEMBER_PASSWORD, check);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(),
                InputPasswordDialog.class.getName());
    }
}
