/*
 * Builds the short row of share targets: up to four installed apps followed by a "..." item for
 * more. Candidate package names are taken in order: first the default SMS app, then names saved in
 * shared preferences, and otherwise a fixed list chosen by region. Each name is checked with
 * PackageManager, and installed apps become ImageItem entries with their icons. The singleton
 * shares its lists across calls: loadShareTargets clears them at once and defers the build until
 * subscription, and release frees the icons and drops the instance.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ImageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareTargetManager {

    private static ShareTargetManager instance;
    /**
     * The same list object is emptied, refilled and emitted on every load.
     */
    private ArrayList<ImageItem> shareItems;
    /**
     * Candidate package names, in priority order.
     */
    private ArrayList<String> packageNames;
    /**
     * True when at least one real app was found besides the "..." item.
     */
    private boolean hasShareTargets;
    /**
     * Set during each load; it is empty when the lookup failed.
     */
    private String defaultSmsPackage = "";


    public static ShareTargetManager getInstance() {
        if (instance == null) {
            instance = new ShareTargetManager();
        }
        return instance;
    }

    public ArrayList<ImageItem> getShareItems() {
        return shareItems;
    }

    /**
     * Previous items are cleared right away. The list is only refilled when the returned source is
     * subscribed. packageNames is cleared and rebuilt on each load.
     */
    public Observable<ArrayList<ImageItem>> loadShareTargets(Context context, boolean isKorea) {
        if (shareItems == null) {
            shareItems = new ArrayList<>();
        } else {
            shareItems.clear();
        }

        if (packageNames == null) {
            packageNames = new ArrayList<>();
        } else {
            packageNames.clear();
        }

        // Exceptions thrown inside the subscribe lambda reach the subscriber as onError, and the
        // work runs on whatever thread subscribes.
        return Observable.create((ObservableOnSubscribe<ArrayList<ImageItem>>) emitter -> {
            loadShareTargetsInternal(context, isKorea, emitter);
        });
    }

    private void loadShareTargetsInternal(Context context, boolean isKorea, ObservableEmitter emitter) throws Exception {
        Logger.e("load share date start ");

        /*Sms Default Package */
        try {
            // On KitKat and older, the secure setting is read and resolved through its launch
            // activity. Any failure along the way, such as a missing setting, no launch intent or
            // a null ResolveInfo, ends in the catch and leaves an empty name.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                String mSmsPackage = Settings.Secure.getString(context.getContentResolver(), "sms_default_application");

                PackageManager pm = context.getPackageManager();
                Intent intent;
                intent = pm.getLaunchIntentForPackage(mSmsPackage);
                ResolveInfo r = pm.resolveActivity(intent, 0);
                defaultSmsPackage = r.activityInfo.packageName;
                Logger.print("casey sms package : " + defaultSmsPackage);
            } else {
                defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                Logger.print("casey sms package : " + defaultSmsPackage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            defaultSmsPackage = "";
        }

        // When known, the default SMS app is tried first.
        // getDefaultSmsPackage gives null on a device without an SMS app.
        if (defaultSmsPackage != null && !defaultSmsPackage.isEmpty()) {
            packageNames.add(defaultSmsPackage);
        }

        // Saved names follow the SMS app. Names read before a JSON error in the array stay in the
        // list, even though the result is then false.
        boolean exist = loadPackagesFromPrefs(context, packageNames);
        // "..." is not an installed package, so the check below throws and skips it. The region
        // defaults are added after it, and only when no saved list was found.
        packageNames.add("...");

        if (!exist) {
            if (isKorea) {
                packageNames.add("com.kakao.talk");
                packageNames.add("com.instagram.android");
                packageNames.add("com.facebook.orca");
                packageNames.add("com.facebook.katana");
                packageNames.add("com.kakao.story");
                packageNames.add("com.nhn.android.band");
                packageNames.add("com.twitter.android");
                packageNames.add("jp.naver.line.android");
                packageNames.add("org.telegram.messenger");
                packageNames.add("com.pinterest");
                packageNames.add("com.tencent.mm");
                packageNames.add("com.ixvabex.android.apps.plus");

            } else {
                packageNames.add("com.whatsapp");
                packageNames.add("com.instagram.android");
                packageNames.add("com.facebook.mlite");
                packageNames.add("com.facebook.orca");
                packageNames.add("com.facebook.lite");
                packageNames.add("com.facebook.katana");
                packageNames.add("com.imo.android.imoim");
                packageNames.add("org.telegram.messenger");
                packageNames.add("com.viber.voip");
                packageNames.add("com.tencent.minihd.qq");
                packageNames.add("com.tencent.mm");
                packageNames.add("jp.naver.line.android");
                packageNames.add("com.twitter.android");
                packageNames.add("com.tumblr");
                packageNames.add("com.pinterest");
                packageNames.add("com.ixvabex.android.apps.plus");
                packageNames.add("com.weico.international");
            }
        }

        PackageManager pm = context.getPackageManager();
        // Names that are not installed throw and are skipped silently, and the loop stops once
        // four items exist. For example, with an installed SMS app and a saved list [a, b, c, d]
        // where b is missing, the items are the SMS app, a, c and d. The SMS app can appear twice
        // if it is also in the list.
        for (int index = 0; index < packageNames.size(); index++) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageNames.get(index), PackageManager.GET_ACTIVITIES);
                Drawable dr = packageInfo.applicationInfo.loadIcon(pm);

                ImageItem item = new ImageItem();
                item.setLabel(packageNames.get(index));
                item.setIcon(dr);
                shareItems.add(item);

                if (shareItems.size() == 4) {
                    break;
                }
            } catch (Exception e) {
            }
        }


        // The "more" item always comes last, so the list holds between one and five entries.
        ImageItem item = new ImageItem();
        item.setLabel("...");
        item.setIcon(context.getResources().getDrawable(R.drawable.share_ic_more));
        shareItems.add(item);

        // More than one entry means at least one app was found.
        if (shareItems.size() > 1) {
            hasShareTargets = true;
        } else {
            hasShareTargets = false;
        }
        Logger.e("load share date end " + shareItems.size());

        // Emits the list once, then completes.
        emitter.onNext(shareItems);
        emitter.onComplete();
    }

    public String getDefaultSmsPackage() {
        return defaultSmsPackage;
    }


    /**
     * Expects JSON such as {"packs":["pkg1","pkg2"]} under pref_share_data. It returns true when
     * "packs" is present, even if the array is empty, and in that case the region defaults are
     * skipped.
     */
    private boolean loadPackagesFromPrefs(Context context, ArrayList<String> packageNames) {
        SharedPreferences shareData = context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
        String prefString = shareData.getString("pref_share_data", "");

        if (prefString != null && !prefString.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(prefString);
                if (!obj.has("packs")) {
                    return false;
                }

                JSONArray packages = obj.getJSONArray("packs");
                if (packages != null) {
                    for (int index = 0; index < packages.length(); index++) {
                        packageNames.add(packages.getString(index));
                    }
                } else {
                    return false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * release
     */
    public void release() {
        // Icons are cleared before the list is dropped, and any subscriber still holding the
        // emitted list sees it emptied. Nulling the instance makes the next getInstance build a
        // new manager.
        if (shareItems != null) {
            for (ImageItem item : shareItems) {
                item.clearIcon();
            }
            shareItems.clear();
            shareItems = null;
        }

        if (packageNames != null) {
            packageNames.clear();
            packageNames = null;
        }

        instance = null;
    }
}
