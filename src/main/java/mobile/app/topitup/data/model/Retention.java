/*
 * Plain holder for one retention offer. It stores the package, title, click and id fields, the
 * time the offer becomes available, a list of per-day rewards and a logo drawable that is set
 * after construction.
 */
package mobile.app.topitup.data.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Retention {

   public ArrayList<RetentionDay> mRetentionDays;
   public String mTitle;
   public String mPkgId;
   public String mClickId;
   public long mAvailableat;
   public String mMinimobId;
   public Drawable mLogoImage;

   public Retention() {
   }

   /**
    * This constructor leaves mClickId, mAvailableat, mMinimobId and mLogoImage at their defaults.
    */
   public Retention(String pkgId, String title, ArrayList<RetentionDay> retentionDays) {
      this.mPkgId = pkgId;
      this.mTitle = title;
      this.mRetentionDays = retentionDays;
   }

   public long getmAvailableat() {
      return mAvailableat;
   }

   public String getmPkgId() {
      return mPkgId;
   }

   public String getmClickId() {
      return mClickId;
   }

   public String getmTitle() {
      return mTitle;
   }

   public String getmMinimobId() {
      return mMinimobId;
   }

   /**
    * Returns the day list itself, so changes the caller makes to it show up in this object.
    */
   public ArrayList<RetentionDay> getmReward() {
      return mRetentionDays;
   }

   public void setmLogoImage(Drawable logoImage) {
      this.mLogoImage = logoImage;
   }

   public Drawable getmLogoImage() {
      return mLogoImage;
   }

}
