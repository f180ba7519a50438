/*
 * Declares the callback that receives ad provider names, ad unit ids and the app key.
 */
package com.brisavel.sollara;

public interface OnUpdateListener {
        void onUpdateSuccessful(String bannerProvider, String interstitialProvider, String adMobBannerId,
        		String adMobInterstitialId, String appodealAppKey);
}
