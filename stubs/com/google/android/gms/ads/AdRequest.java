// Stand-in for Google Mobile Ads (play-services-ads, not served): a request that asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a request that got no ad (the only answer of this stand-in). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
