// Stand-in for the Google Mobile Ads SDK, which is not served: no ad ever loads, so no
// listener method is ever called by it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
