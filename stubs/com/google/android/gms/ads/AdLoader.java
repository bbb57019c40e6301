// Stand-in for Google Mobile Ads (play-services-ads, not served): the native ad loader type; this
// stand-in loads no ad.
package com.google.android.gms.ads;

public class AdLoader {
    private AdLoader() {
    }
}
