// Stands in for the cast companion library's BaseCastConsumerImpl: device callbacks that do nothing unless overridden.
package com.google.sample.castcompanionlibrary.cast.callbacks;

public class BaseCastConsumerImpl {
    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }
}
