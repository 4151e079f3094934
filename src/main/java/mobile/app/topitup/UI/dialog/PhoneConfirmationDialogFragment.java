package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

/**
 * Dialog to let the user confirm the phone number he/she typed when registering. 
 *
 */
public class PhoneConfirmationDialogFragment extends DialogFragment {

	public static final String DIALOG_TAG = "PhoneConfirmationDialogFragment";
	
	/**
	 * The caller must put the number under this key in the arguments bundle before showing the
	 * dialog.
	 */
	public static final String PHONE_FRAGMENT_EXTRA = "phone";
	
	/** String containing phone number to be confirmed*/
	private String mPhoneNumber;

	/** Positive button in the dialog */
	private Button positiveBtn;
	
	/** Negative button in the dialog */
	private Button negativeBtn;
	
	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mOnDialogDismissListener;

	/** Default constructor. */
	public PhoneConfirmationDialogFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With no arguments bundle, getArguments() returns null and this throws. If the key is
		// missing, mPhoneNumber is null and the message shows the text "null".
		super.onCreate(savedInstanceState);
		
		// Retrieve phone number passed by the caller fragment
		mPhoneNumber = getArguments().getString(PHONE_FRAGMENT_EXTRA);
	}

	/**
	 * The message is the number, a blank line, then the prompt, e.g. number N and prompt P give N
	 * + "\n\n" + P.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
		
		// Set style of text
		SpannableString messageSpan = new SpannableString(mPhoneNumber + "\n\n" + getResources().getString(R.string.registration_flashcall_dialog)); 
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
		messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);
		
		SpannableString titleSpan = new SpannableString(getActivity().getString(R.string.dialog_confirm_phone_message));
		ForegroundColorSpan fcsTitle = new ForegroundColorSpan(getResources().getColor(R.color.topitup_dialog_title_red));
		titleSpan.setSpan(fcsTitle, 0, titleSpan.length(), 0);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(titleSpan).setMessage(messageSpan);
	    
	    // Add action buttons
	    builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	// Call the callback to notify the target fragment of the event.
	        	mOnDialogDismissListener.onDialogPositiveButtonPressed(PhoneConfirmationDialogFragment.class);
	        }
	    });
	    // Edit only closes the dialog and sends no callback, so the target fragment hears only
	    // about Yes.
	    builder.setNegativeButton(getResources().getString(R.string.dialog_edit_button_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	    
	    // Create the AlertDialog object
	    AlertDialog dialog = builder.create();
	    
        // Show the dialog before getButton, otherwise both buttons are null.
        dialog.show();
		
		// Get positive button from dialog and change color
		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));
		
		// Get negative button from dialog and change color 
		negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));
		
		// Color the title divider, if the platform dialog has one
		int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = dialog.findViewById(dividerId);
		if(divider !=null) {
			divider.setBackgroundColor(getResources().getColor(R.color.topitup_dialog_title_red));
		}
		
	    return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // The listener is the target fragment, not the activity, so callers must call
	    // setTargetFragment before showing the dialog. Without it the field is null and Yes throws
	    // NullPointerException. A target that does not implement the interface throws
	    // ClassCastException here.
	    mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
	}
}
