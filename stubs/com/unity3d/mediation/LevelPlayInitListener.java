// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt): told the outcome of init.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitFailed(LevelPlayInitError error);

    void onInitSuccess(LevelPlayConfiguration configuration);
}
