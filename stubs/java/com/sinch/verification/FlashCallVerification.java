// Stand-in for the Sinch SDK's flash-call verification: asks the Sinch service side of the
// backend replacement (System property "topitup.server") to call the number, then reports the call.
package com.sinch.verification;

import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class FlashCallVerification implements Verification {

    private static final String TAG = "FlashCallVerification";
    /** An international number, "+" or "00" before the country code. */
    private static final Pattern E164 = Pattern.compile("(\\+|00)[0-9]{8,15}");
    private static final int TIMEOUT_MS = 15000;

    private final String mNumber;
    private final String mCustom;
    private final VerificationListener mListener;
    private final Handler mMainHandler;

    FlashCallVerification(Config config, String number, String custom,
            VerificationListener listener) {
        mNumber = number == null ? null : number.replaceFirst("^00", "+");
        mCustom = custom;
        mListener = listener;
        mMainHandler = new Handler(config.getContext().getMainLooper());
    }

    @Override
    public void initiate() {
        if (mNumber == null || !E164.matcher(mNumber).matches()) {
            final Exception e = new InvalidInputException("Not an international number: " + mNumber);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onInitiationFailed(e);
                }
            });
            return;
        }
        Log.d(TAG, "Flash call verification of " + mNumber + " (custom " + mCustom + ")");
        new Thread(new Runnable() {
            @Override
            public void run() {
                runVerification();
            }
        }, TAG).start();
    }

    /** Runs off the main thread: the call request, then the report of the received call. */
    private void runVerification() {
        try {
            JSONObject call = post("/sinch/flashcall");
            if (!call.has("cli")) {
                throw new ServiceErrorException("No caller id in the flash call answer");
            }
            Log.d(TAG, "Flash call placed from " + call.getString("cli"));
        } catch (final Exception e) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onInitiationFailed(asServiceError(e));
                }
            });
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onInitiated();
            }
        });
        // No incoming call is waited for or intercepted here: the confirmation is posted right
        // after initiation. The Sinch SDK instead verifies by catching the flash call on the
        // phone.
        try {
            // The phone has received the call: the service confirms the number.
            post("/sinch/verify");
        } catch (final Exception e) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onVerificationFailed(asServiceError(e));
                }
            });
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onVerified();
            }
        });
    }

    /** POSTs {"number": mNumber} to the service path; answers the JSON body of a 200. */
    private JSONObject post(String path) throws IOException, JSONException, ServiceErrorException {
        // The service address is read from the "topitup.server" system property that the backend
        // replacement sets, not from Sinch's own service. Without that server running, every
        // verification fails with a ServiceErrorException.
        String server = System.getProperty("topitup.server");
        if (server == null || server.isEmpty()) {
            throw new ServiceErrorException("No verification service address (topitup.server)");
        }
        byte[] body = new JSONObject().put("number", mNumber).toString()
                .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServiceErrorException("Verification service answered " + status
                        + " to " + path);
            }
            String text = read(connection.getInputStream());
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static Exception asServiceError(Exception e) {
        if (e instanceof ServiceErrorException) {
            return e;
        }
        Log.w(TAG, "Verification service failure", e);
        return new ServiceErrorException(e.toString());
    }
}
