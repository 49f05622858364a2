// Stand-in for Google Mobile Ads' AdSize (an ad service, not served here): a banner's width and
// height in dp.
package com.google.android.gms.ads;

public class AdSize
{
	public final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
