// Stand-in for the ad library's banner view, which is not served here and is not rebuilt:
// a plain empty view that a layout can inflate and that takes a request without showing an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
