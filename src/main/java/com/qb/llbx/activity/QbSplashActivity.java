/*
 * Startup screen that may show a privacy consent panel, then registers the ad SDK, requests
 * runtime permissions and shows a splash ad before handing off to a target activity. onCreate
 * either shows the consent panel or goes straight to checkPermission, and accepting the panel also
 * leads to checkPermission. Below API 23 the ad is created there; on API 23 and up it is created
 * from onRequestPermissionsResult. Every exit from the ad flow (disappear, error, or a restart
 * after the ad has shown) goes through splashClicked. splashClicked reads the target class from
 * manifest meta-data, starts it and finishes this activity.
 */
package com.qb.llbx.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qb.ad.sdk.R;
import com.qb.codelib.ActivityCompat;
import com.qb.codelib.utils.SharedPreferencesUtil;
import com.qb.llbx.listener.adapter.OnSplashAdInteractionListenerAdapter;
import com.qb.llbx.sdk.QBAdManager;

public class QbSplashActivity extends Activity implements View.OnClickListener {

    /**
     * Passed to requestPermissions; onRequestPermissionsResult only creates the ad when the result
     * carries this same code.
     */
    public static final int REQ_CODE = 18;

    /**
     * Requested together in one call on API 23 and above.
     */
    private static String[] PERMISSION = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Set once the ad reports onAdShow; onRestart reads it to decide whether to move on to the
     * target activity.
     */
    private boolean hasShowSplashAd;
    /**
     * Accent color used for the confirm button background and for both link spans.
     */
    private String color = "#FF3131";

