/*
 * Empty marker type; its class alone signals that the media server started.
 */
package com.calremex.torrent.downloader.event;

public class MediaServerStartedEvent {
}
