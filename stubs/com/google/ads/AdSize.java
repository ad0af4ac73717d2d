// Stand-in for the ad SDK's AdSize: the ad service is not rebuilt here; only BANNER is named.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
