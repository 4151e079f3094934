/*
 * Parcelable creator for BannerAd. The untyped createFromParcel and newArray forward to typed
 * helpers that build a BannerAd from the parcel or allocate an array of the requested size.
 */
package mobile.app.topitup;

import android.os.Parcel;
import android.os.Parcelable;

final class BannerAdCreator implements Parcelable.Creator {
	public BannerAd createBannerAd(final Parcel parcel) {
		return new BannerAd(parcel);
	}

	public BannerAd[] newBannerAdArray(final int size) {
		return new BannerAd[size];
	}

	@Override
	public Object createFromParcel(final Parcel parcel) {
		return createBannerAd(parcel);
	}

	@Override
	public Object[] newArray(final int size) {
		return newBannerAdArray(size);
	}
}
