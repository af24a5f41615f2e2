package com.privolor.facerecog;

import android.graphics.Bitmap;

import com.privolor.rztilib.IFaceCompare;
import com.privolor.rztilib.ISceneGather;

/**
 * 人脸比较处理类
 * 一个实例对应着一个比较过程
 */
class FaceCompare implements IFaceCompare {
    /**
     * Each FaceCompare owns its own FaceRecog, so the features registered in one instance are not
     * seen by another.
     */
    private FaceRecog   mFaceRecog  = new FaceRecog();

    public FaceCompare() {

    }

    public boolean isValid() {
        return mFaceRecog.isValid();
    }

    public int getErrorCode() {
        return mFaceRecog.getErrorCode();
    }

    public String errorCodeToString(int errCode) {
        return mFaceRecog.errorCodeToString(errCode);
    }

    public void reset() {
        mFaceRecog.reset();
    }

    public void release() {
        mFaceRecog.release();
    }
    /**
     * 获得一次对比完成后人脸识别特征
     */
    public byte[] getRecogFeature() {
        return mFaceRecog.getRecogFeature();
    }

    /**
     * Registers head, then compares shot against it. Returns -1 if registration fails, -2 if the
     * comparison fails, 0 only when both return 0.
     */
    public int compareOnce(Bitmap head, Bitmap shot) {
        // 特征提取
        if(0 != mFaceRecog.recogRegister(head, false)) {
            return -1;
        }

        //比较
        if(0 != mFaceRecog.compare(shot)) {
            return -2;
        }
        return 0;
    }

    public int recogFace(Bitmap head) {
        return mFaceRecog.recogRegister(head, false);
    }

    /***
     * 注册一个人脸，重置之前的特征，重新注册
     * @param data BGR 格式的图像数据
     * @param wid  宽
     * @param hei  高
     */
    public int registerFace(byte[] data, int wid, int hei) {
        // Passes true for both flags, where the Bitmap overload passes only one true flag.
        return mFaceRecog.recogRegister(data, wid, hei, true, true);
    }

    /**
     * 注册一个人脸
     * @param head 带头像的位图
     */
    public int registerFace(Bitmap head) {
        return mFaceRecog.recogRegister(head, true);
    }

    /**
     * 与注册的人脸比对
     * @param image 带有人脸的位图
     */
    public int faceCompare(Bitmap image) {
        return mFaceRecog.compare(image);
    }

    /**
     * 实时人脸比对
     * @param gather 视频采集设备对象
     * @param timeout 设定的超时时间
     */
    public Bitmap faceCompare(ISceneGather gather, int timeout) {
        return mFaceRecog.faceCompare(gather, timeout);
    }

    /**
     * 与特征集合比较人脸
     * @param bmp 带有人脸的位图
     * @param features 人脸特征集合
     * @param count 特征集合的数量
     */
    public int featureCompare(Bitmap bmp, byte[] features, int count) {
        return mFaceRecog.compareFeature(bmp, features, count);
    }
    /**
     * 与特征集合比较人脸
     * @param data 人脸的图像数据
     * @param wid 图像宽
     * @param hei 图像高
     * @param features 人脸特征集合
     * @param count 特征集合的数量
     */
    public int featureCompare(byte[] data, int wid, int hei, byte[] features, int count) {

        return mFaceRecog.compareFeature(data, wid, hei, features, count);
    }

    /**
     * 实现实时人脸识别
     * @param features 人脸特征集合
     * @param count    人脸特征集合的数量
     * @param gather   视频采集接口
     * @param timeout  设定超时时间
     */
    public Bitmap featureCompare(byte[] features, int count, ISceneGather gather, int timeout) {
        return mFaceRecog.featureCompare(features, count, gather, timeout);
    }

    /**
     * 实现实时人脸识别
     * @param features 人脸特征集合
     * @param gather   视频采集接口
     * @param timeout  设定超时时间
     */
    public Bitmap featureCompare(byte[] features, ISceneGather gather, int timeout) {
        return mFaceRecog.featureCompare(features, gather, timeout);
    }
}
