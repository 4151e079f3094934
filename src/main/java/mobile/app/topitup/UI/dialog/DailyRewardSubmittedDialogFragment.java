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
 * Dialog to let the user know his daily reward submission for today was submitted successfully.
 *
 */
public class DailyRewardSubmittedDialogFragment extends DialogFragment {

	public static final String DIALOG_TAG = "DailyRewardSubmittedDialogFragment";

	/** Positive button in the dialog */
	private Button positiveBtn;

	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mOnDialogDismissListener;

	/** Default constructor. */
	public DailyRewardSubmittedDialogFragment() {}

	/**
	 * Builds the dialog from a custom layout with a single OK button. Pressing OK closes the
	 * hosting activity as well as the dialog.
	 */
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
           // finish() is called before the listener is notified, so the host receives this event
           // while it is already finishing.
           @Override
           public void onClick(DialogInterface dialog, int id) {
                // Dismiss activity.
                getActivity().finish();
                // Call the callback to notify the hosting activity of the event.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardSubmittedDialogFragment.class);
               }
         });

        // Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		
		// The dialog must be shown before getButton is called. AlertDialog creates its buttons
		// only at that point, and getButton would return null, so setTextColor would throw.
		dialog.show();
		
		// Get positive button from dialog
		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// Set color of text to red
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));
		
        return dialog;
   }
	
	@Override
	public void onAttach(Activity activity) {
	    // A host that does not implement the interface fails here with ClassCastException at
	    // attach time, not at the first click.
	    super.onAttach(activity);
	    // The hosting activity must implement OnDialogDismissListener.
	    mOnDialogDismissListener = (OnDialogDismissListener) activity;
	}
}
