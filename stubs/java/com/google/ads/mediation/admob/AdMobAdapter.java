// Stand-in for the Google Mobile Ads SDK (not served): ads never fill.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdMobAdapter implements MediationAdapter {
}
