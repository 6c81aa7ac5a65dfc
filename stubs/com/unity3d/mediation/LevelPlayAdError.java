// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt): why an ad failed.
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final String message;

    public LevelPlayAdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
