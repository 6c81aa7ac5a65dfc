// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt): a granted reward (never granted here).
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
}
