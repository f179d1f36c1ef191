/*
 * Shows the in-session menu dialog and reports the user's choice to the hosting activity. show
 * packs touch mode, quality, automatic-connection flags and a target UUID into the arguments under
 * the class-name tag, onCreateDialog reads them back into two spinners and a checkbox, and each
 * action button dismisses the dialog and calls one Listener method. OK reports the spinner choices
 * and, when enabled, the checkbox with the same UUID; Cancel reports nothing.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.UUID;

public class AppCloseSelectionDialogFragment extends DialogFragment {

	/**
	 * Argument keys; they only need to match between show and onCreateDialog.
	 */
	private static final String TOUCH_MODE = "TOUCH_MODE";
	private static final String QUALITY_KIND = "QUALITY_KIND";
	private static final String AUTOMATIC_CONNECTION_GUID = "AUTOMATIC_CONNECTION_GUID";
	private static final String AUTOMATIC_CONNECTION_ENABLE = "AUITOMTIC_CONNECTION_ENABLE";
	private static final String AUTOMATIC_CONNECTION = "AUTOMATIC_CONNECTION";
	private Listener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Listener, otherwise this cast throws ClassCastException
		// on attach.
		listener = (Listener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.menu_dlg_layout, null, false);
		// Arguments are required: a fragment not created through show has none and fails here.
		final Bundle args = getArguments();
		int argTouchMode = args.getInt(TOUCH_MODE);
		// Clamped into the TOUCH_PC to TOUCH_OWN range; the clamped value minus one becomes the
		// spinner position, the inverse of the plus one in the OK handler.
		final int touchMode = Math.max(KomadoActivity.TOUCH_PC, Math.min(KomadoActivity.TOUCH_OWN, argTouchMode));
		int argQualityKind = args.getInt(QUALITY_KIND);
		// Same clamp and position mapping for quality, between QUALITY_HIGH and QUALITY_SPEEDY.
		final int qualityKind = Math.max(KomadoActivity.QUALITY_HIGH, Math.min(KomadoActivity.QUALITY_SPEEDY, argQualityKind));
		final boolean isEnableAutomaticConnection = args.getBoolean(AUTOMATIC_CONNECTION_ENABLE); 
		final boolean automaticConnection = args.getBoolean(AUTOMATIC_CONNECTION);
		final UUID targetUuid = UUID.fromString(args.getString(AUTOMATIC_CONNECTION_GUID));

		final CheckBox checkBoxAutomaticConnection = v.findViewById(R.id.checkBoxAutomaticConnection);
		// When disabled the box is greyed out and keeps the checked state the layout gives it,
		// since the stored value is applied only when enabled.
		checkBoxAutomaticConnection.setEnabled(isEnableAutomaticConnection);
		if(isEnableAutomaticConnection) {
			checkBoxAutomaticConnection.setChecked(automaticConnection);
		}

		final Spinner spinnerMode = v.findViewById(R.id.spinnerMode);
		final String[] modeValues = getActivity().getResources().getStringArray(R.array.spinner_mode);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, modeValues);
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		spinnerMode.setAdapter(adapter);
		spinnerMode.setSelection(touchMode-1);
		
		final Spinner spinnerQuality = v.findViewById(R.id.spinnerQuality);
		final String[] qualityValues = getActivity().getResources().getStringArray(R.array.spinner_quality);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, qualityValues);
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		spinnerQuality.setAdapter(adapter);
		spinnerQuality.setSelection(qualityKind-1);

		Button buttonExit = v.findViewById(R.id.buttonExitApp);
		buttonExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed through the tag lookup first, then the listener is told which action
				// was chosen.
				AppCloseSelectionDialogFragment.dismiss(getActivity());
				listener.onChoseExitApp(AppCloseSelectionDialogFragment.this);
			}
		});
		
		Button buttonDisconnect = v.findViewById(R.id.buttonDisconnect);
		buttonDisconnect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppCloseSelectionDialogFragment.dismiss(getActivity());
				listener.onChoseDisconnect(AppCloseSelectionDialogFragment.this);
			}
		});
		
		Button buttonPref = v.findViewById(R.id.buttonPref);
		buttonPref.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppCloseSelectionDialogFragment.dismiss(getActivity());
				listener.onChosePreference(AppCloseSelectionDialogFragment.this);
			}
		});
		
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Spinner positions are turned back into values by adding one, matching the minus
				// one used when the dialog was built.
				int touchMode = spinnerMode.getSelectedItemPosition() + 1;
				int qualityKind = spinnerQuality.getSelectedItemPosition() + 1;
				boolean checkBool = checkBoxAutomaticConnection.isChecked();
				
				listener.onChoseMenu(AppCloseSelectionDialogFragment.this, touchMode, qualityKind );
				// The UUID passed to show is sent back unchanged, and only when automatic
				// connection was enabled.
				if(isEnableAutomaticConnection) {
					listener.onChoseAutomaticConnection(AppCloseSelectionDialogFragment.this, checkBool, targetUuid);
				}
			}
		});
		// Cancel closes the dialog without any listener call.
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
	
	public static void show(FragmentActivity activity, int touchMode, int qualityKind, boolean isEnableAutomaticConnection, boolean automaticConnection, UUID targetUuid ) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// An existing fragment under the tag makes this call do nothing instead of adding a second
		// menu.
		if(fragmentManager.findFragmentByTag(AppCloseSelectionDialogFragment.class.getName()) == null) {
			AppCloseSelectionDialogFragment dialog = new AppCloseSelectionDialogFragment();
			Bundle args = new Bundle();
			args.putBoolean(AUTOMATIC_CONNECTION_ENABLE, isEnableAutomaticConnection);
			args.putBoolean(AUTOMATIC_CONNECTION, automaticConnection);
			// The UUID is stored in its string form, so targetUuid must not be null.
			args.putString(AUTOMATIC_CONNECTION_GUID, targetUuid.toString());
			args.putInt(TOUCH_MODE, touchMode);
			args.putInt(QUALITY_KIND, qualityKind);
			dialog.setArguments(args);
			dialog.show(fragmentManager, AppCloseSelectionDialogFragment.class.getName());
		}
	}
	
	public static void dismiss(FragmentActivity activity) {
		// Does nothing when no fragment carries the tag.
		DialogFragment df = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AppCloseSelectionDialogFragment.class.getName());
		if(df != null) {
			df.dismiss();			
		}
	}
	
	public static boolean isShow(FragmentActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(AppCloseSelectionDialogFragment.class.getName());
		// A fragment that is attached but not shown yet counts as not shown. The fragment has no
		// view of its own, so its dialog is asked.
		return (f != null) ? ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing() : false;
	}
	
	public interface Listener {
		/**
		 * onChoseMenu and then onChoseAutomaticConnection come from the OK button; each of the
		 * other three follows its own button's dismissal.
		 */
		public void onChosePreference(AppCloseSelectionDialogFragment sender); 
		public void onChoseDisconnect(AppCloseSelectionDialogFragment sender); 
		public void onChoseMenu(AppCloseSelectionDialogFragment sender, int touchMode, int qualityKind);
		public void onChoseExitApp(AppCloseSelectionDialogFragment sender);
		public void onChoseAutomaticConnection(AppCloseSelectionDialogFragment sender, boolean isChecked, UUID target);
	}	
}
