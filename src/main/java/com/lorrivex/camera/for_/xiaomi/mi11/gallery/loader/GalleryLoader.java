/*
 * Loads media rows from MediaStore on an io thread and turns them into list items of the class
 * chosen by setItemClass, or loads folder rows with their item counts. The caller configures the
 * loader through chained setters and calls loadItems with LoadMode.INIT, then again with
 * LoadMode.CONTINUE while hasMore is true. Each items pass keeps at most 99 rows and leaves the
 * shared cursor open for the next pass. Items are grouped into sections by a time key, tracked in
 * sectionIndexMap and sectionCounter across passes, and ad items can be mixed in by LineMode
 * through the line-state fields. The static lock guards the cursor and dataList, and the results
 * are reported to the listeners on the main thread, except onFirstItem, which runs on the io
 * thread.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ItemInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.model.KeyValueInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.AlbumHeaderItem;
import com.lorrivex.camera.for_.xiaomi.mi11.adapter.SelectImageItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.NativeAdItem;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.MediaItem;
import com.lorrivex.camera.for_.xiaomi.mi11.util.AppUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class reads MediaStore rows into the caller's dataList, and for MediaItem also into
 * headerList. It groups items into sections by time key and can mix in NativeAdItem entries by
 * LineMode. Its setters return this so they can be chained.
 */
public class GalleryLoader {
    /**
     * Title of the combined entry that loadBuckets puts first when building ItemInfo folders.
     */
    public static String ALL_PHOTOS = "All Photos";
    private Cursor cursor = null;
    private Context context = null;

    // callback
    private OnProgressListener progressListener = null;
    private OnFinishListener finishListener = null;

    /**
     * Static, so every GalleryLoader instance shares one lock and two loaders never fill their
     * lists at the same moment.
     */
    private static final Object lock = new Object();

    /**
     * Caller-owned list that the io thread fills in place; its element type follows itemClass, and
     * loads fail through onError if it is unset.
     */
    private ArrayList<?> dataList;
    /**
     * Receives one AlbumHeaderItem per new section, but only when itemClass is MediaItem.
     */
    private ArrayList<AlbumHeaderItem> headerList;
    private AlbumHeaderItem.SelectAllListener sectionStyle;
    private NativeAdItem.AdClickListener adProvider;

    /**
     * MediaItems whose modified time is above this value are marked new; at Long.MAX_VALUE no item
     * qualifies, and a value of zero or less turns the check off.
     */
    private long dateLimit = Long.MAX_VALUE;

    // options
    private boolean clearOnLoad = true;
    private boolean selectable = true;
    /**
     * When positive, it is appended to the INIT query's sort order as a LIMIT clause.
     */
    private int limit = -1;
    private MediaType mediaType = MediaType.IMAGES;
    private String todayLabel = "";
    /**
     * Compared by identity against SelectImageItem, MediaItem, KeyValueInfo and ItemInfo to decide
     * which item type is built.
     */
    private Object itemClass = null;
    /**
     * Holds the number the next new section will get; section numbers start at 1.
     */
    private int sectionCounter = 1;
    /**
     * Maps a time key to its section number and is kept across CONTINUE passes, so rows from a
     * later pass join sections that already exist.
     */
    private Map<String, Integer> sectionIndexMap = new HashMap<>();
    private int itemCount = 0;
    // line(ad) options
    private boolean lineEnabled = false;
    /**
     * Chooses where ads go: header-relative modes are handled in addItem, and count-based modes in
     * insertAd.
     */
    private LineMode lineMode = LineMode.ADD_WITH_CELL;
    /**
     * Sizes of dataList that queue an ad in ADD_WITH_ARRAY_UNIT mode.
     */
    private int[] adPositions = new int[]{10, 15, 100, 200, 500};
    /**
     * Step for ADD_WITH_UNIT, which counts dataList entries, and for ADD_WITH_LINE, which counts
     * rows of three.
     */
    private int adUnit = 30;
    /**
     * Number of items in the current section since it started or since the last ad; a multiple of
     * three marks the end of a row.
     */
    private int lineCounter = 0;
    /**
     * Counts rows of three items, starting at 1, for ADD_WITH_LINE.
     */
    private int lineIndex = 0;
    /**
     * Set when an ad is due; the ad is written only once the current row ends.
     */
    private boolean adPending = false;

