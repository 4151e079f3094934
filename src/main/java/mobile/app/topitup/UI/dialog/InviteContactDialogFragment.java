package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

/**
 * Dialog to let the user confirm an invite to one of their contacts. 
 *
 */
public class InviteContactDialogFragment extends DialogFragment {
	
	/**
	 * This class extends the platform android.app.DialogFragment, unlike the other dialogs here,
	 * so it must be shown through the platform FragmentManager rather than the support one.
	 */
	public static final String DIALOG_TAG = "InviteContactDialogFragment";

	/** Positive button in the dialog */
	private Button positiveBtn;
	
	/** Negative button in the dialog */
	private Button negativeBtn;

	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mOnDialogDismissListener;

	/** Default constructor */
	public InviteContactDialogFragment() {}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    
		// Inflate the custom layout
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_daily_rewards_submitted, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		// Add action buttons
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {

			// The positive click only notifies the host. AlertDialog dismisses itself after any
			// button click.
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Call the callback to notify the hosting activity of the event.
				mOnDialogDismissListener.onDialogPositiveButtonPressed(InviteContactDialogFragment.class);
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is cancelled rather than dismissed, so any cancel handling runs too.
				// The host is notified afterwards.
				InviteContactDialogFragment.this.getDialog().cancel();
				// Call the callback to notify the hosting activity of the event.
                mOnDialogDismissListener.onDialogNegativeButtonPressed(InviteContactDialogFragment.class);
			}
		});
				
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();

		// Show the dialog first, because getButton returns null until the dialog has been shown.
		dialog.show();

		// Get positive button from dialog and set color red
		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));
		
		// Get negative button from dialog and set color red 
		negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		// A host activity that does not implement OnDialogDismissListener causes a
		// ClassCastException here.
		super.onAttach(activity);
		// The hosting activity must implement OnDialogDismissListener.
		mOnDialogDismissListener = (OnDialogDismissListener) activity;
	}
}
