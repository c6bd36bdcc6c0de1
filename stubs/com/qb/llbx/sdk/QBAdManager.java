/*
 * Stand-in for the ad SDK's manager (the ad network is not rebuilt here). It loads no remote
 * plugin and shows no ad: a splash ad "shows" at once and disappears after its seconds.
 */
package com.qb.llbx.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qb.llbx.listener.adapter.OnSplashAdInteractionListenerAdapter;

public class QBAdManager {

    private static final String TAG = "QBAdManager";
    private static final QBAdManager INSTANCE = new QBAdManager();

    private Context context;
    private boolean logDebug;
    private boolean useRemotePlugin;
    private boolean registered;

    public static QBAdManager getInstance() {
        return INSTANCE;
    }

    public QBAdManager context(Context context) {
        this.context = context;
        return this;
    }

    public QBAdManager logDebug(boolean logDebug) {
        this.logDebug = logDebug;
        return this;
    }

    public QBAdManager useRemotePlugin(boolean useRemotePlugin) {
        this.useRemotePlugin = useRemotePlugin;
        return this;
    }

    public void register() {
        registered = true;
        log("register, remote plugin " + useRemotePlugin + " (none is loaded here)");
    }

    /** id is not used by this stand-in; seconds is how long the ad stays. */
    public void createSplashAd(Activity activity, int id, int seconds,
                               final OnSplashAdInteractionListenerAdapter listener) {
        if (!registered) {
            log("onError: not registered");
            listener.onError("QBAdManager is not registered");
            return;
        }
        log("onAdShow");
        listener.onAdShow();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                log("onAdDisappear");
                listener.onAdDisappear();
            }
        }, seconds * 1000L);
    }

    private void log(String msg) {
        if (logDebug) {
            Log.d(TAG, msg);
        }
    }
}
