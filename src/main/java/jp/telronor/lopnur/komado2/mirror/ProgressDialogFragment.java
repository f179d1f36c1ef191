/*
 * Static helpers that show and dismiss a single ProgressFragmentDialog in a FragmentActivity,
 * finding it through the fragment manager with the dialog's class name as its tag. Showing does
 * nothing when a dialog with that tag already exists, and dismissing does nothing when none is
 * found.
 */
package jp.telronor.lopnur.komado2.mirror;

import androidx.fragment.app.FragmentActivity;

public class  ProgressDialogFragment {

    private ProgressDialogFragment() {

    }

    private static ProgressFragmentDialog getProgressDialog(FragmentActivity activity) {
        return (ProgressFragmentDialog)activity.getSupportFragmentManager().findFragmentByTag(ProgressFragmentDialog.class.getName());
    }

    public static void showProgressDialog(FragmentActivity activity) {
        if (getProgressDialog(activity) == null) {
            ProgressFragmentDialog dialogFragment = new ProgressFragmentDialog();
            dialogFragment.show(activity.getSupportFragmentManager(), ProgressFragmentDialog.class.getName());
        }
    }

    public static void dismissProgressDialog(FragmentActivity fragment) {
        ProgressFragmentDialog dialog = getProgressDialog(fragment);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
