/*
 * Stand-in for the ad SDK's splash listener adapter (the ad network is not rebuilt here):
 * every callback does nothing until overridden.
 */
package com.qb.llbx.listener.adapter;

public class OnSplashAdInteractionListenerAdapter {

    public void onAdShow() {
    }

    public void onAdDisappear() {
    }

    public void onError(String msg) {
    }
}