    private boolean active = true;

    /**
     * When non-empty, the INIT query for images or videos keeps only rows whose bucket display
     * name equals this value.
     */
    private String bucketName = null;

    /**
     * Above -1 it switches the mixed-media INIT query to a parent filter instead of the type
     * filter.
     */
    private int parentId = -1;

    /**
     * Read both on the io thread and again in onNext, which uses it to decide whether to close the
     * cursor.
     */
    private LoadMode loadMode = LoadMode.INIT;

    /**
     * Prevents overlapping loads: a call made while a load runs returns at once and is not queued.
     */
    private boolean loading = false;

    /**
     * The subscription of the latest load, which cancel() disposes.
     */
    private Disposable disposable;

    /**
     * This counts the MediaItems marked new during the current load.
     */
    private int overLimitCount = 0;

    public GalleryLoader(Context context) {
        init(context);
    }

    /**
     * Reads the localized label that every section header gets as its custom title.
     */
    private void init(Context context) {
        this.context = context;
        todayLabel = context.getResources().getString(R.string.gallery_today);
        Logger.e("testtt2 " + LineMode.ADD_WITH_ARRAY_UNIT.ordinal() + " " + LineMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal());
    }

    public GalleryLoader setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public GalleryLoader setAdProvider(NativeAdItem.AdClickListener provider) {
        this.adProvider = provider;
        return this;
    }

    /**
     * The loader adds into this same list rather than replacing it.
     */
    public GalleryLoader setDataList(ArrayList<?> list) {
        this.dataList = list;
        return this;
    }

    public GalleryLoader setHeaderList(ArrayList<AlbumHeaderItem> list) {
        this.headerList = list;
        return this;
    }

    public GalleryLoader setSectionStyle(AlbumHeaderItem.SelectAllListener style) {
        this.sectionStyle = style;
        return this;
    }

    /**
     * Compared with the DATE_MODIFIED column value, which MediaStore stores in seconds, so the
     * limit should use the same unit.
     */
    public GalleryLoader setDateLimit(long limitTime) {
        this.dateLimit = limitTime;
        return this;
    }

    public GalleryLoader setMediaType(MediaType type) {
        this.mediaType = type;
        return this;
    }

    /**
     * Needs to be set to CONTINUE by the caller for later passes; the loader never changes it
     * itself.
     */
    public GalleryLoader setLoadMode(LoadMode mode) {
        this.loadMode = mode;
        return this;
    }

    /**
     * Only SelectImageItem, MediaItem and KeyValueInfo produce items in loadItems, and only
     * ItemInfo produces folder entries in loadBuckets; any other class leaves the list unchanged.
     */
    public GalleryLoader setItemClass(Class clazz) {
        itemClass = clazz;
        return this;
    }

    /**
     * The mode has an effect only while isEnabled is true; every line-state helper returns at once
     * otherwise.
     */
    public GalleryLoader setLineMode(boolean isEnabled, LineMode mode) {
        lineEnabled = isEnabled;
        lineMode = mode;
        return this;
    }

    public GalleryLoader setProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public GalleryLoader setFinishListener(OnFinishListener listener) {
        finishListener = listener;
        return this;
    }

    /**
     * Applies only to the images and videos queries; an empty or null name keeps all folders.
     */
    public GalleryLoader setBucketName(String name) {
        this.bucketName = name;
        return this;
    }

