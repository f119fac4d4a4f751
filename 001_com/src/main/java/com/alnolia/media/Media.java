/*
 * Wraps a native media library, loaded when the class initializes, for thumbnail creation,
 * duration lookup and media checks on Android URIs. Each public URI method turns the URI into a
 * string with decodePath and passes it to the matching native method. init picks a version code
 * from the SDK level, passes it with the app's lib directory to the native loader, and stores the
 * outcome in hardDecoderLoaded.
 */
package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class Media {
	static {
		System.loadLibrary("mediaplayer_jni");
	}

	public static final int ANDROID_VER_GINGERBREAD = 0;
	public static final int ANDROID_VER_KIKAT = 1;
	public static final int ANDROID_VER_LOLLIPOP = 2;

	public static boolean makeThumbnail(Uri uri, File file, int width, int height, int num) {
		// If the output location is unusable, the native call is skipped and the result only
		// reports whether a regular file already exists there.
		if (!file.getParentFile().isDirectory()
				|| (file.exists() && !file.isFile())) {
			return file.isFile();
		}
		String url = decodePath(uri);
		String filePath = file.getPath();
		Media.makeThumbnail(url, filePath, width, height, num);
		// The native call returns nothing, so success means the output file exists afterwards.
		return file.isFile();
	}

	public static int getDuration(Uri uri) {
		String url = decodePath(uri);
		return getDuration(url);
	}

	public static boolean isMediaFile(Uri uri) {
		String url = decodePath(uri);
		return isMediaFile(url);
	}

	// Local files are passed to the native side as plain paths, everything else as the full URI string.
	private static String decodePath(Uri uri) {
		String url = uri.toString();
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("file")) {
			url = uri.getPath();
		}
		return url;
	}
	
	private native static void makeThumbnail(String path, String jniAndroidPath, int width, int height, int num);

	private native static int getDuration(String path);

	private native static boolean isMediaFile(String path);

	private native static boolean loadingHW(int version, String path);

	/** The result of the last init. */
	static boolean hardDecoderLoaded = false;

	public static boolean init(Context context) {
		boolean loadResult;
		loadResult = false;
		// SDK below 14 maps to code 0, SDK 14 through 19 to 1, and anything later to 2; SDK 19,
		// for example, gives 1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			loadResult = Media.loadingHW(Media.ANDROID_VER_GINGERBREAD,
					(context.getFilesDir().getParentFile()
							.getAbsolutePath() + "/lib"));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			loadResult = Media.loadingHW(Media.ANDROID_VER_KIKAT,
					(context.getFilesDir().getParentFile()
							.getAbsolutePath() + "/lib"));
		} else {
			loadResult = Media.loadingHW(Media.ANDROID_VER_LOLLIPOP,
					(context.getFilesDir().getParentFile()
							.getAbsolutePath() + "/lib"));
		}
		hardDecoderLoaded = loadResult;
		return loadResult;
	}
}
