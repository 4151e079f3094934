package mobile.app.topitup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The operator picker of the top-up screen (layout activity_topup). It is opened through the mask
 * button over it, which calls performClick while the spinner is enabled.
 */
public class TopUpOperatorSpinner extends Spinner {

    public TopUpOperatorSpinner(Context context) {
        super(context);
    }

    public TopUpOperatorSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopUpOperatorSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
