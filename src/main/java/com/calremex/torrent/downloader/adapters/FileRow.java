/*
 * Holds one torrent file's name, size and completed bytes plus its wanted flag, as parsed by
 * TorrentFilesAdapter.setFiles.
 */
package com.calremex.torrent.downloader.adapters;

import com.calremex.torrent.downloader.Formatters;

public class FileRow {

    String fileName;
    long size, bytesCompleted;
    public boolean wanted = true;

    public FileRow(String name, long size, long bytesDownloaded, boolean wanted) {
        fileName = name;
        this.size = size;
        this.wanted = wanted;
        this.bytesCompleted = bytesDownloaded;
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
        boolean result = false;

        // Equality uses the name, size and completed bytes but not wanted, so toggling a file's
        // selection leaves it equal to its old row.
        if (obj instanceof FileRow) {
            FileRow compareToObj = (FileRow) obj;
            if (fileName.equals(compareToObj.getFileName())
                    && size == compareToObj.getSize()
                    && bytesCompleted == compareToObj.getBytesCompleted()) {
                result = true;
            }
        }

        return result;
    }
}
