// Stand-in for Google Mobile Ads (play-services-ads, not served): see MobileAds.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
