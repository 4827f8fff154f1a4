/*
 * Decodes frames from a video at fixed time steps with MediaMetadataRetriever and streams them as
 * a looping GIF89a into a hidden .part file, which is renamed onto the output path only after the
 * whole GIF is written. encode opens the video, works out the step count and hands the open stream
 * to writeFrames. writeFrames creates one GifWriter sized from the first decoded frame and holds
 * each frame back one step, so gaps in the video can lengthen its delay. For each frame,
 * GifWriter.addFrame builds a palette with Quantizer.palette, maps pixels to it with Quantizer.map
 * and compresses the indices with a fresh LzwEncoder. Progress is posted to the main thread to
 * whichever listener is set at report time.
 */
package com.elvaren.base.util.gif;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvaren.base.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Turns a stretch of a video into an animated GIF (GIF89a, looping): frames are taken from the
 * video every frame-delay milliseconds, shrunk by the encoder's sample size, reduced to 256
 * colours each (median cut) and LZW-compressed. Progress goes to the listener on the main thread
 * as (frames done, frames in all), and (9999, frames in all) once the file is complete.
 */
public class GifEncoder {

    /** Hears the encoder's progress, on the main thread. */
    public interface OnProgressListener {
        /**
         * done runs from 1 to total as time steps are tried, then arrives once more as DONE after
         * the rename; total is the clamped step count, not the number of images written.
         */
        void onProgress(int done, int total);
    }

    /** The progress value reported once the GIF is written. */
    public static final int DONE = 9999;
    /** At most this many frames go into one GIF. */
    private static final int MAX_FRAMES = 1000;

    private final int sampleSize;
    /**
     * Every progress callback is posted through this main-looper handler, so encode may run on any
     * thread while callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once per report call: setting or clearing it mid-encode affects only later reports, and
     * callbacks already posted still reach the previous listener.
     */
    private OnProgressListener listener;

    /** sampleSize: each frame side is divided by it (at least 1). */
    public GifEncoder(int sampleSize) {
        // A zero or negative value becomes 1, so the frame size divisions in writeFrames never
        // divide by zero.
        this.sampleSize = Math.max(1, sampleSize);
    }

