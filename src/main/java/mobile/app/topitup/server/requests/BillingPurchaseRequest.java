/*
 * Sends a purchase to the server as a Volley POST whose body is a caller-built JSON string. The
 * headers carry the stored bearer token, the preferred language and the purchase signature. The
 * headers are rebuilt on every getHeaders call, so the token stored at send time is used rather
 * than the one stored at construction.
 */
package mobile.app.topitup.server.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.server.utils.RequestConstants;

/**
 * POST request that sends a raw JSON body together with the purchase signature header.
 */
public class BillingPurchaseRequest extends StringRequest {

    /**
     * Set once by the constructor and sent unchanged as the signature header value.
     */
    private String mPurchaseSignature;
    private String mJsonParams;

    /**
     * The body string is kept verbatim; it is not parsed or checked here.
     */
    public BillingPurchaseRequest(String url, String body, String purchaseSignature, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
        mPurchaseSignature = purchaseSignature;
        mJsonParams = body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(RequestConstants.AUTHORIZATION, RequestConstants.BEARER + PreferencesManager.getInstance(
                                                                  TopitupApplication.getInstance().getContext()).getAuthToken());
        headers.put(RequestConstants.ACCEPT_LANGUAGE,
                    Locale.getDefault().getLanguage() + RequestConstants.LANGUAGE_SUFFIX);

        headers.put(RequestConstants.SIGNATURE, mPurchaseSignature);

        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // getBytes() turns the caller's JSON string into the request body without re-serialising
        // it.
        return mJsonParams.getBytes();
    }
}
