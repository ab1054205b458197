// Stand-in for AdMob (play-services-ads): not served at a version the code fits, and an ad service, so it never fills an ad.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
