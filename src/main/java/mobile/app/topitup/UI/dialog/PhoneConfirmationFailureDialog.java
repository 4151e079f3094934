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
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

/**
 * Dialog to let the user know the Flash Call performed to a phone he/she typed he/she couldn't find. 
 */
public class PhoneConfirmationFailureDialog extends DialogFragment {
	
	public static final String DIALOG_TAG = "PhoneConfirmationFailureDialog";
	
	/**
	 * The same key as in PhoneConfirmationDialogFragment. Callers must supply the number under it.
	 */
	public static final String PHONE_FRAGMENT_EXTRA = "phone";
	
	/** String containing the phone number shown in the dialog */
	private String mPhoneNumber;

	/** Positive button in the dialog */
	private Button positiveBtn;
	
	/** Negative button in the dialog */
	private Button negativeBtn;
	
	/** Interface definition for a callback to be invoked when the dialog box is dismissed. */
	private OnDialogDismissListener mOnDialogDismissListener;

	/** Default constructor. */
    public PhoneConfirmationFailureDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// A missing arguments bundle throws here. A missing key leaves mPhoneNumber null, which is
    	// shown as "null".
    	super.onCreate(savedInstanceState);
    	
        // Retrieve phone number passed by the caller fragment
    	mPhoneNumber = getArguments().getString(PHONE_FRAGMENT_EXTRA);
    }
    
    /**
     * The message puts the text first and the number last, the reverse of
     * PhoneConfirmationDialogFragment.
     */
    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
    	
    	// Set style of text
    	SpannableString messageSpan = new SpannableString(getResources().getString(R.string.dialog_registration_flash_title) + "\n\n" + mPhoneNumber); 
    	ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
    	messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);
    	

     	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
     	
    	builder.setTitle(getActivity().getString(R.string.registration_sms_message_top)).setMessage(messageSpan);
    	
	    builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	// Call the callback to notify the target fragment of the event.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(PhoneConfirmationFailureDialog.class);
	        }
	    });
	    // Unlike PhoneConfirmationDialogFragment, Edit here notifies the target fragment.
	    builder.setNegativeButton(getResources().getString(R.string.dialog_edit_button_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Call the callback to notify the target fragment of the event.
				mOnDialogDismissListener.onDialogNegativeButtonPressed(PhoneConfirmationFailureDialog.class);
			}
		});
	    
	    // Create the AlertDialog object and return it
	    AlertDialog dialog = builder.create();
	    
        // Show the dialog before getButton, which returns null until then.
        dialog.show();
        // Touching outside no longer closes the dialog. The back key still cancels it, and that
        // path sends no callback.
        dialog.setCanceledOnTouchOutside(false);
        
		// Get positive button from dialog and change color
		positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));
		
		// Get negative button from dialog and change color 
		negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));
		
        return dialog;
   }
	
	@Override
    public void onAttach(Activity activity) {
        // The listener comes from the target fragment, so setTargetFragment must be called before
        // showing. Otherwise a button click throws NullPointerException.
        super.onAttach(activity);
        
        // Instantiate the OnDialogDismissListener object so we can send events to the target fragment.
        mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
    }
}
