// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt): init reports success at once; consent and metadata are kept.
package com.unity3d.mediation;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class LevelPlay {
    static Boolean consent;
    static final Map<String, String> metaData = new HashMap<>();

    private LevelPlay() {
    }

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        listener.onInitSuccess(new LevelPlayConfiguration());
    }
}