    public void setListener(OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the part of video from startMs to endMs (the whole video when endMs is not after
     * startMs) as a GIF to outputPath, one frame per frameDelayMs. The file is built in workDir
     * (outputPath's folder when null) and moved into place when complete. Returns false when the
     * video yields no frame or the file cannot be written. Runs on the calling thread.
     */
    public boolean encode(Context context, Uri video, long startMs, long endMs, long frameDelayMs, String outputPath, String workDir) {
        // These checks return before a retriever is created, so there is nothing to release yet.
        if (context == null || video == null || outputPath == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays non-null until the rename succeeds, so the finally block deletes the temp file on
        // every failure path.
        File part = null;
        try {
            if (!open(retriever, context, video)) {
                return false;
            }
            long end = endMs;
            // An end not after start means "to the end of the video": startMs 0, endMs 0 and a
            // 4000 ms duration give end 4000; an unreadable duration gives 0, so end equals
            // startMs.
            if (end <= startMs) {
                end = startMs + durationOf(retriever);
            }
            // Delays below 20 ms are raised to 20 ms.
            long delay = Math.max(20L, frameDelayMs);
            // Both ends are included: 0 to 4000 ms at 100 ms gives 4000 / 100 + 1 = 41 steps; the
            // count is clamped to between 1 and MAX_FRAMES, so a zero span still tries one frame.
            int total = (int) Math.min(MAX_FRAMES, Math.max(1L, (end - startMs) / delay + 1));

            File output = new File(outputPath);
            // getAbsoluteFile lets a bare file name resolve against the working directory instead
            // of giving a null parent.
            File folder = workDir != null ? new File(workDir) : output.getAbsoluteFile().getParentFile();
            if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
                Logger.e("GifEncoder no folder for " + outputPath);
                return false;
            }
            // For out.gif the temp file is .out.gif.part, so outputPath never holds a partial GIF.
            part = new File(folder, "." + output.getName() + ".part");
            int frames;
            // try-with-resources closes the stream, flushing the buffer, before the frame count is
            // checked and the file is renamed.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
                frames = writeFrames(retriever, out, startMs, delay, total);
            }
            // A file holding only the header is discarded, since part is still set.
            if (frames == 0) {
                Logger.e("GifEncoder no frame in " + video);
                return false;
            }
            if (!part.renameTo(output)) {
                Logger.e("GifEncoder could not move the GIF to " + outputPath);
                return false;
            }
            // Cleared so the finally block no longer deletes anything once the GIF is in place.
            part = null;
            // Reported only after the rename, so a listener that opens outputPath on DONE finds
            // the complete file.
            report(DONE, total);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.e("GifEncoder failed : " + e);
            return false;
        } finally {
            if (part != null) {
                part.delete();
            }
            try {
                // Runs on every path, including the early returns; a failure here is only logged,
                // so it cannot change the result.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Logger.e("GifEncoder release : " + e.getMessage());
            }
        }
    }

    /**
     * Writes the GIF: one image per time step; a step the video yields no frame for lengthens
     * the frame before it. When no step yields a frame, the video's representative frame is the
     * one image. Returns the number of images written.
     */
    private int writeFrames(MediaMetadataRetriever retriever, OutputStream out, long startMs, long delay, int total) throws IOException {
        // Created on the first decoded frame because the GIF's size comes from that frame; fit
        // scales every later frame to it.
        GifWriter writer = null;
        // The last fitted frame waits here, because its delay is known only once a later frame
        // arrives or the steps run out.
        Bitmap pending = null;
        long pendingDelay = 0;
        int written = 0;
        for (int i = 0; i < total; i++) {
            // Step i lies at startMs + i * delay milliseconds, converted to microseconds for the
            // retriever.
            Bitmap frame = frameAt(retriever, (startMs + i * delay) * 1000L);
            if (frame != null) {
                if (writer == null) {
                    writer = new GifWriter(out, Math.max(1, frame.getWidth() / sampleSize), Math.max(1, frame.getHeight() / sampleSize));
                }
                if (pending != null) {
                    writer.addFrame(pending, pendingDelay);
                    // Recycled right after writing, so at most the pending and the new frame are
                    // held at once.
                    pending.recycle();
                    written++;
                }
                pending = writer.fit(frame);
                // fit returns the same bitmap when the sizes already match; recycling it then
                // would destroy pending.
                if (pending != frame) {
                    frame.recycle();
                }
                pendingDelay = delay;
            } else if (pending != null) {
                pendingDelay += delay;
            }
            // Reported for every step tried, whether or not it gave a frame.
            report(i + 1, total);
        }
        // No step gave a frame: the no-argument getFrameAtTime supplies one frame for a one-image
        // GIF, or the method returns 0.
        if (pending == null) {
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return 0;
            }
            writer = new GifWriter(out, Math.max(1, frame.getWidth() / sampleSize), Math.max(1, frame.getHeight() / sampleSize));
            pending = writer.fit(frame);
            if (pending != frame) {
                frame.recycle();
            }
            pendingDelay = delay;
        }
        // From here writer and pending are both non-null; the held frame goes out with its
        // accumulated delay.
        writer.addFrame(pending, pendingDelay);
        pending.recycle();
        written++;
        // Only the trailer is written here; encode's try-with-resources closes the file.
        writer.finish();
        return written;
    }

    private static Bitmap frameAt(MediaMetadataRetriever retriever, long timeUs) {
        // Tries the frame at the exact time first; if that gives null, the nearest sync frame is
        // used instead.
        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame == null) {
            frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
        return frame;
    }

    /** Opens the video through its uri, or through its file path when the uri cannot be read. */
    private static boolean open(MediaMetadataRetriever retriever, Context context, Uri video) {
        try {
            // Tried through the Context first; a RuntimeException from it sends the open through
            // the file path, if one can be found.
            retriever.setDataSource(context, video);
            return true;
        } catch (RuntimeException e) {
            String path = pathOf(context, video);
            if (path == null) {
                Logger.e("GifEncoder cannot open " + video + " : " + e.getMessage());
                return false;
            }
            try {
                retriever.setDataSource(path);
                return true;
            } catch (RuntimeException e2) {
                Logger.e("GifEncoder cannot open " + path + " : " + e2.getMessage());
                return false;
            }
        }
    }

