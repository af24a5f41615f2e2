// Stands in for the host's library com.privolor.rztilib, which can't be had.
package com.privolor.rztilib;

import android.graphics.Bitmap;

public interface IFaceCompare {
    boolean isValid();

    int getErrorCode();

    String errorCodeToString(int errCode);

    void reset();

    void release();

    byte[] getRecogFeature();

    int compareOnce(Bitmap head, Bitmap shot);

    int recogFace(Bitmap head);

    int registerFace(byte[] data, int wid, int hei);

    int registerFace(Bitmap head);

    int faceCompare(Bitmap image);

    Bitmap faceCompare(ISceneGather gather, int timeout);

    int featureCompare(Bitmap bmp, byte[] features, int count);

    int featureCompare(byte[] data, int wid, int hei, byte[] features, int count);

    Bitmap featureCompare(byte[] features, int count, ISceneGather gather, int timeout);

    Bitmap featureCompare(byte[] features, ISceneGather gather, int timeout);
}
