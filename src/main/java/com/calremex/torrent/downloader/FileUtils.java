package com.calremex.torrent.downloader;

import android.webkit.MimeTypeMap;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

	/**
	 * Copies src with all its content into dst, creating dst and its sub-folders as needed.
	 */
	public static void copyDirectory(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs()) {
				throw new IOException("Cannot create directory " + dst);
			}
			String[] children = src.list();
			if (children == null) throw new IOException("Cannot list " + src);
			for (String child : children) {
				copyDirectory(new File(src, child), new File(dst, child));
			}
		} else {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dst);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Deletes dir and everything under it. Returns false when something could not be deleted.
	 */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		return dir.delete();
	}

	/**
	 * True when file is dir itself or lies somewhere below it.
	 */
	public static boolean isInSubDirectory(File file, File dir) {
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
