// Stand-in for the LevelPlay ads SDK (an ad service, not rebuilt): carries nothing here.
package com.unity3d.mediation;

public class LevelPlayInitError {
}
