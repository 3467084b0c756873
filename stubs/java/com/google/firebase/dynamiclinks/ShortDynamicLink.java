// Stand-in for Firebase Dynamic Links (not served): no short link can be built.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
	Uri getShortLink();
}
