/*
 * Ad stand-in (stubs/): the base activity that would show the ad networks' banners and
 * interstitials. No ad network is reached here: the banner container stays empty, and an
 * interstitial shows nothing and reports itself closed at once.
 */
package com.brisavel.sollara;

import android.support.v7.app.ActionBarActivity;

public class AdActivity extends ActionBarActivity {
	public enum TypeInterstitial {
		NON_SKIPPABLE_VIDEO
	}

	public interface OnAdClosedListener {
		void onAdClosed();
	}

	// True once billing reports the ad-free upgrade.
	protected boolean mIsPremium = false;

	public void initAd(int adViewResId, String adMobBannerId, String adMobInterstitialId, String adMobTestDeviceId,
			String appodealAppKey, String bannerProvider, String interstitialProvider, int bannerType) {
	}

	public void showInterstitial(int frequency, OnAdClosedListener listener, TypeInterstitial type) {
		if (listener != null) {
			listener.onAdClosed();
		}
	}
}
