// Stand-in for the Google Mobile Ads SDK (not served): ads never fill.
package com.google.android.gms.ads;

public class AdError {
}