    private ImageView ivIcon;
    private LinearLayout llPrivacyRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qb_activity_splash);
        ivIcon = findViewById(R.id.iv_icon);
        ivIcon.setImageDrawable(getPackageManager().getApplicationIcon(getApplicationInfo()));
        llPrivacyRoot = findViewById(R.id.ll_privacy_root);

        // The panel is shown only when consent was not stored before and the manifest enables it;
        // otherwise the SDK and ad flow start at once.
        if (isShowPrivacy()) {
            initPrivacy();
            TextView confirm = findViewById(R.id.tv_privacy_confirm);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(color));
            drawable.setCornerRadius(dip2px(25));
            confirm.setBackgroundDrawable(drawable);
            confirm.setOnClickListener(this);
            findViewById(R.id.tv_privacy_quit).setOnClickListener(this);
            llPrivacyRoot.setVisibility(View.VISIBLE);
        } else {
            checkPermission();
        }
    }

    private void checkPermission() {
        // Registration runs before both branches, so the SDK is set up before createSplashAd on
        // either path.
        initSDK();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the ad is not created here; it waits for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PERMISSION, REQ_CODE);
        } else {
            createSplashAd();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this activity forwards to the target only after the ad has shown; before
        // that, the ad callbacks are left to end the flow.
        if (hasShowSplashAd) {
            splashClicked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The ad is created for this request code whatever the grant results are; individual
        // grants are not checked.
        if (requestCode == REQ_CODE) {
            createSplashAd();
        } else {
            // Any other request code shows a toast and skips straight to the target activity.
            Toast.makeText(this, "没权限，广告不可执行", Toast.LENGTH_SHORT).show();
            splashClicked();
        }
    }

    private void createSplashAd() {
        // Each of the three callbacks either flags the ad as shown or leaves through
        // splashClicked.
        QBAdManager.getInstance().createSplashAd(this, -1, 5,
                new OnSplashAdInteractionListenerAdapter() {
                    @Override
                    public void onAdDisappear() {
                        splashClicked();
                    }

                    @Override
                    public void onAdShow() {
                        hasShowSplashAd = true;
                    }

                    @Override
                    public void onError(String msg) {
                        splashClicked();
                    }
                });
    }

    private void splashClicked() {
        Class cls = null;
        try {
            // getToActivity can return null or an empty string; Class.forName then throws, the
            // exception is caught and cls stays null.
            cls = Class.forName(getToActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cls != null) {
            startActivity(new Intent(this, cls));
        } else {
            Toast.makeText(this, "找不到目标页面", Toast.LENGTH_SHORT).show();
        }
        // Runs in both branches, so this activity never stays behind the target or behind the
        // error toast.
        finish();
    }

    private void initSDK() {
        QBAdManager.getInstance().context(getApplicationContext())
                .logDebug(true)
                .useRemotePlugin(true)
                .register();
    }

    private boolean isShowPrivacy() {
        // A stored true from an earlier accept skips the panel whatever the manifest flag says.
        if (SharedPreferencesUtil.getBoolean(this, "qb_splash_privacy", false)) {
            return false;
        }
        return getMetaBoolean("QGT_SHOW_PRIVACY");
    }

    private boolean getMetaBoolean(String key) {
        boolean value = false;
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle, metaData is null, the NullPointerException is caught and
            // false is returned; a missing key also gives false.
            value = appInfo.metaData.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private String getMetaString(String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Gives "" when the key is absent, but null when the lookup throws, for example when
            // metaData is null.
            value = appInfo.metaData.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private String getToActivity() {
        return getMetaString("HZQB_LLBX_TOACTIVITY");
    }

    private void initPrivacy() {
        TextView privacyContent = findViewById(R.id.dialog_privacy_content);
        ClickableSpan privacyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL is read on each click, not cached.
                String url = getMetaString("QGT_PRIVACY_URL");
                QWebActivity.show(QbSplashActivity.this, "隐私政策", url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super skips the default link styling, so the text
                // takes the accent color and gets no underline.
                ds.setColor(Color.parseColor(color));
            }
        };
        ClickableSpan agreementClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = getMetaString("QGT_AGREEMENT_URL");
                QWebActivity.show(QbSplashActivity.this, "用户协议", url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor(color));
            }
        };

        String appName = getAppName();
        // appName is empty if getAppName fails, so the message still builds.
        String message = "欢迎使用" + appName + "！\n" + "您需要阅读并同意《用户协议》和《隐私政策》，" + "方可使用" + appName + "提供的服务。";
        SpannableString spannableString = new SpannableString(message);
        //设置点击事件
        int agreement_index = message.indexOf("《用户协议》");
        spannableString.setSpan(new ForegroundColorSpan(Color
                        .parseColor(color)), agreement_index, agreement_index + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(agreementClick, agreement_index, agreement_index + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privacy_index = message.indexOf("《隐私政策》");
        spannableString.setSpan(new ForegroundColorSpan(Color
                        .parseColor(color)), privacy_index, privacy_index + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyClick, privacy_index, privacy_index + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyContent.setText(spannableString);

        // 只有这行配合 setMovementMethod，ClickableSpan才有效
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());
        // 配合setMovementMethod使用，清除选中时的蓝色背景色
        privacyContent.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }


    @Override
    protected void onDestroy() {
        // Removes the fullscreen flag added in onCreate before teardown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Fullscreen is re-applied before a fragment entry is popped; with an empty back stack
            // the default back behaviour finishes the activity.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fm.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * dip转px
     */
    public int dip2px(float dipValue) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 25 dip at density 1.5
        // gives 37.5 + 0.5 = 38 px.
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_privacy_confirm) {
            // Stores consent so isShowPrivacy skips the panel on the next launch, then starts the
            // SDK and ad flow and hides the panel.
            SharedPreferencesUtil.putBoolean(this, "qb_splash_privacy", true);
            checkPermission();
            llPrivacyRoot.setVisibility(View.GONE);
        } else if (v.getId() == R.id.tv_privacy_quit) {
            // Stores false, so the panel shows again next launch if the manifest flag is set, and
            // closes without registering the SDK or loading an ad.
            SharedPreferencesUtil.putBoolean(this, "qb_splash_privacy", false);
            finish();
        }
    }

    public String getAppName() {
        String appName = "";
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // labelRes is 0 when the label is a plain string rather than a resource; getString
            // then throws, the exception is caught and "" is returned.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }
}
