// Stand-in for the Google Mobile Ads SDK (not served): interstitial and rewarded ads load and, shown, play at once;
// banner, native and app-open ads never fill.
package com.google.android.gms.ads;

public class AdError {
}
