package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

/**
 * Dialog to let the user know they do not have enough credits for the chosen top-up.
 *
 */
public class NotEnoughTopUpCreditsDialogFragment extends DialogFragment {

	/**
	 * This tag is used to find the dialog again in the FragmentManager.
	 */
	public static final String DIALOG_TAG = "NotEnoughTopUpCreditsDialogFragment";

	/** Positive button in the dialog */
	private Button positiveBtn;

	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mOnDialogDismissListener;

	/** Default constructor */
	public NotEnoughTopUpCreditsDialogFragment() {}

	/**
	 * The dialog has a single OK button, and the host activity decides what happens after it is
	 * pressed.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_not_enough_credits_title));
		builder.setMessage(getResources().getString(R.string.topup_activity_post_failed_insufficient_credits));

		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Call the callback to notify the hosting activity of the event.
				mOnDialogDismissListener.onDialogPositiveButtonPressed(NotEnoughTopUpCreditsDialogFragment.class);
			}
		});

		AlertDialog dialog = builder.create();

		// The dialog must be shown before getButton, which returns null until then.
		dialog.show();

		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement OnDialogDismissListener.
		mOnDialogDismissListener = (OnDialogDismissListener) activity;
	}
}
