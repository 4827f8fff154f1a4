/*
 * Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric
 * does not have: without it a MediaStore insert with _data fails. It is registered by the launcher
 * and the tests only (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")), never
 * by main code.
 */
package com.lorrivex.camera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the pictures and videos the app stores, in one SQLite table as the device keeps
 * them: content://media/&lt;volume&gt;/images/media, .../video/media and .../file, each with its
 * /&lt;id&gt; form, answer query, insert, update, delete, getType and openFile. Like the device it
 * fills in what a row's path implies (bucket, parent, name, title, mime type, size, times) and
 * deletes a row's file with the row. It makes no thumbnails: a query for them finds none, as on a
 * device that has not made them yet.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;
    private static final int FILES = 5;
    private static final int FILE_ID = 6;
    private static final int THUMBNAILS = 7;

    private static final String TABLE = "files";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The volume segment is matched by * and never read again, so every volume shares the one
        // table in this stub, unlike the device, where internal and external media are kept in
        // separate databases.
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file/#", FILE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBNAILS);
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "host_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "_data TEXT,"
                        + "_display_name TEXT,"
                        + "title TEXT,"
                        + "mime_type TEXT,"
                        + "media_type INTEGER DEFAULT 0,"
                        + "_size INTEGER,"
                        + "date_added INTEGER,"
                        + "date_modified INTEGER,"
                        + "datetaken INTEGER,"
                        + "width INTEGER,"
                        + "height INTEGER,"
                        + "orientation INTEGER DEFAULT 0,"
                        + "duration INTEGER,"
                        + "resolution TEXT,"
                        + "latitude REAL,"
                        + "longitude REAL,"
                        + "description TEXT,"
                        + "relative_path TEXT,"
                        + "is_pending INTEGER DEFAULT 0,"
                        + "bucket_id INTEGER,"
                        + "bucket_display_name TEXT,"
                        + "parent INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        database.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == THUMBNAILS) {
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        String scope = scope(match, uri);
        if (scope != null) {
            builder.appendWhere(scope);
        }
        Cursor cursor = builder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int match = match(uri);
        if (match == IMAGE_ID || match == VIDEO_ID || match == FILE_ID) {
            throw new IllegalArgumentException("insert into a row: " + uri);
        }
        ContentValues values = initial != null ? new ContentValues(initial) : new ContentValues();
        int mediaType = match == IMAGES ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : match == VIDEOS ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : mediaTypeOf(values);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            path = pathFor(values, mediaType);
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        complete(values, path, mediaType);
        long id = database.getWritableDatabase().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (values == null || values.size() == 0) {
            return 0;
        }
        ContentValues changed = new ContentValues(values);
        String path = changed.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null) {
            placeOf(changed, path);
        }
        int count = database.getWritableDatabase().update(TABLE, changed, where(scope(match, uri), selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(scope(match, uri), selection);
        SQLiteDatabase db = database.getWritableDatabase();
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, where, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        int count = db.delete(TABLE, where, selectionArgs);
        for (String path : paths) {
            File file = path != null ? new File(path) : null;
            if (file != null && file.isFile() && !file.delete()) {
                file.deleteOnExit();
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        switch (match) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case VIDEOS:
                return "vnd.android.cursor.dir/video";
            case FILES:
                return "vnd.android.cursor.dir/file";
            default:
                try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        if (match != IMAGE_ID && match != VIDEO_ID && match != FILE_ID) {
            throw new FileNotFoundException("not a row: " + uri);
        }
        String path = null;
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("unknown media uri: " + uri);
        }
        return match;
    }

    /** The rows a uri stands for, as a condition over the table (null: all rows). */
    private static String scope(int match, Uri uri) {
        switch (match) {
            case IMAGES:
                return "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case VIDEOS:
                return "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case IMAGE_ID:
                return "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND _id = " + ContentUris.parseId(uri);
            case VIDEO_ID:
                return "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND _id = " + ContentUris.parseId(uri);
            case FILE_ID:
                return "_id = " + ContentUris.parseId(uri);
            default:
                return null;
        }
    }

    private static String where(String scope, String selection) {
        boolean hasSelection = selection != null && !selection.trim().isEmpty();
        if (scope == null) {
            return hasSelection ? selection : null;
        }
        return hasSelection ? "(" + scope + ") AND (" + selection + ")" : scope;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    private static int mediaTypeOf(ContentValues values) {
        Integer given = values.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
        if (given != null) {
            return given;
        }
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        String name = values.getAsString(MediaStore.MediaColumns.DATA);
        if (name == null) {
            name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        }
        if (mime == null) {
            mime = mimeTypeOf(name);
        }
        if (mime == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        return mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    /** A path for a row given by name (and relative path) only, as the device places it. */
    private static String pathFor(ContentValues values, int mediaType) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = "media_" + System.currentTimeMillis();
        }
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relative == null) {
            relative = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_PICTURES;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), relative);
        return new File(folder, name).getAbsolutePath();
    }

    /** Fills in what the path implies and the row does not say. */
    private static void complete(ContentValues values, String path, int mediaType) {
        File file = new File(path);
        placeOf(values, path);
        if (!values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        }
        if (!values.containsKey(MediaStore.MediaColumns.TITLE)) {
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            int dot = name.lastIndexOf('.');
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        }
        if (!values.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
            String mime = mimeTypeOf(path);
            if (mime != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            }
        }
        if (!values.containsKey(MediaStore.MediaColumns.SIZE) && file.isFile()) {
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        long now = System.currentTimeMillis() / 1000L;
        if (!values.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, now);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.isFile() ? file.lastModified() / 1000L : now);
        }
        if (!values.containsKey(MediaStore.MediaColumns.DATE_TAKEN)
                && (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)) {
            values.put(MediaStore.MediaColumns.DATE_TAKEN, values.getAsLong(MediaStore.MediaColumns.DATE_MODIFIED) * 1000L);
        }
    }

    /** The folder columns: bucket id and name, and the parent (the folder's id, as the bucket). */
    private static void placeOf(ContentValues values, String path) {
        File folder = new File(path).getAbsoluteFile().getParentFile();
        if (folder == null) {
            return;
        }
        long bucketId = folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
        values.put(MediaStore.MediaColumns.BUCKET_ID, bucketId);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        // PARENT gets the bucket hash in this stub, unlike the device's media provider, where it
        // holds the _id of the folder's own row in the files table.
        values.put(MediaStore.Files.FileColumns.PARENT, bucketId);
    }

    private static String mimeTypeOf(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
            return "video/mp4";
        }
        if (lower.endsWith(".3gp")) {
            return "video/3gpp";
        }
        if (lower.endsWith(".webm")) {
            return "video/webm";
        }
        return null;
    }
}
