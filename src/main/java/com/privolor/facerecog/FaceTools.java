/*
 * Keeps a fixed pool of native face engines for the app. initialize copies the model files from
 * assets or raw resources into the app's files directory, builds krrCount engines and initializes
 * each one from that directory; the pool is marked valid only after every engine's Initial returns
 * 0. Callers borrow an engine with getKRRFace and hand it back with release, and both scan the
 * shared array under the class lock, where a null slot means the engine is lent out. Parameter,
 * dongle and version calls go to engines in the array, and clear releases them and drops the array
 * so initialize can rebuild it.
 */
package com.privolor.facerecog;

import android.content.Context;
import android.content.res.AssetManager;
import android.jni.KRRFace;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class FaceTools {
	public static final String TAG = "WaveFitTools";
	/**
	 * Parameter keys passed through setParameter to KRRFace.SetPara.
	 */
	public static final String PARAM_FACEMAXLIGHT = "faceMaxLight";
	public static final String PARAM_FACEMINLIGHT = "faceMinLight";
	public static final String PARAM_FACEMAXSIZE = "faceMaxSize";
	public static final String PARAM_FACEMINSIZE = "faceMinSize";
	public static final String PARAM_REGSKIPFACE = "regSkipFace";
	public static final String PARAM_POSFILTERTHRESHOLD = "posFilterThreshold";

    public static final String PARAM_RECOGNIZETHRESHOLD = "recognizeThreshold";

	/**
	 * Each model has a NAME, used to look it up among assets or raw resources, and a PATH, the
	 * file name written into the files directory; the NAME forms use underscores where the PATH
	 * forms use dots.
	 */
	public static final String FACE_ALIGN_MODEL_NAME = "face_align_model.dat";
	public static final String FACE_ALIGN_MODEL_PATH = "face_align_model.dat";

	public static final String FD_FS_MODEL_NAME = "fd_fs_model.bin";
	public static final String FD_FS_MODEL_PATH = "fd_fs_model.bin";

	public static final String MD5SUM_NAME = "md5sum.txt";
	public static final String MD5SUM_PATH = "md5sum.txt";

	public static final String WAVEFACE_V6_NAME = "waveface_v6.model";
	public static final String WAVEFACE_V6_PATH = "waveface_v6.3.0.model";

    public static final String INFRARED_FACE_INDENTIFICATION_ANDROID_ARM32_PATH = "infrared_face_indentification_android_arm32_v3.1.1.wave.en";
    public static final String INFRARED_FACE_INDENTIFICATION_ANDROID_ARM32_NAME = "infrared_face_indentification_android_arm32_v3_1_1_wave.en";

	public static final String FACE_ALIGN_ANDROID_ARM32_PATH = "face_alignment_android_arm32_v0.0.0.wave";
	public static final String FACE_ALIGN_ANDROID_ARM32_NAME = "face_alignment_android_arm32_v0_0_0.wave";

	public static final String FACE_DETECTION_ANDROID_ARM32_PATH = "face_detection_android_arm32_v0.0.0.wave";
	public static final String FACE_DETECTION_ANDROID_ARM32_NAME = "face_detection_android_arm32_v0_0_0.wave";

	public static final String FACE_ANTIFACE_ANDROID_ARM32_PATH= "face_antiface_android_arm32_v0.0.2.waven";
	public static final String FACE_ANTIFACE_ANDROID_ARM32_NAME= "face_antiface_android_arm32_v0_0_2.waven";

	/**
	 * Null until initialize builds it, and reset to null by clear; a null slot inside it is an
	 * engine lent out by getKRRFace.
	 */
	private static KRRFace[] myFitArray = null;

	/**
	 * Takes the first engine left in the pool and nulls its slot so no other caller gets it;
	 * returns null when every slot is lent out. With two engines and slot 0 already taken, slot 1
	 * is returned and both slots are then null.
	 */
	public static KRRFace getKRRFace(){
		synchronized(FaceTools.class){
			KRRFace krr = null;
			for(int i=0;i<myFitArray.length;i++){
				if(myFitArray[i]!=null){
					krr = myFitArray[i];
					myFitArray[i] = null;
					break;
				}
			}
			return krr;
		}
	}

	/**
	 * Stores the engine in the first empty slot; if no slot is empty, the engine is not stored.
	 */
	public static void release(KRRFace krr) {
		synchronized(FaceTools.class){
			for(int i=0;i<myFitArray.length;i++){
				if(myFitArray[i]==null){
					myFitArray[i] = krr;
					break;
				}
			}
		}
	}

	/**
	 * Reads slot i without taking it from the pool; gives null while the pool has not been built.
	 */
	private static KRRFace getKRRFace(int i) {
		if (null == myFitArray) {
			return null;
		}
		return myFitArray[i];
	}

	/**
	 * Files directory with a trailing slash, set by copyAlgorithmFiles and handed to each engine's
	 * Initial.
	 */
	private static String fitFilePath = "";

	/**
	 * Does nothing until initialization has succeeded; the value goes to the engine in slot 0
	 * only, and any exception is logged rather than thrown.
	 */
	public static void setParameter(String para, float value) {
		try {
			if (bInitFit) {
				myFitArray[0].SetPara(para, value);
			}
		} catch(Exception e){
			Log.i(TAG, e.toString());
		}
	}

	/*
	 * registThreshold 注册相似度阈值
	 * */
	public static void setParameters(float registThreshold, float recognizeThreshold) {
		// The thresholds are set first, then the skip flag and the light and size limits are reset
		// to fixed values, so calling this overwrites limits set through the four-argument
		// overload.
		setParameter(PARAM_POSFILTERTHRESHOLD, registThreshold); // 注意人脸注册相似度
		setParameter(PARAM_RECOGNIZETHRESHOLD, recognizeThreshold);
		setParameter(PARAM_REGSKIPFACE, 0);
		setParameter(PARAM_FACEMINLIGHT, 60);
		setParameter(PARAM_FACEMAXLIGHT, 210);
		setParameter(PARAM_FACEMINSIZE, 240);
		setParameter(PARAM_FACEMAXSIZE, 400);
	}

	/**
	 * Changes only the size and light bounds and leaves both thresholds as they were.
	 */
	public static void setParameters(float minSize, float maxSize, float minLight, float maxLight) {
		setParameter(PARAM_FACEMINSIZE, minSize);
		setParameter(PARAM_FACEMAXSIZE, maxSize);
		setParameter(PARAM_FACEMINLIGHT, minLight);
		setParameter(PARAM_FACEMAXLIGHT, maxLight);
	}

	public static boolean isValid() {
		return bInitFit;
	}

	/**
	 * Returns 0 before initialization and -1 when reading or parsing fails; the ID text is read as
	 * hexadecimal, so "1A" gives 26. If every engine is lent out, szID stays null, parseLong
	 * throws, and the result is -1.
	 */
	public static long getDongleID() {
		try {
			if (!bInitFit)
				return 0;
			String szID = null;
			for(KRRFace krr : myFitArray){
				if(krr!=null){
					szID = krr.GetSoftDogID();
					break;
				}
			}
			return Long.parseLong(szID, 16);
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getVersionID() {
		     if(myFitArray!=null){
			 // A handed-out engine leaves its slot empty, so the first engine still in the pool is read.
			 for(KRRFace krr : myFitArray){
				 if(krr!=null){
					 return krr.GetVersion();
				 }
			 }
		     }
		return null;
	}

	/**
	 * Set true only after every engine's Initial returned 0; setParameter, isValid and getDongleID
	 * all depend on it.
	 */
	private static boolean bInitFit = false;

	/**
	 * Returns true unconditionally, so the guard in initFit never stops initialization.
	 */
	protected static boolean HasDongleAccess() {
		return true;
	}

	/**
	 * Pool size from the last initialize call that got past file copying.
	 */
	private static int mKrrCount = 1;

	/**
	 * Returns true at once while the pool is valid, so krrCount is ignored until clear runs. A
	 * copy failure returns false before any engine is built; otherwise the old pool is cleared and
	 * krrCount new engines are created and initialized. With krrCount 0 the array is empty,
	 * initFit succeeds and getKRRFace always returns null; a negative count throws and is caught,
	 * giving false.
	 */
	public static synchronized boolean initialize(Context context, int krrCount) {

		boolean rlt = false;
		try {
			if (bInitFit && myFitArray!= null) {
				return true;
			}
			int iRet = copyAlgorithmFiles(context);
			if (0 != iRet) {
				return false;
			}

			clear();
			mKrrCount = krrCount;
			myFitArray = new KRRFace[mKrrCount];
			for(int i=0;i<myFitArray.length;i++){
				myFitArray[i] = new KRRFace(context);
			}
			rlt = initFit(fitFilePath);
		} catch(Exception e){
			e.printStackTrace();
		}
		return rlt;
	}

	/**
	 * Initializes engines in array order and stops at the first nonzero result, leaving bInitFit
	 * false; engines already initialized stay in the array.
	 */
	private static boolean initFit(String filePath) {
		try {
			if (!HasDongleAccess()) {
				bInitFit = false;
				return false;
			}
			for(int i=0;i<myFitArray.length;i++){
				Log.i(TAG, "["+i+"]"+"开始初始化算法对象	" );
				int result = myFitArray[i].Initial(filePath);
				Log.i(TAG,  "["+i+"]"+"结束初始化算法对象："+result);
				if (result != 0) {
					Log.i(TAG, "["+i+"]"+"初始化算法失败 " + result);
					bInitFit = false;
					return false;
				}
			}
			bInitFit = true;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return bInitFit;
	}

	/**
	 * Returns true when nothing needs releasing; returns false only when releasing an engine
	 * throws, and in that case the array is kept while bInitFit has already been set to false.
	 */
	public static synchronized boolean clear() {
		boolean bRet = false;
		try {
			if (null != myFitArray && bInitFit) {
				bInitFit = false;
				for(int i=0;i<myFitArray.length;i++){
					myFitArray[i].ClearFace();
					myFitArray[i].ReleaseFit();
				}
				myFitArray = null;
				bInitFit = false;
				bRet = true;
			} else {
				bRet = true;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return bRet;
	}


	private static int copyAlgorithmFiles(Context context) {
		
		   int nRet = 0 ;
		   // Taken from the application context, so the target directory does not depend on which
		   // context is passed in.
		   File path = context.getApplicationContext().getFilesDir();
		   String files_path = path.getAbsolutePath() + "/";
		   fitFilePath = files_path;

		    // Each NAME is the packaged source, each PATH the target in the files directory. Zero
		    // means no copy reported failure; a missing source is skipped, a failed write is not.
		    nRet+=FaceTools.copyFile(context, FaceTools.FACE_ALIGN_MODEL_NAME,  files_path, FaceTools.FACE_ALIGN_MODEL_PATH);
            nRet+=FaceTools.copyFile(context, FaceTools.FD_FS_MODEL_NAME,  files_path, FaceTools.FD_FS_MODEL_PATH);
            nRet+=FaceTools.copyFile(context, FaceTools.WAVEFACE_V6_NAME,  files_path, FaceTools.WAVEFACE_V6_PATH);

            nRet += FaceTools.copyFile(context, FaceTools.FACE_ALIGN_ANDROID_ARM32_NAME, files_path, FaceTools.FACE_ALIGN_ANDROID_ARM32_PATH);
            nRet += FaceTools.copyFile(context, FaceTools.FACE_ANTIFACE_ANDROID_ARM32_NAME, files_path, FaceTools.FACE_ANTIFACE_ANDROID_ARM32_PATH);
            nRet += FaceTools.copyFile(context, FaceTools.FACE_DETECTION_ANDROID_ARM32_NAME, files_path, FaceTools.FACE_DETECTION_ANDROID_ARM32_PATH);
            nRet += FaceTools.copyFile(context, FaceTools.INFRARED_FACE_INDENTIFICATION_ANDROID_ARM32_NAME, files_path, FaceTools.INFRARED_FACE_INDENTIFICATION_ANDROID_ARM32_PATH);

            nRet += FaceTools.copyFile(context, FaceTools.MD5SUM_NAME, files_path, FaceTools.MD5SUM_PATH);

		   return nRet;
	}
	
	/**
	 * Tries the asset named rawFilePath first and, if it cannot be opened, a raw resource named
	 * without the last extension, so "md5sum.txt" is looked up as "md5sum". Returns 0 when neither
	 * source exists, otherwise the result of the stream copy.
	 */
	private static int copyFile(Context context, String rawFilePath,
			String path_to, String filePath_to) {
		int nRet = 0;
		InputStream is = FaceTools.readAssetResource(context,
				rawFilePath);
		Log.i(TAG, "copyFile from assets " + path_to + " -> " + rawFilePath);
		if (null == is) {
			// A dot at index 0 is not treated as an extension, so the name stays whole.
			int pos = rawFilePath.lastIndexOf(".");
			String rawName = rawFilePath;
			if (pos > 0) {
				rawName = rawFilePath.substring(0, pos);
			}
			Log.i(TAG, "copyFile from raw " + path_to + " -> " + rawName);
			int idRes = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
			if (0 != idRes) {
				is = context.getResources().openRawResource(idRes);
			}
		}
		if (null != is) {
		nRet = FaceTools.copyFile(is, path_to, filePath_to);
		try{
			is.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		}
		return nRet;
	}

	/**
	 * Copies only when the target is missing or its length differs from is.available(), so a file
	 * already in place at the same length is not rewritten on each start. Returns 2 on any
	 * exception and 0 otherwise.
	 */
	private static int copyFile(InputStream is, String path_to, String filePath_to) {
		int nRet = 0;
		try{
            String filePath =  path_to + filePath_to;
			File path=new File(path_to); //判断下此路径是否存在，否则重新创建 
		     File myFile = new File(filePath);  //目标文件
		     Log.i(TAG, "copy file, root dir " + path_to);
		     if (!path.exists()) {
		    	Log.i(TAG, "create dir " + path_to);
		     // 若此目录不存在，则创建之 
		     path.mkdirs();
		    // The permission change runs only when the directory had to be created here.
		    Runtime.getRuntime().exec("chmod -R 777 "+path_to);
		            }

		        if(!myFile.exists() || myFile.length()!=is.available()){
				Log.i(TAG, "start copyFile " + filePath + " -> " + System.currentTimeMillis());

				if(myFile.exists()){
					myFile.delete();
				}

		        FileOutputStream fs = new FileOutputStream(filePath);
		        byte[] buffer = new byte[1024*5];
		        int byteread = 0; 
		        while ((byteread = is.read(buffer)) != -1) {
		            fs.write(buffer, 0, byteread);
		        }
		        fs.flush();
		        fs.close();
		        }
		    } 
		    catch (Exception e) { 
		    e.printStackTrace(); 
		    nRet = 2;
		} 
		return nRet;
	}


	/**
	 * Returns null instead of throwing when the asset cannot be opened, which lets copyFile fall
	 * back to raw resources; the caller owns and closes the stream.
	 */
	public static InputStream readAssetResource(Context context, String strAssetFileName){
		AssetManager assetManager = context.getAssets();
		InputStream ims = null;
		try {
			 ims = assetManager.open(strAssetFileName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return ims;
	}
	
	/**
	 * Copies raw resource ID to path_to plus filePath_to, returning 1 when ID is 0, 2 on an
	 * exception and 0 otherwise.
	 */
	private static int copyFile(Context mContext, int ID, String path_to, String filePath_to)
	{
		int nRet = 0;
	try{
		File myFile=new File(path_to+filePath_to); //判断下此路径是否存在，否则重新创建 
		if(!myFile.exists()) 
		     // 若此目录不存在，则创建之 
		     { 
		     myFile.mkdirs(); 
		     Runtime.getRuntime().exec("chmod -R 777 "+path_to); 
		            }

		if(ID==0)
		{Log.i(TAG, "找不到raw下面的文件");
		    	     return 1;}

		// The size check opens the raw resource separately from the stream used for the copy
		// below.
		if(!myFile.exists()||myFile.length()!=mContext.getResources().openRawResource(ID).available())
		    {  
		     Log.i(TAG, "copyFile "+filePath_to+System.currentTimeMillis());
		     InputStream is = mContext.getResources().openRawResource(ID);//把raw下需要复制的文件变成一个流
		     FileOutputStream fs = new FileOutputStream(path_to+filePath_to);  //输出的目标路径
		       byte[] buffer = new byte[1024*5];
		       int byteread = 0; 
		       while ((byteread = is.read(buffer)) != -1) {
		        fs.write(buffer, 0, byteread);
		       }
		       fs.flush();
		       fs.close();
		       is.close();
		       }
	   	   }
		catch (Exception e) 
		{ 
		    	e.printStackTrace(); 
		    	nRet = 2;
		}
	return nRet;	
	}

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private FaceTools() {
	}
}
