/*
 * Turns byte counts, speeds, percentages and remaining seconds into short display strings; sizes
 * and speeds share formatSize.
 */
package com.calremex.torrent.downloader;

import java.text.DecimalFormat;

public class Formatters {
	private static final String[] UNITS = {"B", "kB", "MB", "GB", "TB"};

	/**
	 * Byte count in the largest unit below 1024, e.g. 1572864 gives "1.5 MB".
	 */
	public static String formatSize(long bytes) {
		double value = bytes;
		int unit = 0;
		// Divides by 1024 until the value is below it, stopping at TB. 1536 gives "1.5 kB", 1023
		// stays "1023 B", and 2^50 bytes shows as "1024 TB". Math.abs lets negative values scale
		// too.
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(value) + " " + UNITS[unit];
	}

	public static String formatSizeBytes(double bytes) {
		return formatSize((long) bytes);
	}

	/**
	 * Bytes per second, e.g. "1.5 MB/s".
	 */
	public static String formatSpeed(double bytesPerSecond) {
		return formatSize((long) bytesPerSecond) + "/s";
	}

	public static String formatPercent(double percent) {
		return formatPercent(percent, 1);
	}

	public static String formatPercent(double percent, int decimals) {
		DecimalFormat f = new DecimalFormat("0");
		// The pattern has no fixed fraction digits, so 50.0 gives "50%" and 12.34 with one decimal
		// gives "12.3%".
		f.setMaximumFractionDigits(decimals);
		return f.format(percent) + "%";
	}

	/**
	 * Remaining seconds as the two largest units, e.g. "2ч 05м"; a negative value (unknown) gives "∞".
	 */
	public static String formatEta(int seconds) {
		if (seconds < 0) return "\u221e";
		// For example, 3725 gives d=0, h=1, m=2, s=5 and so "1ч 02м"; 90061 gives "1д 1ч".
		int d = seconds / 86400, h = seconds / 3600 % 24, m = seconds / 60 % 60, s = seconds % 60;
		if (d > 0) return d + "д " + h + "ч";
		if (h > 0) return h + "ч " + String.format("%02d", m) + "м";
		if (m > 0) return m + "м " + String.format("%02d", s) + "с";
		return s + "с";
	}
}
