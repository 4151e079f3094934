package mobile.app.topitup;

import android.view.View;

/**
 * Cancel on the opt-in dialog: the user opts out; the answer is kept and the screen closes.
 */
class OptinCancelListener implements View.OnClickListener {
    final OptinActivity1373235031.OptinDialog dialog;

    OptinCancelListener(final OptinActivity1373235031.OptinDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        AdPrefs.setOptinChoice(dialog.activity, OptinActivity1373235031.optoutValue);
        dialog.dismiss();
        dialog.activity.finish();
    }
}
