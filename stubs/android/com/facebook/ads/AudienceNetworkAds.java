// Stand-in for Facebook Audience Network: its served code is a dex in the AAR assets that cannot run on the JVM, and it is an ad service, so it never fills an ad.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
