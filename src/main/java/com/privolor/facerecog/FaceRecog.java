/*
 * Wraps a native face engine from FaceTools to register a face from an image, keep its feature
 * bytes, and match later images against that feature or against a caller-supplied feature library.
 * Bitmaps are turned into 3-byte-per-pixel arrays by bitmap2RGB before they reach the engine. Each
 * operation stores its outcome in mErrorCode, which getErrorCode and errorCodeToString expose, and
 * a successful match also sets similar. recogRegister must succeed before compare can match, since
 * compare needs the feature it stores. faceCompare and featureCompare poll an ISceneGather for
 * snapshots until a match, cancel, missing snapshot, interrupt or timeout.
 */
package com.privolor.facerecog;

import android.graphics.Bitmap;
import android.jni.KRRFace;
import android.util.Log;

import com.privolor.rztilib.ISceneGather;
import com.privolor.rztilib.RZTGlobal;

import java.nio.ByteBuffer;

/**
 * <pre>
 *      Class Describe：人脸识别功能模块
 * </pre>
 */
final class FaceRecog {

    private static final String TAG = "FaceRecog";
    /**
     * Engine handle, null until FaceTools supplies one; release sets it back to null and reset
     * fetches it again.
     */
    private KRRFace mKrrFace = null;
    /**
     * Each operation first writes -100 as its "no result yet" value; errorCodeToString has no case
     * for it, so it reads as unknown.
     */
    private int mErrorCode =0; // 错误码
    private float similar = 0f;// 相似度
    private int[] registerResult = new int[10];//登记/特征比对返回值，registerResult[1]:返回特征码长度
    private int[] recognizeResult = new int[10];//照片比对返回值，recognizeResult[0]:相似度(百分制)
    /**
     * Written by recogRegister and cleared by reset; while it is null, compare returns -100
     * without calling the engine.
     */
    private byte[] recogFeature;//人脸比对需要，面部特征码；

    /**
     * 构造函数
     */
    FaceRecog() {
       mKrrFace = FaceTools.getKRRFace();
    }

    /**
     * 算法对象是否可用
     */
    boolean isValid() {
        return (null != mKrrFace);
    }

    int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 相似度
     */
    public float getSimilar() {
        return this.similar;
    }

    /**
     * Codes -1 to -3 come back from the engine's Recognize, while -6, -7 and -8 are set by the
     * polling loops; -100 and any other value fall to the default text.
     */
    String errorCodeToString(int errCode) {
        switch (errCode) {
            case -6:
                return "识别超时";
            case -7:
                return "操作被取消";
            case -8:
                return "特征识别超时";
            case -2:
                return "检测不到人脸";
            case -3:
                return "比对人脸失败";
            case -1:
                return "算法对象未初始化";
            default:
                return "未知错误";
        }
    }

    /**
     * Clears the error code and the stored feature, then clears the engine's face or re-acquires
     * the engine if it was released.
     */
    void reset() {
        this.mErrorCode =-100;
        recogFeature=null;
        if (null == mKrrFace) {
            mKrrFace = FaceTools.getKRRFace();
        } else {
            mKrrFace.ClearFace();
        }
    }

    void release(){
        FaceTools.release(mKrrFace);
        mKrrFace=null;
    }

    byte[] getRecogFeature(){
       return recogFeature;
    }

