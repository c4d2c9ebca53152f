// Stands in for the cast SDK's ApplicationMetadata (the receiver application a cast device runs).
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String mApplicationId;

    public ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }
}
