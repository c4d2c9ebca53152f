// Stands in for the Transmission RPC client library (not served): the engine's session settings.
package ca.benow.transmission.model;

import org.json.JSONObject;

public class TransmissionSession {

    public enum SessionField {
        downloadDir("download-dir"), peerPort("peer-port"), speedLimitDown("speed-limit-down"),
        speedLimitDownEnabled("speed-limit-down-enabled"), speedLimitUp("speed-limit-up"),
        speedLimitUpEnabled("speed-limit-up-enabled"), rpcVersion("rpc-version"), version("version");

        /** The key on the wire. */
        public final String key;

        SessionField(String key) {
            this.key = key;
        }
    }

    private final JSONObject json;

    public TransmissionSession(JSONObject json) {
        this.json = json;
    }

    /** The value as session-get returned it (String, Integer, Boolean ...), null if absent. */
    public Object get(SessionField f) {
        Object o = json.opt(f.key);
        return o == JSONObject.NULL ? null : o;
    }
}
