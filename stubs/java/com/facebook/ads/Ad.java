// Stand-in for the Facebook Audience Network SDK (its ad service is not reachable here): ads never fill.
package com.facebook.ads;

public interface Ad {
}
