/*
 * Static helpers for captured pictures: they build save paths and timestamped names, clamp
 * oversized capture sizes, and render a bitmap through a GL filter engine off-screen with the
 * rotation and mirroring that the orientation and camera call for. They also rotate or mirror
 * bitmaps, compute the preview scale for a picture ratio, and turn a picture uri into a content
 * uri other apps can open. The class holds no state of its own; it reads shared values from
 * CameraConfig and EngineConstants. applyFilter initializes and destroys the engine it is given
 * within one call, so that engine cannot be used again after the call.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.elvaren.android.engine.base.EngineConstants;
import com.elvaren.android.engine.base.model.Rotation;
import com.elvaren.android.engine.buffer.PixelBuffer;
import com.elvaren.android.engine.config.EngineConfig;
import com.elvaren.android.engine.filter.GLFilter;
import com.elvaren.android.engine.view.FilterRenderer;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.ImageSaver;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ImageUtils {
	/**
	 * Lerp function.
	 * 
	 * @param percentage
	 *      Step out of 5 between downVal and upperVal
	 */
	public static float lerp(int percentage, float downVal, float upperVal) {
		// The integer step times the range, over five, in float: lerp(2, 0f, 10f) = 0 + 2*10/5 =
		// 4. Steps outside 0..5 go past the ends.
		return downVal + percentage * (upperVal - downVal) / 5;
	}

	/**
	 * The path CameraWorker saves the picture of this capture time under: saveDir + "/" +
	 * ImageSaver.generateFileName(time) + ".jpg".
	 */
	public static String getImageFilePath(long currentTime) {
		String fileName = ImageSaver.generateFileName(currentTime) + ".jpg";

		String path = CameraConfig.saveDir;
		if (fileName.equals("")) {
			path = Uri.parse(CameraConfig.saveDirPath).getPath();
		}

		return path + "/" + fileName;
	}

	public static boolean isFullRatio(Context context) {
		// The preference defaults to true, so full ratio is refused here only when false was
		// stored for it.
		boolean isSupportFullRatio = context.getSharedPreferences(CameraConfig.PREF_NAME, Context.MODE_PRIVATE).getBoolean("pref_support_full_ratio", true);
		if (!isSupportFullRatio) {
			return false;
		}

		CameraLayoutHelper util = CameraLayoutHelper.getInstance(context);
		float screenRatio = util.getAspectRatio(context);
		// Full ratio also needs a screen at least as long as 16:9 (about 1.778), as measured by
		// the layout helper.
		return screenRatio >= 16.0f / 9;
	}

	/**
	 * Same folder and name as getImageFilePath for the same time, with a _2 suffix, so a second
	 * picture of one capture sits beside the first.
	 */
	public static String getSecondaryImagePath(long currentTime) {
		String fileName = ImageSaver.generateFileName(currentTime) + "_2.jpg";

		String path = CameraConfig.saveDir;
		if (fileName.equals("")) {
			path = Uri.parse(CameraConfig.saveDirPath).getPath();
		}

		return path + "/" + fileName;
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatFileName(long currentTime) {
		SimpleDateFormat sdf;
		String date;
		String timestamp;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		// Gives IMG_ followed by the date and time down to milliseconds, in the default time zone.
		// A new SimpleDateFormat is made on each call, so no instance of that non-thread-safe
		// class is shared.
		sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
		date = sdf.format(c.getTime());
		timestamp = "IMG_" + date;
		return timestamp;
	}

	/**
	 * Shrinks the point in place when either side reaches EngineConstants.MAX_CAPTURE_SIZE. Both
	 * sides are scaled by one ratio, so the longer side becomes about 80% of that limit and the
	 * aspect ratio is kept. Smaller sizes are left as they are.
	 */
	public static void clampPictureSize(Point capturedImageSize) {
		int maxPictureSize = EngineConstants.MAX_CAPTURE_SIZE;

		// With a limit of 4000, targetSize is (int)3212.5 = 3212, and a 4608x3456 capture scales
		// by 3212/4608 to 3212x2409.
		int targetSize = (int)(maxPictureSize * 0.803125f);

		// 긴 쪽의 길이가 최대값 이상일 경우 리사이징을 해야 됨
		if (capturedImageSize.x >= maxPictureSize || capturedImageSize.y >= maxPictureSize) {

			float resizeRatio;

			// 정방향, 역방향 고려
			if (capturedImageSize.x > capturedImageSize.y) {
				// A square size takes the else branch, which gives the same ratio.
				resizeRatio = targetSize / (float)capturedImageSize.x;
			} else {
				resizeRatio = targetSize / (float)capturedImageSize.y;
			}

			// The compound assignment casts the product back to int, cutting off the fraction.
			capturedImageSize.x *= resizeRatio;
			capturedImageSize.y *= resizeRatio;

			Logger.debug("C.MAX_PIC_SIZE : " + EngineConstants.MAX_PIC_SIZE + " C.MAX_TEX_SIZE : " + EngineConstants.MAX_TEX_SIZE +
					" " + capturedImageSize.x + ", " + capturedImageSize.y + " ratio : " + resizeRatio);
		}
	}

	/**
	 * Renders the bitmap through the filter engine into an off-screen buffer of the output size,
	 * with rotation and flips chosen from the capture orientation and the camera. Returns null if
	 * the buffer is not ready. The engine is initialized first and destroyed at the end, and the
	 * source may be recycled, so the caller must not use either afterwards.
	 */
	public static Bitmap applyFilter(Bitmap bitmap, int rotationDegree, boolean backCamera, boolean isMirrored, GLFilter filterEngine) {

		Logger.trace("trace crash getBitmapWithFilterApplied1");
		if (filterEngine != null) {
			filterEngine.init();
		}

		FilterRenderer cameraView = new FilterRenderer(filterEngine);

		Rotation rotation = Rotation.NORMAL;
		// These defaults hold at 0 and 180: a horizontal flip, and a vertical flip that follows
		// the mirror setting.
		boolean flipHorizontal = true;
		boolean flipVertical = isMirrored;
		Bitmap processedResultBitmap = null;

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		Logger.debug("getBitmapWithFilterApplied orientate : " + rotationDegree);

		Logger.trace("trace crash getBitmapWithFilterApplied2 : " + rotationDegree);

		switch (rotationDegree) {
			case 90: {
				// Portrait angles (90 and 270) swap width and height to fit the rotated output.
				// The back camera inverts the mirror flag, and the front camera always flips
				// vertically.
				rotation = Rotation.ROTATION_270;
				flipHorizontal = false;
				flipVertical = backCamera ? !flipVertical : true;
				bitmapWidth = bitmap.getHeight();
				bitmapHeight = bitmap.getWidth();
				break;
			}
			case 180: {
				// At 180 the back camera uses NORMAL when mirrored and ROTATION_180 otherwise; the
				// front camera drops the vertical flip and uses NORMAL.
				if (backCamera) {
					rotation = flipVertical ? Rotation.NORMAL : Rotation.ROTATION_180;
				} else {
					flipVertical = false;
					rotation = Rotation.NORMAL;
				}
				break;
			}
			case 270: {
				rotation = Rotation.ROTATION_90;
				flipHorizontal = false;
				flipVertical = backCamera ? !flipVertical : true;
				bitmapWidth = bitmap.getHeight();
				bitmapHeight = bitmap.getWidth();
				break;
			}
			case 0: {
				// At 0 the choices are the reverse of 180: a mirrored back capture gets
				// ROTATION_180, an unmirrored one NORMAL, and the front camera gets ROTATION_180
				// with no vertical flip.
				if (backCamera) {
					rotation = flipVertical ? Rotation.ROTATION_180 : Rotation.NORMAL;
				} else {
					flipVertical = false;
					rotation = Rotation.ROTATION_180;
				}
				break;
			}
			default: {
				// Any other angle is drawn unrotated and unflipped.
				flipHorizontal = false;
				flipVertical = false;
				break;
			}
		}

		Logger.trace("trace crash getBitmapWithFilterApplied3 : " + rotationDegree);

		cameraView.setRotation(rotation, flipHorizontal, flipVertical);

		Logger.trace("trace crash getBitmapWithFilterApplied4");

		// The buffer takes the swapped size at 90 and 270, so a 4000x3000 input renders into a
		// 3000x4000 buffer.
		PixelBuffer renderer = new PixelBuffer(bitmapWidth, bitmapHeight);
		renderer.setRenderer(cameraView);

		Logger.trace("trace crash getBitmapWithFilterApplied5");

		cameraView.setImageBitmap(bitmap, false);

		Logger.trace("trace crash getBitmapWithFilterApplied6");

		// On KitKat or later, a mutable source is passed to getBitmap as the target to read into;
		// so is a source that is already recycled. Otherwise the source is recycled first and the
		// buffer makes a new bitmap, so the caller's bitmap can no longer be used.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && bitmap.isMutable()) || bitmap.isRecycled() ) {
			if (renderer.isReady()) {
				processedResultBitmap = renderer.getBitmap(bitmap);
			}
		} else {
			bitmap.recycle();
			if (renderer.isReady()) {
				processedResultBitmap = renderer.getBitmap();
			}
		}
		Logger.debug("getBitmapWithFilterApplied takenTimeBitmap");

		Logger.trace("trace crash getBitmapWithFilterApplied7");
		// Buffer, renderer and engine are all released here, whether or not a bitmap was read.
		renderer.destroy();
		cameraView.release();

		if (filterEngine != null) {
			filterEngine.destroy();
		}

		Logger.trace("trace crash getBitmapWithFilterApplied8");
		return processedResultBitmap;
	}

	/**
	 * Rotates the source by orientation degrees. In multiple-image mode, unless
	 * EngineConfig.DISABLE_FLIP is set, the rotated picture is also mirrored left to right.
	 */
	public static Bitmap rotateBitmap(Bitmap source, int orientation, boolean isMultipleImageMode) {
		// Rotate, then mirror unless the engine disables the flip
		if (isMultipleImageMode && !EngineConfig.DISABLE_FLIP) {
			Matrix originMatrix = new Matrix();
			originMatrix.postRotate(orientation);

			Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
					originMatrix, true);
			Matrix flipMatrix = new Matrix();
			// The mirror target takes the rotated size, which at 90 or 270 has width and height
			// swapped from the source.
			Bitmap returnBitmap = Bitmap.createBitmap(rotatedBitmap.getWidth(), rotatedBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);

			// Flip on Y axis
			Canvas canvas = new Canvas(returnBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// A scale of -1 on x, pivoted at the center, mirrors the picture horizontally and
			// keeps it inside the canvas.
			flipMatrix.setScale(-1, 1, returnBitmap.getWidth() / 2, returnBitmap.getHeight() / 2);

			canvas.drawBitmap(rotatedBitmap, flipMatrix, paint);

			// The rotated bitmap is freed once it is drawn, so only the mirrored result stays in
			// memory.
			if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
				rotatedBitmap.recycle();
			}

			return returnBitmap;

		} else {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			Bitmap scaleResultBitmap =
					Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

			return scaleResultBitmap;
		}
	}

	/**
	 * Screen height over the height the preview would take at full width for this ratio: 16:9 for
	 * full, 4:3, or 1:1 for any other. With screenSize 1080 by 2400 (x by y), full gives
	 * 1080*1.778 = 1920 and 2400/1920 = 1.25, while 4:3 gives (int)1439.99 = 1439 and 2400/1439 ≈
	 * 1.668.
	 */
	public static float getPreviewRatio(PictureRatio pictureRatio) {
		double ratio = 1;

		if (pictureRatio == PictureRatio.PIC_FULL) {
			ratio = 1.77777777777778;
		} else if (pictureRatio == PictureRatio.PIC_4X3) {
			ratio = 1.33333333333333;
		}

		return (float) CameraConfig.screenSize.y / (int)(CameraConfig.screenSize.x * ratio);
	}

	/**
	 * The scale the preview is drawn at for a ratio: the full ratio is stretched to fill the
	 * screen height (getPreviewRatio, never below 1), the other ratios are drawn unscaled.
	 */
	public static float getRatioScale(PictureRatio pictureRatio) {
		if (pictureRatio == PictureRatio.PIC_FULL) {
			return Math.max(1f, getPreviewRatio(pictureRatio));
		}
		return 1f;
	}
	/**
	 * Below API 24 the uri is returned as it is. From API 24 on, a picture on secondary storage is
	 * copied to the app cache and shared from there, and any other uri is rebuilt relative to
	 * external storage. Both results are content uris under the package's .provider authority. If
	 * the copy fails, the original uri is returned.
	 */
	public static Uri toShareableUri(Activity activity, Uri uri) {
		if (android.os.Build.VERSION.SDK_INT < 24) {
			return uri;
		}
		String sdCardPath = StorageUtil.getSecondaryStoragePath(activity);
		boolean isSdCardStored = uri.toString().contains(sdCardPath);

		Logger.debug("robin Nougat file share, is from Sd ? " + isSdCardStored);

		if (isSdCardStored) {
			// Only a .png ending keeps png; any other picture is copied under a .jpg name.
			String fileType = ".jpg";

			// Check uri is png or not
			if (uri.toString().endsWith(".png")) {
				fileType = ".png";
			}

			// copy the sd card file to the app cache directory
			if (!copyToCache(activity, uri, fileType)) {
				Logger.debug("robin fail to create file");
			} else {
				uri = FileProvider.getUriForFile(
						activity
						, activity.getPackageName() + ".provider"
						, new File (activity.getCacheDir(), "/sharedPicture" + fileType)
				);
			}
		} else {
			// convert the uri to a file provider uri
			String [] temp = uri.toString().split(Environment.getExternalStorageDirectory().toString());
			if (temp != null && temp.length > 0) {
				uri = FileProvider.getUriForFile(
						activity
						, activity.getPackageName() +".provider"
						, new File (Environment.getExternalStorageDirectory(), temp[temp.length - 1])
				);
			} else {
				Logger.debug("robin fail to make content uri");
			}
		}

		Logger.info("robin converted uri : " + uri);
		return uri;
	}

	@TargetApi(24)
	private static boolean copyToCache(Context context, Uri uri, String fileType) {
		String path = uri.getPath();
		String to = context.getCacheDir() + "/sharedPicture" + fileType;

		File file = new File(context.getCacheDir(), "sharedPicture" + fileType);
		if (file.exists()) {
			Logger.debug("robin delete old shared file");
			file.delete();
		}

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			//스트림 준비
			bis = new BufferedInputStream(new FileInputStream(path));
			// Append is false, so the target is truncated even if the earlier delete did not
			// succeed.
			bos = new BufferedOutputStream(new FileOutputStream(to, false));
			//버퍼
			byte[] buf = new byte[1024];
			int length;
			// read returns -1 only at the end of the stream. Each write copies only the bytes just
			// read, so a short last chunk carries no stale buffer bytes.
			while ((length = bis.read(buf)) != -1) {
				bos.write(buf, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bis != null) bis.close();
				if (bos != null) bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
