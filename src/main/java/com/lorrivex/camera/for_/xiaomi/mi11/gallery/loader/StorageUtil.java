package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;

import com.elvaren.base.util.log.Logger;

import java.io.File;

/**
 * Where pictures can be stored: the primary (built-in) volume and a removable SD card, their free
 * space, and the file paths behind the document uris the folder picker returns.
 */
public final class StorageUtil {

    /** Authority of the documents provider for the device's storage volumes. */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY_VOLUME = "primary";
    /** Below this many free bytes a volume counts as full. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    private StorageUtil() {
    }

    /** Whether the primary volume has room for more pictures. */
    public static boolean hasEnoughExternalSpace() {
        return hasEnoughSpace(Environment.getExternalStorageDirectory());
    }

    /** Whether an SD card is present and has room for more pictures. */
    public static boolean hasEnoughSecondarySpace(Context context) {
        String path = getSecondaryStoragePath(context);
        return !path.isEmpty() && hasEnoughSpace(new File(path));
    }

    private static boolean hasEnoughSpace(File volume) {
        if (volume == null || !volume.exists()) {
            return false;
        }
        try {
            return new StatFs(volume.getPath()).getAvailableBytes() >= MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            Logger.e("StatFs " + volume + " : " + e.getMessage());
            return false;
        }
    }

    /** Whether the uri is a document of the device's storage volumes provider. */
    public static boolean isExternalStorageDocument(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * The root path of the removable SD card, such as "/storage/1A2B-3C4D", or "" when there is
     * none.
     */
    public static String getSecondaryStoragePath(Context context) {
        if (context == null) {
            return "";
        }
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null) {
                continue;
            }
            try {
                if (!Environment.isExternalStorageRemovable(dir)) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int appPart = path.indexOf("/Android/data");
            return appPart > 0 ? path.substring(0, appPart) : path;
        }
        return "";
    }

    /**
     * The file path a uri stands for: the path of a file uri, or for a storage-volume document
     * ("primary:DCIM/Camera", "1A2B-3C4D:Pictures") the path on that volume. Null for other uris.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!isExternalStorageDocument(uri)) {
            return null;
        }
        String docId = documentId(uri);
        if (docId == null) {
            return null;
        }
        int colon = docId.indexOf(':');
        String volume = colon >= 0 ? docId.substring(0, colon) : docId;
        String relative = colon >= 0 ? docId.substring(colon + 1) : "";
        String base;
        if (PRIMARY_VOLUME.equalsIgnoreCase(volume)) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            String secondary = getSecondaryStoragePath(context);
            base = secondary.endsWith("/" + volume) ? secondary : "/storage/" + volume;
        }
        return relative.isEmpty() ? base : base + "/" + relative;
    }

    /**
     * Whether a stored save location (a file path or a document uri string) lies on the SD card
     * and not on the primary volume.
     */
    public static boolean isUriOnSecondaryStorage(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            Uri uri = Uri.parse(path);
            if (!isExternalStorageDocument(uri)) {
                return false;
            }
            String docId = documentId(uri);
            return docId != null && !docId.toLowerCase().startsWith(PRIMARY_VOLUME + ":") && !PRIMARY_VOLUME.equalsIgnoreCase(docId);
        }
        String secondary = getSecondaryStoragePath(context);
        return !secondary.isEmpty() && path.startsWith(secondary);
    }

    /** The document id of a document uri, or of the tree a tree uri names. */
    private static String documentId(Uri uri) {
        try {
            if (uri.getPathSegments().size() >= 2 && "tree".equals(uri.getPathSegments().get(0))
                    && uri.getPathSegments().size() < 4) {
                return DocumentsContract.getTreeDocumentId(uri);
            }
            return DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            Logger.e("not a document uri : " + uri);
            return null;
        }
    }
}
