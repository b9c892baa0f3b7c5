/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), whose ad server can't be reached
 * here. An ad request; the plain AdView only needs one to be given.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        /**
         * @param deviceId hashed id of a device that is to get test ads
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
