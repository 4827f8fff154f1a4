/*
 * Supplies home screen data as RxJava streams: feature entries built from a stored or bundled id
 * list and two XML resources, two boolean settings, a check of ad configuration JSON, and an email
 * intent for ad inquiries. Each public method defers its work until subscription, runs it on the
 * computation scheduler and delivers results on the Android main thread. Feature loading reads the
 * id list, finds the section in R.xml.home_section once, then looks up each id in
 * R.xml.home_feature through XmlAttributeReader.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.home.item.BaseHomeItem;
import com.lorrivex.camera.for_.xiaomi.mi11.home.item.FeatureItem;
import com.lorrivex.camera.for_.xiaomi.mi11.home.item.SectionItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HomeDataRepository {
    /**
     * Private preferences opened from CameraConfig.PREF_NAME; they supply the feature list and the
     * ad data, while the two setters write to the preferences their callers pass in.
     */
    private SharedPreferences prefs;

    public HomeDataRepository(Context context) {
        prefs = context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Cold stream: every subscription rereads the preferences and reparses both XML files, emits
     * one item per resolvable id in list order, then completes; an exception thrown while parsing
     * JSON or XML is delivered to onError.
     */
    public Observable<BaseHomeItem> loadHomeFeatures(Context context) {
        return Observable.create((ObservableOnSubscribe<BaseHomeItem>) emitter -> HomeDataRepository.this.emitHomeFeatures(context, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void emitHomeFeatures(Context context, ObservableEmitter<BaseHomeItem> emitter) throws Exception {
        XmlAttributeReader helper = new XmlAttributeReader(context);

        // The section is resolved once and handed to each item lookup, because its key decides
        // which item type gets built.
        final SectionItem sectionItem = findSection(context,
                helper,
                "SECTION_FEATURE");

        // A stored list takes priority; the bundled feature.json asset is read only when the
        // preference is missing or empty.
        String feature = prefs.getString("pref_home_feature", "");
        if (feature == null || feature.isEmpty())
            feature = DeviceUtils.readAssetText(context, "feature.json");
        if (feature != null && !feature.isEmpty()) {
            // Expected shape is an object with an "items" array of id strings, for example
            // {"items":["ITEM_FEATURE_LEG","ITEM_FEATURE_NOSE"]}; an absent or null "items" emits
            // nothing but still completes.
            JSONObject jsonObj = new JSONObject(feature);
            if (!jsonObj.isNull("items")) {
                JSONArray jsonItems = jsonObj.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    String itemId = jsonItems.getString(i);
                    // Blank entries are skipped, and ids with no matching XML item come back null
                    // and are dropped, so ["ITEM_FEATURE_LEG","","UNKNOWN"] emits at most one
                    // item.
                    if (itemId == null || itemId.isEmpty())
                        continue;

                    BaseHomeItem item = findFeatureItem(context, sectionItem, helper, itemId);
                    if (item != null) emitter.onNext(item);
                }
            }

            emitter.onComplete();
        } else {
            emitter.onComplete();
        }
    }

    /**
     * Scans R.xml.home_section for the first section tag whose id equals key exactly (case matters
     * here, unlike FeatureIdMapper). It builds a SectionItem from that tag's title, subtitle, more
     * and clickable attributes, and returns null if no tag matches.
     */
    private SectionItem findSection(Context context, XmlAttributeReader helper, String key)
            throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.home_section);

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "section":
                            String thisKey = helper.readAttribute(parser, "id");
                            if (thisKey.equals(key)) {
                                String title = helper.readStringAttribute(parser, "title");
                                String subtitle = helper.readStringAttribute(parser, "subtitle");
                                String more = helper.readStringAttribute(parser, "more");
                                boolean clickable = helper.readBooleanAttribute(parser, "clickable");
                                SectionItem section = new SectionItem(thisKey,
                                        title,
                                        subtitle,
                                        more,
                                        clickable);
                                // The parser is closed before each return, whether or not a match
                                // was found, so the XML resource is released.
                                parser.close();
                                return section;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }

            eventType = parser.next();
        }

        parser.close();
        return null;
    }

    /**
     * Opens R.xml.home_feature afresh on every call, so loading n ids parses the file n times;
     * returns the first item tag with the matching id as a FeatureItem, or null.
     */
    private BaseHomeItem findFeatureItem(Context context,
                                         SectionItem sectionItem,
                                         XmlAttributeReader helper,
                                         String itemKey) throws IOException, XmlPullParserException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.home_feature);

        BaseHomeItem item = null;

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "item":
                            String thisKey;
                            thisKey = helper.readAttribute(parser, "id");
                            if (thisKey.equals(itemKey)) {
                                String title;
                                String subtitle;
                                int image;
                                // Only the SECTION_FEATURE section produces an item; under any
                                // other section key item stays null and the scan runs on to the
                                // end, returning null.
                                switch (sectionItem.getKey()) {
                                    case "SECTION_FEATURE":
                                        item = new FeatureItem(sectionItem, thisKey);
                                        title = helper.readStringAttribute(parser, "title");
                                        subtitle = helper.readStringAttribute(parser, "subtitle");
                                        image = helper.readResourceAttribute(parser, "image");
                                        item.setTitle(title);
                                        item.setSubtitle(subtitle);
                                        item.setImageRes(image);
                                        break;
                                    default:
                                        break;
                                }

                                if (item != null) {
                                    parser.close();
                                    return item;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }

            eventType = parser.next();
        }

        parser.close();
        return null;
    }

    /**
     * Reads attributes without a namespace and lets no exception escape: failures yield null, -1
     * or false instead.
     */
    private class XmlAttributeReader {
        private Context context;

        XmlAttributeReader(Context context) {
            this.context = context;
        }

        private String readAttribute(XmlPullParser parser, String attrName) {
            String value = null;
            try {
                value = parser.getAttributeValue(null, attrName);
            } catch (Exception ignored) {
            }
            return value;
        }

        /**
         * The attribute holds a resource name, not text: title="feature_leg_title" returns the
         * string resource of that name, and a missing, empty or unresolvable name gives null.
         */
        private String readStringAttribute(XmlPullParser parser, String attrName) {
            String value = null;
            try {
                String resName = parser.getAttributeValue(null, attrName);
                if (resName != null && !resName.isEmpty()) {
                    value = resolveStringResource(resName);
                }
            } catch (Exception ignored) {
            }
            return value;
        }

        /**
         * A missing or empty attribute gives -1, but a name with no matching drawable gives 0,
         * because getIdentifier returns 0 rather than throwing.
         */
        private int readResourceAttribute(XmlPullParser parser, String attrName) {
            int resId = -1;
            try {
                String resName = parser.getAttributeValue(null, attrName);
                if (resName != null && !resName.isEmpty()) {
                    resId = resolveDrawableResource(resName);
                }
            } catch (Exception ignored) {
            }
            return resId;
        }

        /**
         * Parsed with Boolean.parseBoolean, so "TRUE" or "true" gives true and any other text, or
         * no attribute, gives false.
         */
        private boolean readBooleanAttribute(XmlPullParser parser, String attrName) {
            boolean value = false;
            try {
                String resName = parser.getAttributeValue(null, attrName);
                if (resName != null && !resName.isEmpty()) {
                    value = Boolean.parseBoolean(parser.getAttributeValue(null, attrName));
                }
            } catch (Exception ignored) {
            }
            return value;
        }

        private String resolveStringResource(String name) {
            String ret = null;
            if (name == null)
                return ret;

            try {
                // getIdentifier returns 0 for an unknown name and getString(0) then throws
                // Resources.NotFoundException, which the catch turns into null.
                int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                ret = context.getString(id);
            } catch (Exception e) {
                ret = null;
            }
            return ret;
        }

        private int resolveDrawableResource(String name) {
            int ret = -1;
            if (name == null)
                return ret;

            try {
                ret = context.getResources().getIdentifier(name,
                        "drawable",
                        context.getPackageName());
            } catch (Exception e) {
                ret = -1;
            }
            return ret;
        }
    }

    /**
     * Takes the current setting and emits the new one after toggling it; the write uses apply, so
     * it is queued, not confirmed, when onSuccess fires.
     */
    public Single<Boolean> setPreviewPicture(boolean enabled, SharedPreferences pref) {
        return Single.create((SingleEmitter<Boolean> emitter) -> HomeDataRepository.savePreviewPicture(enabled, pref, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    // Stores and emits the inverted value
    private static void savePreviewPicture(boolean enabled,
                                           SharedPreferences pref,
                                           SingleEmitter<Boolean> emitter) throws Exception {
        // For example enabled=true stores false under "isPreviewPicture2" and emits false; a null
        // pref skips the write but still emits.
        enabled = !enabled;
        if (pref != null)
            pref.edit().putBoolean("isPreviewPicture2", enabled).apply();
        emitter.onSuccess(enabled);
    }

    /**
     * Unlike setPreviewPicture, this stores and emits value unchanged under "isStartAtCamera"; a
     * null pref only skips the write.
     */
    public Single<Boolean> setStartAtCamera(boolean value, SharedPreferences pref) {
        return Single.create((SingleEmitter<Boolean> emitter) -> HomeDataRepository.saveStartAtCamera(pref, value, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static void saveStartAtCamera(SharedPreferences pref,
                                          boolean value,
                                          SingleEmitter<Boolean> emitter) throws Exception {
        if (pref != null)
            pref.edit().putBoolean("isStartAtCamera", value).apply();

        emitter.onSuccess(value);
    }

    /**
     * Untyped stream that emits no items: it completes when every requested ad entry is well
     * formed, and goes to onError when the JSON cannot be parsed or a requested entry lacks an int
     * "type" or a string "id".
     */
    public Observable loadAdConfig(Context context, String... types) {
        return Observable.create((ObservableOnSubscribe) emitter -> HomeDataRepository.this.checkAdConfig(context, types, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void checkAdConfig(Context context, String[] types, ObservableEmitter emitter) throws Exception {
        String def = DeviceUtils.readAssetText(context, "default_ad.json");
        // The asset default applies only when "ad_data" is absent, not when it is stored as an
        // empty string.
        String json = prefs.getString("ad_data", def);
        Logger.e("jordan admob remoteData : " + json);

        JSONObject root = new JSONObject(json);
        for (String key : types) {
            // Keys absent from the root object are skipped without error, so an empty types array
            // simply completes.
            if (root.has(key)) {
                JSONObject entry = root.getJSONObject(key);
                if (entry != null) {
                    // These reads act as a format check: getInt and getString throw JSONException
                    // on a missing or mistyped field.
                    entry.getInt("type");
                    entry.getString("id");
                }
            }
        }

        emitter.onComplete();
    }
    
    /**
     * Emits a prefilled email intent for the caller to start; ACTION_SENDTO with a bare mailto:
     * URI limits handlers to email apps, and the recipient, subject and body travel as extras.
     */
    public Single<Intent> createAdInquiry() {
        return Single.create((SingleEmitter<Intent> emitter) -> HomeDataRepository.emitAdInquiry(emitter))
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
    
    private static void emitAdInquiry(SingleEmitter<Intent> emitter) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"ads@contact.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Candy Camera Advertising Inquiry");
        // The body is a template of labelled empty lines for the sender to fill in.
        String body = "Name : \nEmail Address : \nCompany Name : \nSubject : \nMessage : ";
        intent.putExtra(Intent.EXTRA_TEXT, body);
        emitter.onSuccess(intent);
    }
}
