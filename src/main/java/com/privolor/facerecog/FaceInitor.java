package com.privolor.facerecog;

import android.content.Context;

import com.privolor.rztilib.IDataObj;
import com.privolor.rztilib.IFaceCompare;
import com.privolor.rztilib.IFaceInitor;
import com.privolor.rztilib.IStateContext;
import com.privolor.rztilib.RZTGlobal;

/**
 * 人脸库初始化类
 *
 */
public class FaceInitor implements IFaceInitor {
	public String getType() {
		return "Face";
	}


	public String getError() {
		return "";
	}

	/**
	 * Any text that is not a number (null included) is caught and leaves count at 1, and values
	 * below 1 are raised to 1. So "abc" or "0" gives 1, and "5" gives 5.
	 */
	public boolean init(String strCount) {
		int count = 1;
		try {
			count = Integer.parseInt(strCount);
		}catch(Exception e) {
			e.printStackTrace();
		}

		if (count < 1) {
			count = 1;
		}

		return initFace(RZTGlobal.getContext(), count);
	}

	public void release() {
		FaceTools.clear();
	}

	/**
	 * Always returns null; this class does no work through execute.
	 */
	public IDataObj execute(IStateContext ctx, IDataObj obj) {
		return null;
	}

	public IFaceCompare create() {
		return new FaceCompare();
	}

	/**
	 * 人脸库是否初始化成功
	 * @return true 初始化成功 或已经初始化成功, 否则失败
	 */
	public boolean isValid() {
		// Delegates entirely to FaceTools, so the result reflects state shared through FaceTools,
		// not this instance.
		return FaceTools.isValid();
	}

	/**
	 * 人脸库初始化
	 * @param context android.content.Context
	 * @param count 适应人数
	 * @return true:初始化成功
	 */
	public boolean initFace(Context context, int count) {
		return FaceTools.initialize(context, count);
	}

	/**
	 * 设置参数
	 * @param name 参数名
	 * @param value 参数值
	 */
	public void setParameter(String name, int value) {
		FaceTools.setParameter(name, value);
	}
	/**
	 * 设置参数
	 * @param registThreshold 用于更新模板的阈值
	 * @param recognizeThreshold 用于识别用户(1:1与1:N)的阈值
	 */
	public void setParameters(float registThreshold, float recognizeThreshold) {
		FaceTools.setParameters(registThreshold, recognizeThreshold);
	}

	/**
	 * 设置识别算法的参数
	 * @param faceMinSize 识别的脸部最小尺寸
	 * @param faceMaxSize 识别的脸部最大尺寸
	 * @param faceMinLight 识别的最暗限制
	 * @param faceMaxLight 识别的最亮限制
	 */
	public void setFitParameters(int faceMinSize, int faceMaxSize,
			int faceMinLight, int faceMaxLight) {
		FaceTools.setParameters(faceMinSize, faceMaxSize, faceMinLight, faceMaxLight);
	}

	/**
	 * 获取加密狗ID
	 */
	public long getDongleID() {
		return FaceTools.getDongleID();
	}

	/**
	 * 获得人脸识别版本号
	 * @return 人脸识别版本号
	 */
	public String getVersionID() {
		return FaceTools.getVersionID();
	}
 }
