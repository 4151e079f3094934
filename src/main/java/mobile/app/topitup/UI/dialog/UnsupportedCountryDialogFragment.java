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
 * Dialog to let the user know the country they selected is not supported. 
 *
 */
public class UnsupportedCountryDialogFragment extends DialogFragment {
	
	/**
	 * This tag is used to find the dialog again in the FragmentManager.
	 */
	public static final String DIALOG_TAG = "UnsupportedCountryDialogFragment";

	/** Positive button in the dialog */
	private Button positiveBtn;

	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mOnDialogDismissListener;

	/** Default constructor */
	public UnsupportedCountryDialogFragment() {}

	/**
	 * The dialog has a single OK button, and the host activity decides what happens after it is
	 * pressed.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    
		// Inflate the custom layout
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_unsupported_country, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		// Add action buttons
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Call the callback to notify the hosting activity of the event.
				mOnDialogDismissListener.onDialogPositiveButtonPressed(UnsupportedCountryDialogFragment.class);
			}
		});

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();

		// The dialog must be shown before getButton. Otherwise positiveBtn is null and
		// setTextColor throws.
		dialog.show();

		// Get positive button from dialog and set color red
		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		// A host activity that does not implement OnDialogDismissListener causes a
		// ClassCastException here, at attach time.
		super.onAttach(activity);
		// The hosting activity must implement OnDialogDismissListener.
		mOnDialogDismissListener = (OnDialogDismissListener) activity;
	}
}
