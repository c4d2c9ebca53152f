/*
 * Holds one file of a torrent: its name, its total size, the bytes completed so far and whether
 * the file is wanted. The size is formatted for display through Formatters.
 */
package com.calremex.torrent.downloader;

public class FileRow {
	String fileName;
	long size;

	long bytesCompleted;
	/**
	 * This field is public and can change, unlike the others. The constructor overwrites the true
	 * default with its own argument.
	 */
	public boolean wanted = true;

	public FileRow(String fileName, long size, long bytesCompleted, boolean wanted) {
		this.fileName = fileName;
		this.size = size;
		this.wanted = wanted;
		this.bytesCompleted = bytesCompleted;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public long getBytesCompleted() {
		return bytesCompleted;
	}

	public String getFormattedSize() {
		return Formatters.formatSize(size);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileRow) {
			FileRow compareToObj = (FileRow) obj;
			// Two rows are equal when their name, size and completed bytes match. The wanted flag
			// is not compared.
			return fileName.equals(compareToObj.getFileName()) && size == compareToObj.getSize()
					&& bytesCompleted == compareToObj.getBytesCompleted();
		} else {
			return false;
		}
	}
}
