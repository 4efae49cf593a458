package com.qq.e.ads.interstitial;

/** Stand-in for the interstitial ad listener. */
public abstract class AbstractInterstitialADListener {
	public abstract void onADReceive();

	public abstract void onNoAD(int errorCode);

	public void onADClosed() {
	}
}
