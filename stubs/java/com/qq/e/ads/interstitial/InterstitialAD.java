package com.qq.e.ads.interstitial;

import android.app.Activity;

/** Stand-in for the interstitial ad SDK: no ad is ever available, so every load answers onNoAD. */
public class InterstitialAD {
	private static final int NO_AD = 5004;
	private AbstractInterstitialADListener listener;

	public InterstitialAD(Activity activity, String appId, String positionId) {
	}

	public void setADListener(AbstractInterstitialADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		if (listener != null) {
			listener.onNoAD(NO_AD);
		}
	}

	/**
	 * Does nothing in this stub, while the real SDK displays the loaded ad.
	 */
	public void show() {
	}
}
