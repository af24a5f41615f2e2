// Stands in for the host's library com.privolor.rztilib, which can't be had.
package com.privolor.rztilib;

import android.graphics.Bitmap;

/**
 * The host's camera.
 */
public interface ISceneGather {
    boolean isCancel();

    Bitmap gatherImage();
}
