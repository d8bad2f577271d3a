/*
 * Stand-in for the ad service's banner view (ads can't be had here): a plain solid banner that
 * shows once an ad is loaded, and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest request)
	{
		// Only greys the banner; the real AdView requests an ad.
		setBackgroundColor(Color.LTGRAY);
	}
}
