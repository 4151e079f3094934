package mobile.app.topitup.UI.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import mobile.app.topitup.R;

/**
 * This dialog informs the user the offer they tried to open
 * in the app wall is no longer available.
 * 
 */
public class OfferNotAvailableDialogFragment extends DialogFragment {

	/**
	 * This tag is used to find the dialog again in the FragmentManager.
	 */
	public static final String DIALOG_TAG = "OfferNotAvailableDialog";
	
	/**
	 * The dialog is self-contained. It needs no host callback, and its only button just closes it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		
		SpannableString messageSpan = new SpannableString(getActivity().getString(R.string.adwall_offer_unavailable));
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
		// The span runs from 0 to the message length, so every character gets the same color.
		messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageSpan);
        builder.setPositiveButton(getActivity().getString(R.string.adwall_offer_unavailable_dismiss), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.dismiss();
		    }
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
