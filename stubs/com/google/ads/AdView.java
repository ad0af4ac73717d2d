// Stand-in for the ad SDK's AdView: the ad service is not rebuilt here. It is an empty View that
// layouts can inflate and Nostalgic can build, and loadAd shows no ad.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores size and unit id, which the SDK's view uses.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
