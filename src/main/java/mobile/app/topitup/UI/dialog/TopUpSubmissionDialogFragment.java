package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

/**
 * Dialog to let the user know their top-up was submitted. 
 *
 */
public class TopUpSubmissionDialogFragment extends DialogFragment {

	/**
	 * There is no explicit constructor. The implicit public no-argument one is what the framework
	 * uses to recreate the fragment.
	 */
	public static final String DIALOG_TAG = "TopUpSubmissionDialogFragment";

	/** Positive button in the dialog */
	private Button positiveBtn;

	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mDialogDismissListener;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction

		// Inflate the custom layout
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_topup_submission, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		// Add action buttons
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the host is notified here. AlertDialog closes itself after the click.
				mDialogDismissListener.onDialogPositiveButtonPressed(TopUpSubmissionDialogFragment.class);
			}
		});

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();

		// Show the dialog first, because getButton returns null until the dialog has been shown.
		dialog.show();

		// Get positive button from dialog and set color red
		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		// A host activity that does not implement OnDialogDismissListener causes a
		// ClassCastException here.
		super.onAttach(activity);
		// The hosting activity must implement OnDialogDismissListener.
		mDialogDismissListener = (OnDialogDismissListener) activity;
	}
}
