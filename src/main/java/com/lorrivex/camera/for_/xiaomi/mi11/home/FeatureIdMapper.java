/*
 * Converts a home item id into a numeric feature id by comparing it, ignoring case, against a
 * fixed set of keys. The body-edit keys map to values from 101 to 116, and ITEM_EDIT_FILTER and
 * ITEM_FILTER_NEWYORK map to 200 and 201. Any other string, or null, yields -1.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

public class FeatureIdMapper {
    public static int toFeatureId(String itemId) {
        // -1 stays the result for null or unmatched ids, so callers can test for it; for example
        // "item_feature_leg" matches ITEM_FEATURE_LEG whatever its case and returns 103.
        int ret = -1;

        if (itemId != null) {
            if (itemId.equalsIgnoreCase("ITEM_FEATURE_FACELIFT"))
                ret = 101;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_BLEMISHES"))
                ret = 102;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_LEG"))
                ret = 103;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_FABS"))
                ret = 104;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_MABS"))
                ret = 105;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_WAIST"))
                ret = 106;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_SOFTENING"))
                ret = 107;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_LIQUIFY"))
                ret = 108;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_PELVIS"))
                ret = 109;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_NOSE"))
                ret = 110;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_WHITENING"))
                ret = 111;
            else if (itemId.equalsIgnoreCase("ITEM_FILTER_NEWYORK"))
                ret = 201;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_BREAST"))
                ret = 113;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_PECS"))
                ret = 114;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_TANNING"))
                ret = 115;
            else if (itemId.equalsIgnoreCase("ITEM_EDIT_FILTER"))
                ret = 200;
            else if (itemId.equalsIgnoreCase("ITEM_FEATURE_WHITE_TANNING"))
                ret = 116;
        }

        return ret;
    }
}