    private static String pathOf(Context context, Uri uri) {
        // A file uri carries its path directly; any other uri is looked up through the MediaStore
        // DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A null or empty cursor, or a failed query, ends in null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.e("GifEncoder no path for " + uri + " : " + e.getMessage());
        }
        return null;
    }

    private static long durationOf(MediaMetadataRetriever retriever) {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // The duration metadata is a millisecond count in text; missing or non-numeric values
            // count as 0.
            return duration != null ? Long.parseLong(duration.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private void report(int done, int total) {
        final OnProgressListener target = listener;
        if (target != null) {
            mainHandler.post(() -> target.onProgress(done, total));
        }
    }

    /** A GIF89a stream: header, loop block, then one 256-colour image per frame. */
    private static final class GifWriter {
        private final OutputStream out;
        private final int width;
        private final int height;
        /**
         * pixels and indices are reused for every frame, sized once to the clamped width times
         * height.
         */
        private final int[] pixels;
        private final byte[] indices;

        GifWriter(OutputStream out, int width, int height) throws IOException {
            this.out = out;
            // GIF stores each dimension as a 16-bit little-endian field, so larger sizes are
            // capped at 0xFFFF.
            this.width = Math.min(width, 0xFFFF);
            this.height = Math.min(height, 0xFFFF);
            this.pixels = new int[this.width * this.height];
            this.indices = new byte[this.width * this.height];
            // The signature is followed by the logical screen descriptor: width, height, a flags
            // byte, background index and aspect byte.
            writeAscii("GIF89a");
            writeShort(this.width);
            writeShort(this.height);
            out.write(0x00);             // no global colour table
            out.write(0);                // background colour index
            out.write(0);                // square pixels
            // The NETSCAPE2.0 application block with loop count 0 is written before any image so
            // viewers repeat the animation.
            out.write(0x21);             // application extension: loop forever
            out.write(0xFF);
            out.write(11);
            writeAscii("NETSCAPE2.0");
            out.write(3);
            out.write(1);
            writeShort(0);
            out.write(0);
        }

        /** The frame at the GIF's size (the frame itself when it already has it). */
        Bitmap fit(Bitmap frame) {
            if (frame.getWidth() == width && frame.getHeight() == height) {
                return frame;
            }
            // Filtered scaling stretches each frame to the GIF's size, so a frame with a different
            // aspect ratio is stretched, not cropped.
            return Bitmap.createScaledBitmap(frame, width, height, true);
        }

        void addFrame(Bitmap frame, long delayMs) throws IOException {
            // Reads width * height ARGB pixels into the shared buffer, so the bitmap must already
            // be fitted to the GIF's size.
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            // Each frame gets its own palette, since every image carries a local colour table; key
            // ignores alpha.
            int[] palette = Quantizer.palette(pixels);
            Quantizer.map(pixels, palette, indices);

            out.write(0x21);             // graphic control: keep the frame, delay in 1/100 s
            out.write(0xF9);
            out.write(4);
            // Packed byte 0x04: disposal method 1 (leave the frame in place), no transparency, no
            // user input.
            out.write(0x04);
            // Milliseconds to hundredths, rounded: 100 ms gives (100 + 5) / 10 = 10; kept between
            // 2 and 0xFFFF.
            writeShort((int) Math.min(0xFFFF, Math.max(2, (delayMs + 5) / 10)));
            out.write(0);
            out.write(0);

            out.write(0x2C);             // image descriptor with a 256-entry local colour table
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // 0x87 sets the local colour table flag with size field 7, meaning 2^(7+1) = 256
            // entries, and no interlace.
            out.write(0x87);
            for (int i = 0; i < 256; i++) {
                // Entries past a shorter palette are filled with black, since the table size is
                // fixed at 256.
                int color = i < palette.length ? palette[i] : 0;
                out.write((color >> 16) & 0xFF);
                out.write((color >> 8) & 0xFF);
                out.write(color & 0xFF);
            }
            // A new encoder per frame, so the code table, bit buffer and sub-block start empty for
            // each image.
            new LzwEncoder(out).encode(indices);
        }

        void finish() throws IOException {
            // 0x3B is the GIF trailer; flush pushes the buffered bytes on, but closing is left to
            // encode.
            out.write(0x3B);
            out.flush();
        }

        private void writeShort(int value) throws IOException {
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }

        private void writeAscii(String text) throws IOException {
            for (int i = 0; i < text.length(); i++) {
                out.write(text.charAt(i));
            }
        }
    }

    /** Median-cut colour reduction over a 15-bit (5 bits a channel) histogram. */
    static final class Quantizer {

        private Quantizer() {
        }

        /** Up to 256 RGB colours that stand for the pixels. */
        static int[] palette(int[] pixels) {
            // One counter per 15-bit colour key, 32768 in all.
            int[] histogram = new int[1 << 15];
            for (int pixel : pixels) {
                histogram[key(pixel)]++;
            }
            int colors = 0;
            for (int count : histogram) {
                if (count > 0) {
                    colors++;
                }
            }
            // keys lists the distinct colour keys in ascending order; the boxes below are ranges
            // of this array.
            int[] keys = new int[colors];
            for (int k = 0, n = 0; k < histogram.length; k++) {
                if (histogram[k] > 0) {
                    keys[n++] = k;
                }
            }
            // Each box is a half-open range {from, to} of keys; a split reorders keys only inside
            // its own box, so boxes stay contiguous and disjoint.
            int[][] boxes = new int[256][];  // {from, to} ranges of keys
            int boxCount = 1;
            // With no pixels, colors is 0 and this one box is empty.
            boxes[0] = new int[]{0, colors};
            while (boxCount < 256) {
                int best = -1;
                long bestScore = 0;
                int bestChannel = 0;
                for (int b = 0; b < boxCount; b++) {
                    int from = boxes[b][0];
                    int to = boxes[b][1];
                    // A box with fewer than two keys cannot be split.
                    if (to - from < 2) {
                        continue;
                    }
                    int[] range = range(keys, from, to);
                    // The widest channel is chosen, with ties going to red, then green, then blue.
                    int channel = range[0] >= range[1] && range[0] >= range[2] ? 0 : range[1] >= range[2] ? 1 : 2;
                    long weight = 0;
                    for (int i = from; i < to; i++) {
                        weight += histogram[keys[i]];
                    }
                    // Span times pixel count decides which box to split: span 20 with 1000 pixels
                    // (20000) beats span 31 with 500 pixels (15500).
                    long score = range[channel] * weight;
                    if (score > bestScore) {
                        bestScore = score;
                        best = b;
                        bestChannel = channel;
                    }
                }
                // No box can be split, so fewer than 256 distinct colours give fewer than 256
                // palette entries.
                if (best < 0) {
                    break;
                }
                int from = boxes[best][0];
                int to = boxes[best][1];
                sortByChannel(keys, from, to, bestChannel);
                long half = 0;
                for (int i = from; i < to; i++) {
                    half += histogram[keys[i]];
                }
                half /= 2;
                // split stays between from + 1 and to - 1, so both halves keep at least one key;
                // it moves right until about half the pixels are on the left.
                int split = from + 1;
                long seen = histogram[keys[from]];
                // Counts 5, 1, 1, 3 give half = 5; the first key already has 5, so split stays at
                // from + 1.
                while (split < to - 1 && seen < half) {
                    seen += histogram[keys[split]];
                    split++;
                }
                boxes[best] = new int[]{from, split};
                boxes[boxCount++] = new int[]{split, to};
            }
            // At least one entry; with no pixels the only box has zero weight, so that entry stays
            // 0 (black).
            int[] palette = new int[Math.max(1, boxCount)];
            for (int b = 0; b < boxCount; b++) {
                long r = 0, g = 0, bl = 0, weight = 0;
                for (int i = boxes[b][0]; i < boxes[b][1]; i++) {
                    int k = keys[i];
                    int count = histogram[k];
                    // Each 5-bit channel is stretched to 0..255 (31 gives 255, 16 gives 131) and
                    // weighted by its pixel count for the box's average.
                    r += (long) (((k >> 10) & 31) * 255 / 31) * count;
                    g += (long) (((k >> 5) & 31) * 255 / 31) * count;
                    bl += (long) ((k & 31) * 255 / 31) * count;
                    weight += count;
                }
                if (weight > 0) {
                    palette[b] = (int) (r / weight) << 16 | (int) (g / weight) << 8 | (int) (bl / weight);
                }
            }
            return palette;
        }

        /** The palette index nearest to each pixel. */
        static void map(int[] pixels, int[] palette, byte[] indices) {
            // Maps each 15-bit key to its palette index (-1 until computed), so nearest runs once
            // per distinct colour rather than once per pixel.
            int[] cache = new int[1 << 15];
            Arrays.fill(cache, -1);
            for (int i = 0; i < pixels.length; i++) {
                int k = key(pixels[i]);
                int index = cache[k];
                if (index < 0) {
                    // Matched by the pixel's key, expanded to 0..255 just as the palette averages
                    // were, so the pixel's low bits play no part.
                    index = nearest(palette, ((k >> 10) & 31) * 255 / 31, ((k >> 5) & 31) * 255 / 31, (k & 31) * 255 / 31);
                    cache[k] = index;
                }
                // Indices above 127 turn negative as bytes; LzwEncoder masks them back with 0xFF.
                indices[i] = (byte) index;
            }
        }

        private static int nearest(int[] palette, int r, int g, int b) {
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < palette.length; i++) {
                int dr = ((palette[i] >> 16) & 0xFF) - r;
                int dg = ((palette[i] >> 8) & 0xFF) - g;
                int db = (palette[i] & 0xFF) - b;
                // Squared channel differences weighted 3, 4 and 2 for red, green and blue; the
                // strict less-than keeps the first of equally close entries.
                int distance = dr * dr * 3 + dg * dg * 4 + db * db * 2;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            return best;
        }

        private static int key(int argb) {
            // Keeps the top 5 bits of each 8-bit channel: 0xFFFF8000 gives red 31, green 16, blue
            // 0, key 31 << 10 | 16 << 5 = 32256.
            return ((argb >> 19) & 31) << 10 | ((argb >> 11) & 31) << 5 | ((argb >> 3) & 31);
        }

        private static int[] range(int[] keys, int from, int to) {
            // Spans are in 5-bit units, 0 to 31.
            int[] min = {31, 31, 31};
            int[] max = {0, 0, 0};
            for (int i = from; i < to; i++) {
                for (int c = 0; c < 3; c++) {
                    int v = channel(keys[i], c);
                    min[c] = Math.min(min[c], v);
                    max[c] = Math.max(max[c], v);
                }
            }
            return new int[]{max[0] - min[0], max[1] - min[1], max[2] - min[2]};
        }

        private static int channel(int key, int channel) {
            // Channel 0 is red (key bits 10-14), 1 green (5-9), 2 blue (0-4).
            return (key >> (10 - 5 * channel)) & 31;
        }

        private static void sortByChannel(int[] keys, int from, int to, int channel) {
            // Counting sort on the 5-bit channel value keeps this linear.
            int[] counts = new int[33];
            for (int i = from; i < to; i++) {
                // Counts are shifted up by one so the running sums give each value's first slot;
                // keys with equal values keep their order.
                counts[channel(keys[i], channel) + 1]++;
            }
            for (int v = 1; v < 33; v++) {
                counts[v] += counts[v - 1];
            }
            int[] sorted = new int[to - from];
            for (int i = from; i < to; i++) {
                sorted[counts[channel(keys[i], channel)]++] = keys[i];
            }
            System.arraycopy(sorted, 0, keys, from, sorted.length);
        }
    }

    /** GIF's variable-length LZW over 8-bit indices, written in sub-blocks of up to 255 bytes. */
    static final class LzwEncoder {
        /**
         * With 8-bit indices the clear code is 256, the end code 257, the first free code 258, and
         * codes start 9 bits wide.
         */
        private static final int MIN_CODE_SIZE = 8;
        /**
         * GIF caps codes at 12 bits, so at most 4096 codes.
         */
        private static final int MAX_BITS = 12;
        private static final int MAX_CODES = 1 << MAX_BITS;
        /**
         * Twice MAX_CODES, so the open-addressed table is at most half full and a free slot is
         * always found.
         */
        private static final int TABLE_SIZE = 8192;

        private final OutputStream out;
        /**
         * Keys are prefix << 8 | next, -1 for an empty slot; tableCodes holds the code in the
         * matching slot.
         */
        private final int[] tableKeys = new int[TABLE_SIZE];
        private final int[] tableCodes = new int[TABLE_SIZE];
        /**
         * Packed bytes collect here until a 255-byte sub-block is full.
         */
        private final byte[] block = new byte[255];
        private int blockLength;
        /**
         * Codes are packed least significant bit first, as GIF requires; bitCount is the number of
         * bits waiting in bitBuffer.
         */
        private int bitBuffer;
        private int bitCount;
        private int codeSize;
        private int nextCode;

        LzwEncoder(OutputStream out) {
            this.out = out;
        }

        void encode(byte[] indices) throws IOException {
            int clear = 1 << MIN_CODE_SIZE;
            int end = clear + 1;
            // The minimum code size byte comes before the data sub-blocks.
            out.write(MIN_CODE_SIZE);
            reset(clear);
            // A leading clear code tells the decoder to start at 9 bits with an empty table.
            writeCode(clear);
            // An empty index array still emits code 0 before the end code.
            int prefix = indices.length > 0 ? indices[0] & 0xFF : 0;
            for (int i = 1; i < indices.length; i++) {
                int next = indices[i] & 0xFF;
                // Fits in an int: prefix is below 4096, shifted by 8 bits.
                int key = prefix << 8 | next;
                int slot = find(key);
                // A known string is extended with no output; the slot's code becomes the new
                // prefix.
                if (tableKeys[slot] == key) {
                    prefix = tableCodes[slot];
                    continue;
                }
                writeCode(prefix);
                // With 4096 codes in use, a clear code is written, the table restarts at 9 bits,
                // and the current pair is not added.
                if (nextCode < MAX_CODES) {
                    // The code size grows once the next code no longer fits, as the decoder
                    // (one entry behind) expects.
                    if (nextCode == 1 << codeSize && codeSize < MAX_BITS) {
                        codeSize++;
                    }
                    tableKeys[slot] = key;
                    tableCodes[slot] = nextCode++;
                } else {
                    writeCode(clear);
                    reset(clear);
                }
                // The index that did not extend the string starts the next one.
                prefix = next;
            }
            writeCode(prefix);
            // The decoder adds its last entry on reading that code and may widen before the end code.
            if (nextCode < MAX_CODES && nextCode == 1 << codeSize && codeSize < MAX_BITS) {
                codeSize++;
            }
            writeCode(end);
            // Leftover bits under a full byte are padded with zeros into one last byte.
            if (bitCount > 0) {
                putByte(bitBuffer & 0xFF);
            }
            flushBlock();
            // A zero-length sub-block ends the image data.
            out.write(0);
        }

        private void reset(int clear) {
            // Setting every key to -1 empties the table; tableCodes need no reset because they are
            // read only where a key matches.
            Arrays.fill(tableKeys, -1);
            codeSize = MIN_CODE_SIZE + 1;
            nextCode = clear + 2;
        }

        private int find(int key) {
            // Multiplies the key and keeps the product's high bits as a 13-bit slot; collisions
            // probe forward one slot at a time, wrapping at the end.
            int slot = (key * 0x9E3779B1 >>> 19) & (TABLE_SIZE - 1);
            while (tableKeys[slot] != -1 && tableKeys[slot] != key) {
                slot = (slot + 1) & (TABLE_SIZE - 1);
            }
            return slot;
        }

        private void writeCode(int code) throws IOException {
            // The code goes above the waiting bits; with at most 7 waiting and codes of at most 12
            // bits, the buffer holds at most 19 bits.
            bitBuffer |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                putByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        private void putByte(int value) throws IOException {
            block[blockLength++] = (byte) value;
            // A full sub-block is written out at once, behind its length byte.
            if (blockLength == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }
    }
}
