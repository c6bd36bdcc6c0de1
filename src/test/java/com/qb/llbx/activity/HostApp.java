/*
 * Acts as the host app under Robolectric: launch writes the meta-data QbSplashActivity expects
 * into the package info and starts it, and start prints what the first screen shows.
 * QbSplashActivityTest reuses launch and the URL constants.
 */
package com.qb.llbx.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric as the host app: it sets the application meta-data that a host's manifest would and
 * launches QbSplashActivity, its launcher. The README's start command runs {@link #start()}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /**
     * Tests expect these exact addresses in the WebView after tapping the privacy and agreement
     * links.
     */
    static final String PRIVACY_URL = "https://host.example/privacy.html";
    static final String AGREEMENT_URL = "https://host.example/agreement.html";

    /** The host's own first screen, named by HZQB_LLBX_TOACTIVITY. */
    public static class TargetActivity extends Activity {
    }

    /**
     * Returns the controller, not the activity, so tests can drive later lifecycle steps such as
     * restart and destroy.
     */
    static ActivityController<QbSplashActivity> launch(boolean showPrivacy, String toActivity) {
        Bundle metaData = new Bundle();
        metaData.putBoolean("QGT_SHOW_PRIVACY", showPrivacy);
        metaData.putString("QGT_PRIVACY_URL", PRIVACY_URL);
        metaData.putString("QGT_AGREEMENT_URL", AGREEMENT_URL);
        metaData.putString("HZQB_LLBX_TOACTIVITY", toActivity);
        Application app = RuntimeEnvironment.getApplication();
        // The bundle replaces any earlier one and is set before buildActivity, so the activity
        // sees this launch's values from creation on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // setup() carries the activity through create, start, resume and visible, so it is on
        // screen when returned.
        return Robolectric.buildActivity(QbSplashActivity.class).setup();
    }

    @Test
    public void start() {
        QbSplashActivity splash = launch(true, TargetActivity.class.getName()).get();
        View dialog = splash.findViewById(R.id.ll_privacy_root);
        System.out.println("QbSplashActivity is open; privacy dialog "
                + (dialog.getVisibility() == View.VISIBLE ? "shown:" : "hidden"));
        System.out.println(((TextView) splash.findViewById(R.id.dialog_privacy_content)).getText());
    }
}
