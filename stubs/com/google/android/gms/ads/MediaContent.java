// Stand-in for the AdMob SDK (not served here): the picture or video of a native ad.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    Drawable getMainImage();
}
