package com.brisavel.sollara;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlbumUtils {
	/**
	 * The rotation the photo's EXIF data asks for, in degrees: 0, 90, 180 or 270.
	 */
	public static int getOrientation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Creates a new, uniquely named .mp4 file in a folder named after the app in the public
	 * movies folder.
	 */
	public static File createVideoFile(String appName) throws IOException {
		File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), appName);
		if (!album.isDirectory() && !album.mkdirs()) {
			throw new IOException("Could not create " + album);
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return File.createTempFile("VID_" + timeStamp + "_", ".mp4", album);
	}

	/**
	 * Asks the media scanner to add the file, so that the gallery and the media store list it.
	 */
	public static void galleryAddPic(Context context, File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(file));
		context.sendBroadcast(mediaScanIntent);
	}
}
