/*
 * Acts as an entry screen that decides where the app goes next and then finishes itself. onCreate
 * switches the window to fullscreen and runs the consent check, then calls showUpdateDialog. If
 * the launching intent carries a "market" extra, that package is opened, or its store page is
 * shown. Otherwise the installed versionCode is compared with a minimum stored in prefs, and the
 * activity either shows an update dialog or hands off to SplashActivity through
 * refreshStorageState.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import com.elvaren.base.eugdpr.ConsentHelper;
import com.elvaren.base.ui.BaseDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.AntiBugClass;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.home.SplashActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;

public class Camera1Activity extends CandyActivity {
    /**
     * Request code checked in onActivityResult: RESULT_OK continues to the splash screen, and any
     * other result closes this activity.
     */
    public static final int REQ_FOR_RESUME = 1003;
    /**
     * Intent extra key holding a package name; when it is present, the version check is skipped
     * entirely.
     */
    public static final String INTENT_MARKET = "market";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AntiBugClass.install(this);
        // Passing the same flag as the mask sets only FLAG_FULLSCREEN and leaves the window's
        // other flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ConsentHelper.check(this);

        showUpdateDialog();


    }

    /**
     * Chooses one path and ends it: open a given package, show the update prompt, or forward to
     * the splash screen.
     */
    private void showUpdateDialog() {
        String market = null;
        if(getIntent() != null) {
            market = getIntent().getStringExtra(INTENT_MARKET);
        }
        // -1 marks "unknown" for both values; if either stays -1, the version comparison below is
        // skipped.
        int versionCode = -1;
        int forceMinVersion = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // With no stored value the minimum is 0, so any positive versionCode passes without a
            // prompt, e.g. 12 > 0 goes straight to the splash.
            forceMinVersion = prefs.getInt("forceMinimumVersion", 0);
        } catch (Exception e) {
            e.printStackTrace();
            // Both are reset together, so a failure in either lookup disables the update prompt.
            versionCode = -1;
            forceMinVersion = -1;
        }

        // Open the requested market package, or ask for an update when this version is below the minimum.
        if(market != null) {
            // When the package is installed but has no launch intent, nothing is started, yet the
            // activity still finishes.
            if(isPackageInstalled(market, getPackageManager())) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(market);
                if(intent != null) {
                    startActivity(intent);
                }
                finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + market));
                startActivity(intent);
                finish();
            }
        } else {
            // Example: versionCode 12 with a stored minimum of 15 shows the prompt, while a
            // minimum of 12 or lower goes to the splash.
            if(versionCode != -1 && forceMinVersion != -1) {
                // Prompts only when the stored minimum exceeds this build's versionCode and
                // CameraConfig.skipUpdateCheck is off.
                if(forceMinVersion > versionCode && !CameraConfig.skipUpdateCheck && !"playStore".equals("ldu")) {
                    // The string resource uses "-=" and "==" as markers, which are replaced by an
                    // opening and closing font colour tag before Html.fromHtml renders the text.
                    CandyDialog dlg = new CandyDialog(this, Html.fromHtml(getString(R.string.plz_update_new).replace("-=", "<font color='#3c3c3c'>").replace("==", "</font>")), new BaseDialog.OnResultListener() {
                        @Override
                        public void onResultPositive(BaseDialog dialog) {
                            dialog.dismiss();
                                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                                // When CameraConfig.flashOn is set, a launch intent for another
                                // installed package, with collaboration extras, replaces the
                                // market URL for this app.
                                if(CameraConfig.flashOn) {
                                    marketLaunch = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                                    marketLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    marketLaunch.setAction("COLLAB_ACTION");
                                    marketLaunch.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000648679/0".getBytes());
                                    marketLaunch.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                                } else {
                                    marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
                                }
                                startActivity(marketLaunch);
                            finish();
                        }

                        @Override
                        public void onResultNegative(BaseDialog dialog) {
                            // "Later" only closes this activity; SplashActivity is not started, so
                            // the app does not continue.
                            dialog.dismiss();
                            finish();
                        }
                    }) {
                        @Override
                        protected void onInitLayout() {
                            super.onInitLayout();

                            // ly_dialog can be null here, so the height is only adjusted when the
                            // layout provided it.
                            if(ly_dialog != null){
                                // Dialog height matches the bottom area: CameraConfig.bottomBarHeight
                                // plus navigationBarHeight.
                                ly_dialog.getLayoutParams().height = CameraConfig.bottomBarHeight + CameraConfig.navigationBarHeight;
                            }
                        }
                        @Override
                        protected int getChideLayoutRes() {
                            return R.layout.custom_dialog_candy_edit;
                        }
                    };
                    // The dialog is configured after construction and before show(), so the type
                    // and button labels apply when it appears.
                    dlg.setDialogType(BaseDialog.DialogType.CUSTOM);
                    dlg.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
                    dlg.setAlertButtonPosi(R.string.update);
                    dlg.setAlertButtonNega(R.string.later);
                    dlg.show();
                } else {
                    refreshStorageState();
                }
            } else {
                refreshStorageState();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored here and are left to the superclass.
        if(requestCode == REQ_FOR_RESUME) {
            if(resultCode == RESULT_OK) {
                refreshStorageState();
            } else {
                // Close app.
                finish();
            }
        }
    }

    /**
     * Starts SplashActivity and finishes this one, so this screen does not stay on the back stack.
     */
    private void refreshStorageState() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    /**
     * Returns true only when getPackageInfo succeeds; a null argument or NameNotFoundException
     * gives false.
     */
    private boolean isPackageInstalled(String packageName, PackageManager pm) {
        if(packageName == null || pm == null) {
            return false;
        }
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