    /**
     * Because reset runs first, any earlier feature is dropped even when bmp is null, and the call
     * then returns -100; this path always uses the RegisterOnePeople call.
     */
    int recogRegister(Bitmap bmp, boolean registerOnly){
        reset();
        if (null == bmp) {
            if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_WARNING) {
                Log.v(TAG, "recogRegister, bmp is null");
            }
            return mErrorCode;
        }
        mKrrFace.ClearFace();
        byte[] imageData = bitmap2RGB(bmp);
        int wid = bmp.getWidth();
        int hei = bmp.getHeight();
        return recogRegister(imageData, wid, hei, true, registerOnly);
    }

    /**
     * 人脸注册/特征提取
     *@param imageData  图像RGB数据
     * @param wid        图像宽
     * @param hei        图像高
     * @param faceEnroll true 使用RegisterOnePeople注册
     *                   false 使用RegisterOnePeopleEx注册
     * @param registerOnly true 注册后保留算法中的人脸
     *                     false 提取到特征码后清除算法中的人脸
     *@return mErrorCode 0：注册成功。
     */
    int recogRegister(byte[] imageData, int wid, int hei, boolean faceEnroll, boolean registerOnly){
        // On failure this becomes null, so a later compare returns -100 until a registration
        // succeeds.
        recogFeature = recogFeature(imageData, wid, hei, faceEnroll);
        // When registerOnly is false, the engine's face is cleared once the feature bytes have
        // been copied out.
        if (null != recogFeature && !registerOnly){
            mKrrFace.ClearFace();
        }
        return mErrorCode;
    }

    /**
     * Picks the register call by faceEnroll and, only on code 0, reads the feature length from
     * registerResult[1] and has GetFeature fill an array of that size; for example a length of 512
     * gives a 512-byte result, and any non-zero code gives null.
     */
    private byte[] recogFeature(byte[] imageData, int wid, int hei, boolean faceEnroll){
        byte[] faceFeature = null;
        long startMs = System.currentTimeMillis();
        mErrorCode = -100;
        if(faceEnroll){
            mErrorCode = mKrrFace.RegisterOnePeople(imageData, wid, hei, registerResult);
        }else{
            // The current recogFeature is passed in as input to this call.
            mErrorCode = mKrrFace.RegisterOnePeopleEx(imageData, wid, hei, recogFeature, 1, registerResult);
        }
        if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
            Log.i(TAG, faceEnroll + " | recogFeature完成，耗时：" + (System.currentTimeMillis() - startMs));
        }
        if(mErrorCode == 0){
            int iFeatureLen = registerResult[1];
            faceFeature = new byte[iFeatureLen];
            mKrrFace.GetFeature(faceFeature, iFeatureLen);
        }
        return faceFeature;
    }

    /**
     * 人脸比对
     */
    int compare(Bitmap bmp) {
        mErrorCode = -100;
        if (null == bmp) {
            return mErrorCode;
        }
        byte[] imageData = bitmap2RGB(bmp);
        int wid = bmp.getWidth();
        int hei = bmp.getHeight();
        return compare(imageData, wid, hei);
    }

    int compareFeature(Bitmap bmp, byte[] features, int count) {
        mErrorCode = -100;
        if (null == bmp) {
            return mErrorCode;
        }
        byte[] imageData = bitmap2RGB(bmp);
        int wid = bmp.getWidth();
        int hei = bmp.getHeight();
        return compareFeature(imageData, wid, hei, features, count);
    }

    /**
     * 人脸比对.同时输出相似度
     *
     * @return 最后一次快照；错误码见 {@link #getErrorCode()}: 0-成功比对；
     * -6：超时;
     * -7：外部取消
     * <p>
     * {@link #getSimilar()}
     */
    Bitmap faceCompare(ISceneGather gather, int timeout) {
        mErrorCode = -100;
        int recogTimes = 0;
        Bitmap bmpShot = null;
        // Deadline is fixed once, e.g. timeout 5 gives now plus 5000 ms; it is checked only after
        // a failed comparison, so at least one attempt is made even with timeout 0.
        long outTimeMillis = System.currentTimeMillis() + timeout * 1000;
        while (true) {
            // 检测中断
            if (gather.isCancel()) {
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别取消，总识别次数：" + recogTimes);
                }
                mErrorCode = -7;
                return bmpShot;
            }

            // 快照
            if (null != bmpShot && !bmpShot.isRecycled()) {
                bmpShot.recycle();
            }
            bmpShot = gather.gatherImage();
            if (null == bmpShot) {
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_WARNING) {
                    Log.v(TAG, "获取摄像头快照失败，总识别次数：" + recogTimes);
                }
                // A missing snapshot returns null, leaving mErrorCode at the last comparison
                // result, or -100 if none ran.
                break;
            }
            recogTimes++;
            // 比对
            mErrorCode = compare(bmpShot);

            // compare reports a match as 0 and a failure as a negative code, so only 0 ends the
            // loop here.
            if (0 == mErrorCode) {
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别成功，总识别次数：" + recogTimes);
                }
                return bmpShot;
            }

            // 超时退出
            if (System.currentTimeMillis() > outTimeMillis) {
                mErrorCode = -6;
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_WARNING) {
                    Log.v(TAG, "识别超时，总识别次数：" + recogTimes);
                }
                return bmpShot;
            }

            // 让渡片刻，避免阻塞无法结束线程
            try {
                // 200 ms pause between attempts.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // On interrupt the method returns null with -7, as on a cancel, and keeps the
                // thread's interrupt status.
                mErrorCode = -7;
                Thread.currentThread().interrupt();
                bmpShot = null;
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别中断，总识别次数：" + recogTimes);
                }
                break;
            }
        }

        return bmpShot;
    }


    public Bitmap featureCompare(byte[] features, ISceneGather gather, int timeout) {
        // A count of 1 means features holds a single person's feature record.
        return featureCompare(features, 1, gather, timeout);
    }

    /**
     * 特征对比识别,同时输出相似度
     *
     * @return 最后一次快照；错误码见 {@link #getErrorCode()}: 对比的特征库索引值>-1
     * -8：超时;
     * -7：外部取消
     * <p>
     * {@link #getSimilar()}
     */
    public Bitmap featureCompare(byte[] features, int count, ISceneGather gather, int timeout) {
        // Works like faceCompare, but success is any non-negative code, which is the matched index
        // in features, and a timeout sets -8 instead of -6.
        mErrorCode = -100;
        int recogTimes = 0;
        Bitmap bmpShot = null;
        long outTimeMillis = System.currentTimeMillis() + timeout * 1000;
        while (true) {
            // 检测中断
            if (gather.isCancel()) {
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别取消，总识别次数：" + recogTimes);
                }
                mErrorCode = -7;
                return bmpShot;
            }
            // 快照
            if (null != bmpShot && !bmpShot.isRecycled()) {
                bmpShot.recycle();
            }
            bmpShot = gather.gatherImage();
            if (null == bmpShot) {
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_WARNING) {
                    Log.v(TAG, "获取摄像头快照失败，总识别次数：" + recogTimes);
                }
                break;
            }
            recogTimes++;
            // 特征码比对
            mErrorCode = compareFeature(bmpShot, features, count);

            if (0 <= mErrorCode) {
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别成功，总识别次数：" + recogTimes);
                }
                return bmpShot;
            }

            // 超时退出
            if (System.currentTimeMillis() > outTimeMillis) {
                mErrorCode = -8;
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别超时，总识别次数：" + recogTimes);
                }
                return bmpShot;
            }

            // 让渡片刻，避免阻塞无法结束线程
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // As in faceCompare, an interrupt returns null with -7 and restores the thread's
                // interrupt flag.
                mErrorCode = -7;
                Thread.currentThread().interrupt();
                bmpShot = null;
                if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                    Log.i(TAG, "识别中断，总识别次数：" + recogTimes);
                }
                break;
            }
        }

        return bmpShot;
    }


    /**
     * 特征码对比
     *
     * @param imageData 图像RGB数据
     * @param wid       图像宽
     * @param hei       图像高
     * @param features  面部特征码空间，空间大小=人数*特征码长度
     * @param count     参与比对的人数
     * @return mErrorCode 错误码:对比的特征库索引值>-1
     */
    int compareFeature(byte[] imageData, int wid, int hei, byte[] features, int count) {
        long startMs = System.currentTimeMillis();
        similar = 0f;
        // The engine's output goes into registerResult here, and its return code is kept as the
        // index or the error.
        mErrorCode = mKrrFace.Recognize(imageData, wid, hei, features, count, registerResult);
        if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
            Log.i(TAG, "特征码比对结束，人数：" + count + ";返回码：" + mErrorCode + ";耗时："+ (System.currentTimeMillis() - startMs));
        }
        // The score is in hundredths, so registerResult[0] of 87 gives similar 0.87.
        if (mErrorCode > -1) {//求相似度
            similar = registerResult[0] * 0.01f;
        } else {//对比失败

            switch (mErrorCode) {
                case -3:    // 比对人脸失败
                case -2:    // 检测不到人脸
                case -1:    // 算法对象未初始化

                default:
            }
        }

        return mErrorCode;
    }


    /**
     * 人脸比对.同时输出相似度
     *
     * @param imageData 图像RGB数据
     * @param wid       图像宽
     * @param hei       图像高
     * @return mErrorCode 错误码: 0- 成功比对；
     * <p>
     * {@link #getSimilar()}
     */
    public int compare(byte[] imageData, int wid, int hei) {
        mErrorCode = -100;
        if (null == recogFeature) {
            return mErrorCode;
        }
        long startMs = System.currentTimeMillis();
        similar = 0f;
        // Compares against the single stored feature, so count is 1 and the result array is
        // recognizeResult.
        mErrorCode = mKrrFace.Recognize(imageData, wid, hei, recogFeature, 1, recognizeResult);
        if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
            Log.i(TAG, "照片比对结束，返回码：" + mErrorCode +";耗时：" + (System.currentTimeMillis() - startMs));
        }
        if (mErrorCode > -1) {//求相似度
            similar = recognizeResult[0] * 0.01f;
            // Any non-negative code is normalised to 0, so a return of 2 from Recognize becomes 0
            // here, whereas compareFeature would return 2.
            mErrorCode = 0;
        } else {//对比失败
            switch (mErrorCode) {
                case -3:    // 比对人脸失败
                case -2:    // 检测不到人脸
                case -1:    // 算法对象未初始化

                default:
            }
        }

        return mErrorCode;
    }


    // 将bitmap中的RGBA值转换为RGB字节数组
    public static byte[] bitmap2RGB(Bitmap bitmap) {
        long startMs = System.currentTimeMillis();
        // getByteCount covers every row, and the conversion below treats each pixel as 4 bytes.
        int bytes = bitmap.getByteCount();
        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] temp = buffer.array(); // 得到RGBA数组
        byte[] pixels = new byte[(temp.length / 4) * 3]; // 初始化rgb字节数组

        // RGBA字节数组转换为RGB字节数组
        int count = temp.length / 4;
        int nIndex = 0;//pixels向前的count
        int index = 0;
        for (int i = 0; i < count; i++) {
            pixels[nIndex] = temp[index]; // R
            pixels[nIndex + 1] = temp[index+1]; // G
            pixels[nIndex + 2] = temp[index+2]; // B
            nIndex+=3;
            index+=4;
        }

        if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
            Log.i(TAG, "bitmap2RGB，耗时：" + (System.currentTimeMillis() - startMs));
        }

        return pixels;
    }


    /**
     * Returns null for a null bitmap; otherwise each packed int pixel becomes three bytes in B, G,
     * R order.
     */
    public static byte[] bitmap2BGR(Bitmap mBitmap) {
        if (null == mBitmap){
            return null;
        }
        int height = mBitmap.getHeight();
        int width = mBitmap.getWidth();
        int len = height * width;
        byte[] bRGBdata = new byte[len * 3];
        int[] pixels = new int[len];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int idx = 0;
        int index = 0;
        // The outer loop advances index by height for each of width passes, so index plus hIdx
        // runs through 0 to len minus 1 in array order.
        for (int wIdx = 0; wIdx < width; wIdx++) {
            for (int hIdx = 0; hIdx < height; hIdx++) {
                int pixel = pixels[index + hIdx];
                // The byte casts keep only the low 8 bits, so pixel 0xFF112233 is stored as 0x33,
                // 0x22, 0x11.
                int r = pixel >> 16;
                int g = pixel >> 8;
                int b = pixel;
                bRGBdata[idx + 2] = (byte) r;
                bRGBdata[idx + 1] = (byte) g;
                bRGBdata[idx] = (byte) b;
                idx += 3;//idx增加3
            }
            index += height;//index增加height
        }
        return bRGBdata;
    }


}
