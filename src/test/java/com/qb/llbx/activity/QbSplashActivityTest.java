/*
 * Checks QbSplashActivity's start flow, each test launching it through HostApp.launch with the
 * privacy dialog on or off. The asserted order is optional dialog, ad manager registration, a
 * permission request under code 18, a splash ad, then a start of the meta-data target and finish.
 * Permission results are fed by calling onRequestPermissionsResult directly, and ad timing
 * advances by idling the main looper. A confirmed dialog is remembered across launches within a
 * test; quitting is not.
 */
package com.qb.llbx.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QbSplashActivityTest {

    private static final String TARGET = HostApp.TargetActivity.class.getName();
    /**
     * assertArrayEquals checks order too, so the activity must request exactly these three in this
     * sequence.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * 0 and -1 are the platform's granted and denied values: phone state granted, both storage
     * permissions denied; the ad still runs with this mix.
     */
    private static final int[] GRANTS = {0, -1, -1};
    private static final int RED = Color.parseColor("#FF3131");

    private static int dialogVisibility(QbSplashActivity splash) {
        return splash.findViewById(R.id.ll_privacy_root).getVisibility();
    }

    private static boolean fullscreen(QbSplashActivity splash) {
        return (splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static void assertPermissionsAsked(QbSplashActivity splash) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // 18 is the activity's request code; a result under any other code takes the toast path in
        // otherRequestCodeToastsAndGoesToTarget.
        assertEquals(18, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    private static void assertWentToTarget(QbSplashActivity splash) {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        assertEquals(TARGET, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startWithoutDialogRegistersAndAsksForPermissions() {
        QbSplashActivity splash = HostApp.launch(false, TARGET).get();
        assertTrue(fullscreen(splash));
        assertNotNull(((ImageView) splash.findViewById(R.id.iv_icon)).getDrawable());
        assertEquals(View.GONE, dialogVisibility(splash));
        // QBAdManager logs only with debug logging on, so entry 0 starting with register shows the
        // activity turns debugging on before registering, and registration is the first thing
        // logged under the tag.
        assertTrue(ShadowLog.getLogsForTag("QBAdManager").get(0).msg.startsWith("register"));
        assertPermissionsAsked(splash);
    }

    @Test
    public void privacyDialogWelcomesByLabelWithRedLinksAndButton() {
        QbSplashActivity splash = HostApp.launch(true, TARGET).get();
        assertEquals(View.VISIBLE, dialogVisibility(splash));
        Spanned text = (Spanned) ((TextView) splash.findViewById(R.id.dialog_privacy_content)).getText();
        // The greeting is built from the app_name label, ending in a full-width exclamation mark.
        assertTrue(text.toString().startsWith("欢迎使用" + splash.getString(R.string.app_name) + "！"));
        for (String link : new String[]{"《用户协议》", "《隐私政策》"}) {
            int start = text.toString().indexOf(link);
            // Each link is six characters, brackets included: the click span starts at the opening
            // bracket and ends six later, so a link at 10 is clickable over 10 to 16.
            ClickableSpan click = text.getSpans(start, start, ClickableSpan.class)[0];
            assertEquals(start + 6, text.getSpanEnd(click));
            // The red span is checked on the last character only, the closing bracket at start +
            // 5.
            assertEquals(RED, text.getSpans(start + 5, start + 6, ForegroundColorSpan.class)[0].getForegroundColor());
        }
        GradientDrawable button = (GradientDrawable) splash.findViewById(R.id.tv_privacy_confirm).getBackground();
        // getColor() returns a ColorStateList, so its default color is compared; a positive corner
        // radius means a rounded button.
        assertEquals(RED, button.getColor().getDefaultColor());
        assertTrue(button.getCornerRadius() > 0);
    }

    @Test
    public void confirmHidesDialogAsksForPermissionsAndIsRemembered() {
        QbSplashActivity splash = HostApp.launch(true, TARGET).get();
        // Nothing is requested while the dialog is up; permissions wait for the confirm click.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        splash.findViewById(R.id.tv_privacy_confirm).performClick();
        assertEquals(View.GONE, dialogVisibility(splash));
        assertPermissionsAsked(splash);
        // A new launch with the dialog flag still on keeps it hidden, so the confirm was stored
        // beyond this activity.
        assertEquals(View.GONE, dialogVisibility(HostApp.launch(true, TARGET).get()));
    }

    @Test
    public void quitFinishesAndDialogShowsAgain() {
        QbSplashActivity splash = HostApp.launch(true, TARGET).get();
        splash.findViewById(R.id.tv_privacy_quit).performClick();
        assertTrue(splash.isFinishing());
        // Quitting stores nothing, so the next launch shows the dialog again.
        assertEquals(View.VISIBLE, dialogVisibility(HostApp.launch(true, TARGET).get()));
    }

    @Test
    public void linksOpenWebScreenWithTitleAndAddress() {
        QbSplashActivity splash = HostApp.launch(true, TARGET).get();
        TextView content = splash.findViewById(R.id.dialog_privacy_content);
        Spanned text = (Spanned) content.getText();
        String[][] links = {{"用户协议", HostApp.AGREEMENT_URL}, {"隐私政策", HostApp.PRIVACY_URL}};
        for (String[] link : links) {
            int start = text.toString().indexOf("《" + link[0]);
            text.getSpans(start, start, ClickableSpan.class)[0].onClick(content);
            // The web screen is built from the intent the splash started, so its extras carry the
            // title and address.
            QWebActivity web = Robolectric.buildActivity(QWebActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();
            assertEquals(link[0], web.getTitle().toString());
            WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(link[1], shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void adDisappearingAfterItsSecondsGoesToTarget() {
        QbSplashActivity splash = HostApp.launch(false, TARGET).get();
        splash.onRequestPermissionsResult(18, PERMISSIONS, GRANTS);
        // After 4 seconds the ad is still up and after one more it ends, so the activity asks for
        // a duration above 4 and at most 5 seconds.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(splash.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertWentToTarget(splash);
    }

    @Test
    public void unknownTargetOrNoMetaDataToastsAndStillFinishes() {
        for (boolean metaData : new boolean[]{true, false}) {
            // Reset so the toast checked is the one from this pass.
            ShadowToast.reset();
            QbSplashActivity splash = HostApp.launch(false, "com.host.NoSuchActivity").get();
            if (!metaData) {
                // Clearing the bundle after launch covers a target lookup that finds no meta-data
                // at all; both passes expect the same toast and finish.
                shadowOf(splash.getPackageManager()).getInternalMutablePackageInfo(splash.getPackageName())
                        .applicationInfo.metaData = null;
            }
            splash.onRequestPermissionsResult(18, PERMISSIONS, GRANTS);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals("找不到目标页面", ShadowToast.getTextOfLatestToast());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void otherRequestCodeToastsAndGoesToTarget() {
        QbSplashActivity splash = HostApp.launch(false, TARGET).get();
        splash.onRequestPermissionsResult(7, PERMISSIONS, GRANTS);
        // No looper idling is needed: the wrong code toasts and starts the target within the call
        // itself.
        assertEquals("没权限，广告不可执行", ShadowToast.getTextOfLatestToast());
        assertWentToTarget(splash);
    }

    @Test
    public void restartAfterAdShownGoesToTarget() {
        ActivityController<QbSplashActivity> controller = HostApp.launch(false, TARGET);
        controller.get().onRequestPermissionsResult(18, PERMISSIONS, GRANTS);
        // The ad shows but its end is never reached, so the jump to the target comes from
        // returning to the activity after stop.
        controller.pause().stop().restart();
        assertWentToTarget(controller.get());
    }

    @Test
    public void backPopsFragmentInFullscreenElseLeavesAndDestroyClearsFullscreen() {
        ActivityController<QbSplashActivity> controller = HostApp.launch(false, TARGET);
        QbSplashActivity splash = controller.get();
        // A back-stack fragment gives the first back press something to pop;
        // executePendingTransactions makes the commit take effect now.
        splash.getFragmentManager().beginTransaction().add(new Fragment(), "f").addToBackStack(null).commit();
        splash.getFragmentManager().executePendingTransactions();
        // Fullscreen is cleared so the next assertions show the back press sets it again.
        splash.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        splash.onBackPressed();
        assertEquals(0, splash.getFragmentManager().getBackStackEntryCount());
        assertTrue(fullscreen(splash));
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        controller.destroy();
        assertFalse(fullscreen(splash));
    }
}
