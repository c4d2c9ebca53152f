/*
 * Small file helpers: directory copy and delete are handed to Apache Commons IO, plus an ancestry
 * test and a MIME lookup by extension that the media and image checks build on.
 */
package com.calremex.torrent.downloader;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class FileUtils {

	public static void copyDirectory(File src, File dst) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(src, dst);
	}

	public static void deleteDirectory(File dir) throws IOException {
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}

	/**
	 * True when file is dir itself or lies somewhere below it.
	 */
	public static boolean isInSubDirectory(File file, File dir) {
		// Walks up parent by parent to the root. File.equals compares paths as written, so a
		// relative path and an absolute path to the same folder don't match.
		for (File f = file; f != null; f = f.getParentFile()) {
			if (f.equals(dir)) return true;
		}
		return false;
	}

	/**
	 * MIME type from the file name's extension, or null when it is unknown.
	 */
	public static String getMimeType(String path) {
		int dot = path.lastIndexOf('.');
		// A dot inside a folder name is not an extension. In "a.b/c" the dot at 1 comes before the
		// slash at 3, so the result is null.
		if (dot < 0 || dot < path.lastIndexOf('/')) return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
	}

	/**
	 * Video, audio or image file.
	 */
	public static boolean isMedia(String path) {
		String type = getMimeType(path);
		return type != null && (type.startsWith("video/") || type.startsWith("audio/") || type.startsWith("image/"));
	}

	public static boolean isImage(String path) {
		String type = getMimeType(path);
		return type != null && type.startsWith("image/");
	}
}
