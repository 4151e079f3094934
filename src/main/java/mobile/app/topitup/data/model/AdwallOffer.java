/*
 * Holds one adwall offer's text fields and fetches its logo as a Bitmap on demand. loadImage
 * records the adapter and, when a logo URL is set, starts an AsyncTask. The task's background step
 * downloads the image through getBitmapFromURL. On the UI thread the result is then stored in
 * mImage and the adapter is told to redraw. Until that finishes, or if it fails, getImage returns
 * null.
 */
package mobile.app.topitup.data.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobile.app.topitup.adapter.OfferwallAppAdapter;

/**
 * Class that represents an adwall offer
 *
 *
 */
public class AdwallOffer {

    // --- Members
    public String mTitle;
    public String mDescription;
    public String mLogoUrl;
    public String mAdId;
    public String mAppId;
    public String mObjectiveUrl;
    public String mCredits;
    public String mAppRemains;
    private Bitmap mImage;
    /**
     * Set by loadImage or setAdapter, and notified once a logo has loaded.
     */
    private OfferwallAppAdapter mAdapter;

    // --- Construction
    public AdwallOffer() {
    }

    /**
     * mObjectiveUrl and mAppRemains are not set here; only direct writes to those public fields
     * fill them.
     */
    public AdwallOffer(String title, String description, String logoUrl, String adId, String appId, String credits) {
	mTitle = title;
	mDescription = description;
	mAdId = adId;
	mLogoUrl = logoUrl;
	mImage = null;
	mAppId = appId;
	mCredits = credits;
    }

    // --- Getters
    public String getmAdId() {
	return mAdId;
    }

    public String getmCredits() {
	return mCredits;
    }

    public String getmAppId() {
	return mAppId;
    }

    public String getmLogoUrl() {
	return mLogoUrl;
    }

    public String getmDescription() {
	return mDescription;
    }

    public String getmTitle() {
	return mTitle;
    }

    public String getmObjectiveUrl() {
	return mObjectiveUrl;
    }

    public String getmAppRemains() {
	return mAppRemains;
    }

    public Bitmap getImage() {
	return mImage;
    }

    public OfferwallAppAdapter getAdapter() {
	return mAdapter;
    }

    // --- Setters
    public void setAdapter(OfferwallAppAdapter adapter) {
	this.mAdapter = adapter;
    }

    // --- Image loader task
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(String... args) {
	    // The URL argument passed to execute is not used; the logo URL is read from the enclosing
	    // offer when the task runs.
	    Bitmap bitmap = null;
	    try {
		bitmap = getBitmapFromURL(getmLogoUrl());
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap image){
	    // A null image means the download or the decode failed; it is only logged, and mImage
	    // keeps its previous value.
	    if (image != null) {
		mImage = image;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
	        }
            } else {
		Log.i("ImageLoadTask", "Failed to load " + getmTitle() + " image");
	    }
	    super.onPostExecute(image);
	}
    }

    // --- Image loading
    /**
     * Common method for downloading images
     *
     * @param src
     *            full url to the image to be downloaded
     * @return the image downloaded
     */
    public static Bitmap getBitmapFromURL(String src) {
	// Returns null when the URL is malformed or the connection or read fails, since these raise
	// IOException. It also returns null when BitmapFactory cannot decode the stream.
	Bitmap myBitmap = null;
	try {
	    URL url = new URL(src);
	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    connection.setDoInput(true);
	    connection.connect();
	    InputStream input = connection.getInputStream();
	    myBitmap = BitmapFactory.decodeStream(input);
	    input.close();
	    connection.disconnect();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return myBitmap;
    }

    public void loadImage(OfferwallAppAdapter adapter) {
	mAdapter = adapter;
	// A null or empty URL starts no task, so mImage stays null, though the adapter is still
	// recorded.
	if (mLogoUrl != null && !mLogoUrl.equals("")) {
	    new ImageLoadTask().execute(mLogoUrl);
	}
    }

}
