// Stand-in for Facebook Audience Network: its served code is a dex in the AAR assets that cannot run on the JVM, and it is an ad service, so it never fills an ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    public AdView(Context context, String placementId, String bidPayload) throws Exception {
        super(context);
    }

    public void destroy() {
    }
}