    /**
     * Runs one pass on Schedulers.io: an INIT pass queries and stores a new cursor, and a CONTINUE
     * pass reads on from where the last pass stopped. Each kept row becomes an item through
     * addItem, after sectioning and line-state updates, and insertAd may follow it. The result is
     * reported on the main thread through onNext, or through onError on any exception.
     */
    public void loadItems() {
        if (loading) return;

        Logger.e(loadMode + " " + mediaType);
        loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // Exceptions thrown here reach onError, which clears loading and still calls
                // onLoadComplete.
                if (dataList == null)
                    throw new NullPointerException("mDataList is null");
                if (itemClass == null)
                    throw new NullPointerException("mArrayClass is null");

                final String bucket_id = MediaStore.Files.FileColumns.PARENT;
                final String media_type = MediaStore.Files.FileColumns.MEDIA_TYPE;
                final String date_modified = MediaStore.MediaColumns.DATE_MODIFIED;
                final String date_add = MediaStore.MediaColumns.DATE_ADDED;
                final String bucket_name = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                final String file_path = MediaStore.Images.ImageColumns.DATA;
                final String media_id = MediaStore.Images.ImageColumns._ID;
                final String media_title = MediaStore.Images.ImageColumns.TITLE;
                final String media_size = MediaStore.MediaColumns.SIZE;
                Uri uri;
                String[] projection;
                String selection = null;
                String[] selectionArgs = null;
                String order;

                // The shared cursor and dataList are only touched while holding lock, and a load
                // cancelled before it gets the lock leaves them alone.
                synchronized (lock) {
                if (emitter.isDisposed()) return;

                // A CONTINUE pass needs the cursor from an earlier INIT pass; once onNext has
                // closed and nulled it, another CONTINUE pass fails here.
                if (loadMode == LoadMode.CONTINUE && cursor == null) {
                    throw new NullPointerException("CONTINUE Mode,but mCursor is null");
                }

                if (loadMode == LoadMode.INIT) {
                    // Images also fetch title and size, so only this mode can skip zero-size rows
                    // and fill the title field.
                    if (mediaType == MediaType.IMAGES) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                media_id, media_title, bucket_name, file_path, date_modified, media_size
                        };

                        // The name is passed as a bound argument, so a folder name with quotes
                        // does not change the SQL.
                        if (bucketName != null && !bucketName.isEmpty()) {
                            selection = bucket_name + " = ?";
                            selectionArgs = new String[]{bucketName};
                        }
                        // Newest first: by date taken, then by modified date, then by added date.
                        order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " +
                                date_modified + " DESC, " + date_add + " DESC";
                    } else if (mediaType == MediaType.VIDEOS) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                media_id, bucket_name, file_path, date_modified
                        };
                        if (bucketName != null && !bucketName.isEmpty()) {
                            selection = bucket_name + " = ?";
                            selectionArgs = new String[]{bucketName};
                        }
                        order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " +
                                date_modified + " DESC, " + date_add + " DESC";
                    } else {
                        // The mixed query reads the Files table and fetches media_type, so each
                        // row decides on its own whether it is a video.
                        uri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{
                                media_id,
                                // What type of file is this?
                                media_type,

                                // get real file path
                                file_path,
                                // When was it last modified?
                                date_modified,
                        };

                        if (parentId > -1) {
                            selection = " AND " + bucket_id + " = " + parentId;
                        } else {
                            // Without a parent filter, only image and video rows are kept, so
                            // other files in the Files table are left out.
                            selection = media_type + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                                    media_type + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        }
                        order = date_modified + " DESC, " + date_add + " DESC";
                    }

                    if (limit > 0) order += " LIMIT " + limit;
                    // A cursor kept from an earlier load is closed before the INIT query replaces it.
                    if (cursor != null) cursor.close();
                    cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs
                            , order);

                    // A new INIT pass empties the lists and restarts section numbering, so the new
                    // cursor's items start at section 1.
                    if (clearOnLoad) {
                        dataList.clear();
                        if (headerList != null)
                            headerList.clear();

                        sectionIndexMap.clear();
                        sectionCounter = 1;
                    }
                    Logger.e("cursor load " + cursor.getCount());
                }

                String path, bucket, time, title;
                int id;
                boolean isVideo;
                long duration = -1;
                int height = 0;
                int width = 0;
                int orientation = 0;
                // Columns missing from the chosen projection give -1; for example, the images
                // projection has no media_type, so isVideo then follows mediaType.
                final int bucketIndex = cursor.getColumnIndex(bucket_name);
                final int dataIndex = cursor.getColumnIndex(file_path);
                final int timeIndex = cursor.getColumnIndex(date_modified);
                final int mediaIndex = cursor.getColumnIndex(media_id);
                final int titleIndex = cursor.getColumnIndex(media_title);
                final int mediaTypeIndex = cursor.getColumnIndex(media_type);
                final int mediaSizeIndex = cursor.getColumnIndex(media_size);
                MediaMetadataRetriever retriever;
                // The row loop takes the lock again because the first block has already ended; the
                // line state restarts at the start of each pass.
                synchronized (lock) {
                    resetLineState();
                    int count = 0;
                    while (cursor.moveToNext()) {
                        // A cancelled load stops adding to dataList.
                        if (emitter.isDisposed()) break;
                        path = "";
                        if (dataIndex != -1)
                            path = cursor.getString(dataIndex);

                        // Without a bucket column, the parent folder name is taken from the path;
                        // for example, "/storage/emulated/0/DCIM/Camera/a.jpg" splits so that the
                        // second-to-last part is "Camera".
                        if (bucketIndex == -1 && path != null) {
                            String[] splitArray = path.split("/");
                            bucket = splitArray[splitArray.length - 2];
                        } else {
                            bucket = cursor.getString(bucketIndex);
                        }

                        // Skips bucket names that hold percent-encoded ":", "/" or "?", paths
                        // ending in gif, and rows whose size column reads 0; skipped rows do not
                        // count toward the cap.
                        if (bucket != null && (bucket.contains("%3A") ||
                                bucket.contains("%2F") ||
                                bucket.contains("%3F"))) {
                            Logger.e("!!!! pass bucket=" + bucket);
                            continue;
                        } else if (path != null && path.endsWith("gif")) {
                            Logger.e("!!!! pass gif");
                            continue;
                        } else if (mediaSizeIndex != -1 && cursor.getInt(mediaSizeIndex) == 0) {
                            Logger.e("!!!! pass size 0");
                            continue;
                        }

                        // count counts only kept rows, so the cap applies to rows that passed the
                        // filters.
                        ++count;
                        // onFirstItem runs here on the io thread while the lock is held, and only
                        // in INIT passes.
                        if (count == 1) {
                            if (loadMode == LoadMode.INIT) {
                                if (progressListener != null) progressListener.onFirstItem();
                            }
                        }

                        // at most 99 items per pass; the open cursor is read on in CONTINUE mode
                        if (count == 100) {
                            // Steps back so that the next pass reads this row first.
                            cursor.moveToPrevious();
                            break;
                        }

                        // The time key produced from the modified time decides the section; rows
                        // with equal keys share one section.
                        time = "";
                        long durationTime = 0;
                        if (timeIndex != -1) {
                            durationTime = cursor.getLong(timeIndex);

                            time = AppUtil.paserTimeToYM(durationTime);
                        }

                        id = -1;
                        if (mediaIndex != -1)
                            id = cursor.getInt(mediaIndex);

                        title = "";
                        if (titleIndex != -1)
                            title = cursor.getString(titleIndex);

                        // The per-row type column wins when present; otherwise the query's
                        // mediaType decides.
                        isVideo = false;
                        if (mediaTypeIndex != -1)
                            isVideo = cursor.getInt(mediaTypeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        else
                            isVideo = mediaType == MediaType.VIDEOS;

                        // Reset for every row so that an image never keeps a previous video's
                        // metadata; duration -1 later tells addItem the row is not a video.
                        duration = -1;
                        width = 0;
                        height = 0;
                        orientation = 0;

                        // A video with a missing or unparsable duration throws
                        // NumberFormatException, a RuntimeException, and one with a zero duration
                        // is skipped; in both cases finally still releases the retriever.
                        if (isVideo) {
                            retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(path);
                                String metaTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String metaWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String metaHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String metaOrientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                                long durationMs = Long.parseLong(metaTime);
                                if (durationMs > 0) {
                                    // The duration is rounded to whole seconds, for example 2500
                                    // ms gives 2.5 and then 3.
                                    float seconds = durationMs / 1000f;
                                    duration = Math.round(seconds);
                                    if (metaWidth != null) {
                                        width = Integer.parseInt(metaWidth);
                                    }
                                    if (metaHeight != null) {
                                        height = Integer.parseInt(metaHeight);
                                    }
                                    if (metaOrientation != null) {
                                        orientation = Integer.parseInt(metaOrientation);
                                    }
                                    Logger.e("query video : " + width + " " + height + " " + metaOrientation + " " + duration);
                                } else {
                                    Logger.e("query video abnormal pass!");
                                    continue;
                                }
                            } catch (RuntimeException ex_runtime) {
                                continue;
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        // Looked up before the map is updated, so the first row with a new key
                        // sees false and starts a section.
                        boolean isExist = sectionIndexMap.containsKey(time);

                        // Must run before addItem and insertAd, since insertAd tests lineCounter
                        // for the end of a row of three.
                        updateLineState(!isExist);

                        // For example, keys A, A, B give section 1 to both A rows and section 2 to
                        // the B row; sectionCounter - 1 is the new section's number just after the
                        // increment.
                        if (!isExist) {
                            sectionIndexMap.put(time, sectionCounter);
                            sectionCounter++;
                        }

                        addItem(path, durationTime, time, id, title,
                                bucket, isExist, sectionCounter - 1, duration,
                                width, height, orientation);

                        // An ad takes the id after count but does not count toward the cap of 100
                        // per pass.
                        count = insertAd(count, time);
                    } // end of while

                } // end sync
                } // end outer sync
                // A single signal ends the pass; after dispose the emitter drops it, so no
                // listener runs.
                emitter.onNext(new Object());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {

                    // Runs before the source starts, so cancel can reach this load at once.
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        // overLimitCount restarts for each load.
                        overLimitCount = 0;
                    }

                    @Override
                    public void onNext(Object o) {
                        Logger.e("Result : " + (CameraConfig.recentFiles != null
                                ? CameraConfig.recentFiles.size() : "LoadComplete!!"));
                        // After INIT, a cursor with fewer than 100 rows cannot have hit the cap,
                        // so it was read to the end and is closed; this makes hasMore return
                        // false.
                        if (loadMode == LoadMode.INIT) {
                            if (cursor == null || cursor.isClosed()) {

                            } else {
                                if (cursor.getCount() < 100) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        } else {
                            // After CONTINUE, the cursor is closed when it stands on or past its
                            // last row, so hasMore reports false and a further CONTINUE fails in
                            // subscribe.
                            if (cursor != null && !cursor.isClosed()) {
                                if (cursor.isLast()) {
                                    cursor.close();
                                    cursor = null;
                                }

                                if (cursor != null && cursor.isAfterLast()) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }

                        if (progressListener != null) progressListener.onLoadComplete();
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("Error : " + e.getLocalizedMessage());
                        // A failed query (no cursor) ends the load like an empty one.
                        loading = false;
                        if (progressListener != null) progressListener.onLoadComplete();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds one ItemInfo per folder, and first an "All Photos" entry, from a grouped query, then
     * calls onFinish on the main thread. Its cursor is local and shadows the field, so the paging
     * cursor of loadItems stays as it is.
     */
    public void loadBuckets() {
        if (loading) return;

        loading = true;

        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                if (dataList == null)
                    throw new NullPointerException("mDataList is null");
                if (itemClass == null)
                    throw new NullPointerException("mArrayClass is null");

                final String bucket_id = MediaStore.Files.FileColumns.PARENT;
                final String media_type = MediaStore.Files.FileColumns.MEDIA_TYPE;
                final String date_add = MediaStore.MediaColumns.DATE_ADDED;
                final String date_modified = MediaStore.MediaColumns.DATE_MODIFIED;
                final String bucket_name = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
                final String file_path = MediaStore.Images.ImageColumns.DATA;
                Uri uri;
                String[] projection;
                String selection;
                String order;

                // the parentheses in the selection wrap a GROUP BY clause into the query
                if (mediaType == MediaType.IMAGES) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{
                            "DISTINCT " + bucket_name, file_path, "count(" + bucket_name + ")"
                    };
                    // The provider wraps the selection in parentheses, so the query text becomes
                    // "WHERE (bucket_display_name IS NOT NULL) GROUP BY (bucket_display_name)" and
                    // each folder gives one row.
                    selection = bucket_name + " IS NOT NULL" + ") GROUP BY (" + bucket_name;
                    order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " +
                            date_modified + " DESC, " + date_add + " DESC";
                } else if (mediaType == MediaType.VIDEOS) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{
                            "DISTINCT " + bucket_name, file_path, "count(" + bucket_name + ")"
                    };
                    selection = bucket_name + " IS NOT NULL" + ") GROUP BY (" + bucket_name;
                    order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " +
                            date_modified + " DESC, " + date_add + " DESC";
                } else {
                    uri = MediaStore.Files.getContentUri("external");
                    // The mixed query groups by parent id instead of bucket name and has no
                    // bucket-name column, so the folder name later comes from the path.
                    projection = new String[]{
                            "DISTINCT " + bucket_id, file_path, "count(" + bucket_id + ")"
                    };

                    selection = media_type + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                            media_type + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " +
                            bucket_id + " IS NOT NULL" + ") GROUP BY (" + bucket_id;
                    order = date_modified + " DESC, " + date_add + " DESC";
                }

                Cursor cursor = context.getContentResolver().query(uri, projection, selection,
                        null, order);

                // Unlike loadItems, this leaves the section map and counter as they are.
                if (clearOnLoad) {
                    dataList.clear();
                    if (headerList != null)
                        headerList.clear();
                }

                Logger.e("cursor load " + cursor.getCount());

                String path, bucket;
                int index;
                int itemCount = 0, total = 0, added = 0;
                final int bucketIndex = cursor.getColumnIndex(bucket_name);
                final int dataIndex = cursor.getColumnIndex(file_path);
                final int bucketIdIndex = cursor.getColumnIndex(bucket_id);
                synchronized (lock) {
                    while (cursor.moveToNext()) {
                        path = cursor.getString(dataIndex);

                        if (bucketIndex == -1) {
                            String[] splitArray = path.split("/");
                            bucket = splitArray[splitArray.length - 2];
                        } else
                            bucket = cursor.getString(bucketIndex);

                        if (bucket.contains("%3A") ||
                                bucket.contains("%2F") ||
                                bucket.contains("%3F")) {
                            Logger.e("!!!! pass bucket=" + bucket);
                            continue;
                        }

                        index = -1;
                        if (bucketIdIndex != -1)
                            index = cursor.getInt(bucketIdIndex);

                        itemCount = 0;
                        // Column 2 is the count expression from the projection, that is, the
                        // number of rows in the folder.
                        if (!cursor.isNull(2)) {
                            itemCount = cursor.getInt(2);
                        }

                        // Other item classes give no entries here, though the query still runs.
                        if (itemClass == ItemInfo.class) {
                            // The first kept row also creates the "All Photos" entry with index
                            // -1, using that row's path as its picture.
                            if (added == 0) {
                                ItemInfo allInfo = new ItemInfo();
                                allInfo.index = -1;
                                allInfo.setTitle(ALL_PHOTOS);
                                allInfo.setPath(path);
                                ((ArrayList) dataList).add(allInfo);
                                added++;
                            }
                            // total adds up every kept folder's count, for example 12 and 5 give
                            // 17 for the "All Photos" entry.
                            total += itemCount;
                            added++;

                            if (itemCount == 1) {
                                if (path != null && path.endsWith("gif")) {
                                    Logger.e("!!!! pass gif");
                                    continue;
                                }
                            }

                            ItemInfo info = new ItemInfo();
                            info.index = index;
                            info.setTitle(bucket);
                            info.setPath(path);
                            info.setCount(itemCount);
                            ((ArrayList) dataList).add(info);
                        }

                        Logger.e(dataList.size() + " / " + path + " " + bucket);
                    }

                    // The total is written only when at least one folder follows the "All Photos"
                    // entry.
                    if (itemClass == ItemInfo.class) {
                        if (dataList.size() > 1) {
                            ((ItemInfo) dataList.get(0)).setCount(total);
                        }
                    }
                }

                // Only the local cursor is closed; the field used by loadItems is not touched.
                if (cursor != null) cursor.close();
                emitter.onNext(new Object());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Object o) {
                        // Also runs on failure through onError, so callers get one onFinish per
                        // completed or failed load.
                        if (finishListener != null) finishListener.onFinish();
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("Error : " + e.getLocalizedMessage());
                        // A failed query ends the folder load like an empty one.
                        loading = false;
                        if (finishListener != null) finishListener.onFinish();
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * True while the cursor stands before its last row, for example after a pass that stopped at
     * the cap and stepped back; false once the cursor is null, on the last row or past it.
     */
    public boolean hasMore() {
        if (cursor != null) {
            if (cursor.isLast()) return false;
            return !cursor.isAfterLast();
        }
        return false;
    }

    /**
     * Counts rows of the given URI whose modified time is greater than since, in the column's unit
     * of seconds; a null argument, an empty result or any exception gives 0.
     */
    public static int countSince(Context ctx, Uri uri, long since) {
        if (ctx == null || uri == null) return 0;

        try {
            String fd = MediaStore.MediaColumns.DATE_MODIFIED;
            String[] projection = new String[]{"count(*)"};
            String selection = fd + " > " + since;
            Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                Logger.e("uri " + uri.toString() + " count : " + count);
                return count;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }


    /**
     * Chooses the content URI, projection, filter and sort order in both loads.
     */
    public enum MediaType {
        IMAGES,
        VIDEOS,
        IMAGE_AND_VIDEO
    }

    /**
     * INIT starts a new query and CONTINUE reads on from the kept cursor.
     */
    public enum LoadMode {
        INIT,
        CONTINUE
    }

    /**
     * Builds the item for one row according to itemClass and appends it to dataList, adding any
     * header or header-relative ad for a new section. index is the section number; for a row in an
     * existing section, the position is looked up again from sectionIndexMap.
     */
    private void addItem(String path, long durationTime, String time, int id,
                         String title, String bucket, boolean isExist,
                         int index, long duration, int h, int width, int height) {
        // For SelectImageItem, the header is attached to the first item of the section and nothing
        // goes to headerList.
        if (itemClass == SelectImageItem.class) {
            SelectImageItem item = new SelectImageItem<>(id, null);
            item.path = path;
            item.dateAdded = String.valueOf(durationTime);
            item.setDateModified(time);
            item.viewType = id;
            item.displayName = bucket;

            if (!isExist) {
                AlbumHeaderItem header = new AlbumHeaderItem(index, context);
                header.setCustomTitle(todayLabel);
                header.setTitle(time);

                item.setPosition(index);
                item.setHeader(header);
            } else {
                item.setPosition(sectionIndexMap.get(time));
            }
            ((ArrayList) dataList).add(item);
        } else if (itemClass == MediaItem.class) {
            MediaItem item = new MediaItem(id, null);
            item.path = path;
            item.dateModified = String.valueOf(durationTime);
            item.setTitle(time);
            item.selectedIndex = id;
            item.bucketName = bucket;
            item.mimeType = title;

            try {
                // The modified time round-trips through a string; a value that cannot be parsed is
                // logged and the item stays not new.
                if (dateLimit > 0) {
                    if (Long.parseLong(item.dateModified) > dateLimit) {
                        item.isNew = true;
                        ++overLimitCount;
                    }
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            // Only rows whose video metadata was read have a duration above -1, so image items
            // keep their default size fields.
            if (duration > -1) {
                item.duration = duration;
                item.index = h;
                item.width = width;
                item.height = height;
            }

            if (!isExist) {
                if (lineEnabled) {
                    // With CameraConfig.maxItems 5, the ad goes before the header item of sections 1,
                    // 6, 11 and so on. maxItems must not be zero, or the modulo throws.
                    if (lineMode == LineMode.ADD_WITH_LINE_FRONT_OF_HEADER &&
                            (index - 1) % CameraConfig.maxItems == 0) {
                        NativeAdItem adv = new NativeAdItem(id + 1, R.layout.layout_ad);
                        adv.setAdListener(adProvider);
                        adv.setSpanSize(index);
                        adv.setTag(time);
                        ((ArrayList) dataList).add(adv);
                    } else if (lineMode == LineMode.ADD_WITH_LINE_END_OF_SECTION) {
                        // With CameraConfig.maxItems 5, this matches sections 4, 9, 14 and so on. The
                        // ad is added before that section's first item, so it ends the previous
                        // section.
                        if (index > 1 && (index + 1) % CameraConfig.maxItems == 0) {
                            NativeAdItem adv = new NativeAdItem(id + 1, R.layout.layout_ad);
                            adv.setAdListener(adProvider);
                            adv.setSpanSize(index);
                            adv.setTag(time);
                            ((ArrayList) dataList).add(adv);
                        }
                    }
                }

                // Each new section gets a fresh header with the select-all button shown only when
                // selectable is set.
                AlbumHeaderItem header = new AlbumHeaderItem(index, context);
                header.setShowSelectAllButton(selectable);
                header.setCustomTitle(todayLabel);
                header.setTitle(time);
                header.setSelectAllListener(sectionStyle);

                // headerList must be set when itemClass is MediaItem, since each new section
                // adds its header here.
                headerList.add(header);

                // In BEHIND mode, the ad follows the header and carries it, so the section's first
                // item gets no header.
                if (lineEnabled && lineMode == LineMode.ADD_WITH_LINE_BEHIND_OF_HEADER &&
                        (index - 1) % CameraConfig.maxItems == 0) {
                    NativeAdItem adv = new NativeAdItem(id + 1, R.layout.layout_ad);
                    adv.setAdListener(adProvider);
                    adv.setSpanSize(index);
                    adv.setTag(time);

                    adv.setHeader(header);
                    ((ArrayList) dataList).add(adv);
                } else {
                    item.setHeader(header);
                }

                item.setPosition(index);
            } else {
                item.setPosition(sectionIndexMap.get(time));
            }
            ((ArrayList) dataList).add(item);
        } else if (itemClass == KeyValueInfo.class) {
            KeyValueInfo info = new KeyValueInfo();
            info.kind = id;
            info.key = path;
            info.value = String.valueOf(durationTime);
            ((ArrayList) dataList).add(info);
        }
    }

    /**
     * Called at the start of each pass; lineIndex starts at 1 so that ADD_WITH_LINE reaches adUnit
     * after adUnit - 1 full rows.
     */
    private void resetLineState() {
        if (!lineEnabled) return;

        lineIndex = 1;
        lineCounter = 0;
        adPending = false;
    }

    /**
     * A new section restarts the row count at 1; for example, items 3 and 6 of a section end rows
     * and each advances lineIndex.
     */
    private void updateLineState(boolean isNewSection) {
        if (!lineEnabled) return;

        if (isNewSection) {
            lineCounter = 1;
        } else {
            ++lineCounter;
            if (lineCounter % 3 == 0) {
                ++lineIndex;
            }
        }
    }

    /**
     * Queues an ad when the mode's trigger fires and writes it only when lineCounter is a multiple
     * of three, so a queued ad waits for the current row of three to finish. It then restarts the
     * row count and clears the queue; the ad is tagged with the current section number and time
     * key.
     */
    private int insertAd(int count, String time) {
        if (!lineEnabled) return count;

        if (!adPending) {
            // The sizes checked here count media items and ads in dataList; MediaItem headers go
            // to headerList, so they don't count. With adUnit 30, an ad is queued once dataList
            // holds 30, 60, 90 entries, and so on.
            if (lineMode == LineMode.ADD_WITH_UNIT && dataList.size() % adUnit == 0) {
                adPending = true;
            } else if (lineMode == LineMode.ADD_WITH_ARRAY_UNIT) {
                for (int pos : adPositions) {
                    if (pos == dataList.size()) {
                        adPending = true;
                        break;
                    }
                }
            } else if (lineMode == LineMode.ADD_WITH_LINE && lineIndex % adUnit == 0) {
                adPending = true;
                lineIndex = 1;
            }
        }

        if (adPending && lineCounter % 3 == 0) {
            NativeAdItem adv = new NativeAdItem(count + 1, R.layout.layout_ad);
            adv.setSpanSize(sectionCounter - 1);
            adv.setTag(time);
            ((ArrayList) dataList).add(adv);
            lineCounter = 0;
            adPending = false;
        }
        return count;
    }

    /**
     * Stops the running load: its rows are no longer added to dataList and its listeners are not
     * called. The loader can start a new load at once.
     */
    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
        // A disposed load never reaches onNext, so the flag must be cleared here for the next load
        // to start.
        loading = false;
    }

    /**
     * Drops the progress listener and context and closes the kept cursor; an INIT load started
     * afterwards has no context for its query and ends through onError.
     */
    public void release() {
        progressListener = null;
        context = null;

        if (cursor != null) cursor.close();
    }

    /**
     * onFirstItem is called on the io thread during an INIT pass, and onLoadComplete on the main
     * thread after every items pass, whether it succeeds or fails.
     */
    public interface OnProgressListener {
        void onFirstItem();

        void onLoadComplete();
    }

    /**
     * Called on the main thread once loadBuckets ends, whether it succeeds or fails.
     */
    public interface OnFinishListener {
        void onFinish();
    }
}
