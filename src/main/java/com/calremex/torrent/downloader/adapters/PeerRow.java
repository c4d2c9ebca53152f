/*
 * Holds one peer's address, client name and upload and download rates, all kept as strings.
 */
package com.calremex.torrent.downloader.adapters;

/**
 * Package-private, so only classes in the adapters package can build or compare rows.
 */
class PeerRow {
    String peerIp, peerClient, peerUp, peerDown;

    PeerRow(String ip, String client, String up, String down) {
        peerIp = ip;
        peerClient = client;
        peerUp = up;
        peerDown = down;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public String getPeerClient() {
        return peerClient;
    }

    public String getPeerUp() {
        return peerUp;
    }

    public String getPeerDown() {
        return peerDown;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof PeerRow) {
            PeerRow compareToObj = (PeerRow) obj;
            // Rows are equal only when all four strings match; a null field in this row throws a
            // NullPointerException instead of returning false.
            if (peerIp.equals(compareToObj.getPeerIp())
                    && peerClient.equals(compareToObj.getPeerClient())
                    && peerUp.equals(compareToObj.getPeerUp())
                    && peerDown.equals(compareToObj.getPeerDown())) {
                result = true;
            }
        }

        return result;
    }
}
