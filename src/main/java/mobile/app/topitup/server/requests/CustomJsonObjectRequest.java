/*
 * Wraps Volley's JSON object request so every call carries the stored bearer token and a language
 * header, and recovers from an expired token. On a 401 it asks the shared request manager to
 * re-authenticate and suppresses the normal result. The re-authentication listeners then either
 * queue a fresh copy of this request, built from the saved constructor arguments, or fail the
 * original error listener. On a 403 it sets a force-update flag in preferences before the error or
 * response is passed on.
 */
package mobile.app.topitup.server.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.server.utils.RequestConstants;
import mobile.app.topitup.server.utils.RequestResponseStatus;
import mobile.app.topitup.server.utils.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {

    /**
     * Copies of every constructor argument, kept only so the re-authentication listener can
     * rebuild an identical request.
     */
    private int mMethod;
    private String mUrl;

    private JSONObject mJsonRequest;
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;

    /**
     * Fetched once in the constructor; getHeaders reads the token from it and the 403 paths write
     * the update flag through it.
     */
    protected PreferencesManager mPreferencesManager;

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        this.mMethod = method;
        this.mUrl = url;
        this.mJsonRequest = jsonRequest;
        this.mListener = listener;
        this.mErrorListener = errorListener;
        mPreferencesManager =  PreferencesManager.getInstance(TopitupApplication.getInstance().getContext());
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The token is read when headers are built, not when the request is created, so a re-sent
        // copy carries the newly stored token.
        String token = mPreferencesManager.getAuthToken() ;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(RequestConstants.AUTHORIZATION, RequestConstants.BEARER + token);
        // For a device language of "fr" this yields "fr, en;q=0.7", which asks for French with
        // English as a lower-weight fallback.
        headers.put(RequestConstants.ACCEPT_LANGUAGE,
                    Locale.getDefault().getLanguage() + RequestConstants.LANGUAGE_SUFFIX);

        return headers;
    }

    @Override
    public void deliverError(VolleyError error) {
        // When the error has no network response, the status read throws. The catch prints it and
        // falls through, so the caller still gets the error from super.deliverError.
        try {
            // TOKEN_ISSUES is 401. The caller's error listener is not called here; the
            // re-authentication listeners decide later whether to re-send or fail.
            if (error.networkResponse.statusCode == RequestResponseStatus.TOKEN_ISSUES) {
                RequestManager.getInstance(TopitupApplication.getInstance().getApplicationContext()).
                createAuthenticationRequest(
                        createAuthenticationRequestSuccessListener(),
                        createAuthenticationRequestErrorListener());
                return;
            }
            // A 403 demanding an update arrives here as an error, before any parsing.
            if (error.networkResponse.statusCode == 403) {
                mPreferencesManager.setForceApplicationUpdate(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for every status except 401, including a 403 after the update flag is set.
        super.deliverError(error);
    }

    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == RequestResponseStatus.TOKEN_ISSUES) {
            // Re-authenticate the device; the original request is re-sent once a new token arrives
            RequestManager.getInstance(TopitupApplication.getInstance().getApplicationContext()).
            createAuthenticationRequest(
                    createAuthenticationRequestSuccessListener(),
                    createAuthenticationRequestErrorListener());
            // No parsed result comes from this call; on success the outcome is delivered by the
            // re-sent copy.
            return null;
        }
        if (response.statusCode == 403){
            mPreferencesManager.setForceApplicationUpdate(true);
        }
        return super.parseNetworkResponse(response);
    }

    /**
     * The anonymous listener reads this request's saved fields, so the copy it queues has the same
     * method, URL, body and listeners.
     */
    protected Response.Listener<JSONObject> createAuthenticationRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String token = jsonObject.getString(RequestConstants.TOKEN);
                    String prefToken = PreferencesManager.getInstance(TopitupApplication.getInstance().getContext())
                                       .getAuthToken();
                    // The request is re-sent only when the server returns a non-empty token that
                    // differs from the stored one. An unchanged token fails the original request
                    // instead, so repeated 401s with the same token do not loop.
                    if ((prefToken == null || !prefToken.equals(token)) && token != null && !token.isEmpty()) {
                        // The token is stored before the copy is queued, so that the copy's
                        // getHeaders picks it up.
                        PreferencesManager.getInstance(TopitupApplication.getInstance().getContext()).setAuthToken(token);
                        TopitupApplication.getInstance().addToRequestQueue(new CustomJsonObjectRequest(mMethod, mUrl, mJsonRequest, mListener,
                                mErrorListener), "TopitupApplication.Request");

                    } else {
                        // The caller's error listener receives an AuthFailureError with the
                        // message "token refused".
                        mErrorListener.onErrorResponse(new AuthFailureError("token refused"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    protected Response.ErrorListener createAuthenticationRequestErrorListener() {
        return new Response.ErrorListener() {
            // A failed re-authentication fails the original request with its error.
            @Override
            public void onErrorResponse(VolleyError error) {
                mErrorListener.onErrorResponse(error);
            }
        };
    }
}
