package mobile.app.topitup;

import android.view.View;

/**
 * Confirm on the opt-in dialog: the user opts in; the answer is kept and the screen closes.
 */
class OptinConfirmListener implements View.OnClickListener {
    final OptinActivity1373235031.OptinDialog dialog;

    OptinConfirmListener(final OptinActivity1373235031.OptinDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        AdPrefs.setOptinChoice(dialog.activity, AdConstants.OPTIN_VALUE);
        dialog.dismiss();
        dialog.activity.finish();
    }
}
