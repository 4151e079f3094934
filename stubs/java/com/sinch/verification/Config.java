// Stand-in for the Sinch verification SDK configuration (com.sinch.verification.Config):
// application key and context, made by SinchVerification.config()...build().
package com.sinch.verification;

import android.content.Context;

public final class Config {

    private final Context mContext;

    private Config(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    public static final class Builder {

        private String mApplicationKey;
        private Context mContext;

        Builder() {
        }

        public Builder applicationKey(String applicationKey) {
            mApplicationKey = applicationKey;
            return this;
        }

        public Builder context(Context context) {
            mContext = context;
            return this;
        }

        /** Both the application key and the context are required; the service side takes no key. */
        public Config build() {
            if (mApplicationKey == null || mApplicationKey.isEmpty()) {
                throw new IllegalArgumentException("applicationKey must be set");
            }
            if (mContext == null) {
                throw new IllegalArgumentException("context must be set");
            }
            return new Config(mContext.getApplicationContext());
        }
    }
}
