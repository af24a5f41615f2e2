/*
 * Wraps a native face-recognition library behind a USB dongle check. Initial resets the dongle and
 * reads its ID. It then sends random bytes encrypted locally and requires the dongle's reply to
 * echo them back before it calls the native init and keeps the handle that init returns. Most
 * image methods return -4 unless that check has passed on this instance, and the rest pass the
 * handle straight through. The NativeUsbBase and the dongle ID are static and shared by all
 * instances, and ReleaseFit clears the shared base.
 */
package android.jni;

import android.content.Context;
import android.util.Log;

import com.android.usbkey.Hexstring2byte;
import com.android.usbkey.NativeUsbBase;

public class KRRFace
{
	public KRRFace(Context context)
	{
		// Only the first instance built with a Context since the last ReleaseFit creates the shared
		// NativeUsbBase; later ones reuse the static one, and the no-arg constructor never creates it.
		if (!isSetEnv)
		{
			m_usbbase = new NativeUsbBase();
		}
		isSetEnv = true;
	}

	public KRRFace()
	{

	}

	private static NativeUsbBase m_usbbase = null;
	private boolean isInitial = false;
	private static boolean isSetEnv = false;
	private boolean isconnecting = false;
	private String fileName1 = "file1.txt";
	private String fileName2 = "file2.txt";

	/**
	 * Runs the dongle check, then the native init, until the native init succeeds. Returns -106 if
	 * reset fails, -107 if there is no reply, -109 on a data mismatch, -108 on any exception
	 * (including a reply too short to index), otherwise the native result.
	 */
	public int Initial(String configPath)
	{
		// Once the native init has succeeded on this instance, later calls return 0 without
		// touching the dongle; a failed init leaves isInitial false, so the whole check runs
		// again.
		if (!isInitial)
		{
			Log.i("debug", "开始验证");
			try
			{
				// 验证厂商加密狗
				int ret;
				// Needs the shared NativeUsbBase made by the Context constructor; if it is null,
				// the exception is caught below and -108 is returned.
				ret = m_usbbase.sendapdu_rst();
				if (ret != 0)
				{
					Log.i("debug", "IC复位失败！");
					return -106;
				}
				Log.i("debug", "IC复位成功！");

				String IDCmd = "8008000002A008";
				byte[] ID = new byte[255];
				ID = m_usbbase.sendapdu(IDCmd);
				String IDStr = Hexstring2byte.bytesToHexString(ID);
				// The reply hex is read as a length byte "08", eight ID bytes in hex chars 2 to
				// 18, then "9000" in chars 18 to 22; a reply under 11 bytes throws and gives -108.
				String lengthStr = IDStr.substring(0, 2);
				String flagStr = IDStr.substring(18, 22);
				if (lengthStr.compareTo("08") == 0 && flagStr.compareTo("9000") == 0)
				{
					m_devID = IDStr.substring(2, 18);
					Log.i("debug", "ID获取成功！");
				} else
				{
					// A bad ID reply is only logged; m_devID keeps its earlier value and the check
					// goes on.
					Log.i("debug", "ID获取失败！");
				}

				// 112 is 0x70, the last byte of the command prefix built below.
				int enLen = 112;
				byte[] srcData = new byte[enLen];
				for (int i = 0; i < enLen; i++)
				{
					// Math.random()*255 cast to byte gives 0 to 254, so each run sends different
					// data.
					srcData[i] = (byte) (Math.random() * 255);
				}
				Log.i("debug", "随机生成源数据完成");

				byte[] encodeData = new byte[enLen];
				// The dongle is expected to return these 112 plaintext bytes after one leading
				// byte.
				Encrypt(srcData, enLen, encodeData);
				String encodeDataStr = Hexstring2byte.bytesToHexString(encodeData);
				String encodeCmd = "800800007E0670" + encodeDataStr;
				byte[] decodeData = m_usbbase.sendapdu(encodeCmd);
				Log.i("debug", "向加密狗发送命令完成");
				if (decodeData == null)
				{
					return -107;
				}
				for (int i = 0; i < enLen; i++)
				{
					// Comparison starts at reply index 1, so the reply needs at least 113 bytes; a
					// shorter one throws ArrayIndexOutOfBoundsException, caught as -108.
					if (decodeData[i + 1] != srcData[i])
					{
						Log.i("debug", "匹配数据不成功！");
						return -109;
					}
				}
				Log.i("debug", "匹配数据完成");
				// Set before the native init, so it stays true even if that init fails.
				isconnecting = true;
			} catch (Exception e)
			{
				Log.i("Initial", "ExceptionInitial" + e);
				return -108;
			}
			Log.i("debug", "验证完成");

			// A one-element array serves as an out parameter for the handle the native code
			// writes.
			int m_handle[] = new int[1];
			Log.i("debug", "路径：" + configPath);
			int r = Initial(configPath, m_handle);
			Log.i("debug", "初始化返回值：" + r);
			// m_fitHandle and isInitial change only when the native init returns 0.
			if (r == 0)
			{
				m_fitHandle = m_handle[0];
				isInitial = true;
			}
			return r;
		}

		return 0;
	}

	public int ReleaseFit()
	{
		// Clears the static base for every instance, so the next Context constructor creates a new
		// one; this instance's isconnecting and isInitial are left as they are.
		m_usbbase = null;
		isSetEnv = false;
		return Release(m_fitHandle);
	}

	public int RegisterOnePeople(byte[] pOriBGRData, int nWidth, int nHeight, int[] result)
	{
		// -4 means the dongle check in Initial has not passed on this instance.
		if (isconnecting)
			return RegisterOnePeople(m_fitHandle, pOriBGRData, nWidth, nHeight, result);
		else
			return -4;
	}
	
	public int RegisterOnePeopleEx(byte[] pOriBGRData, int nWidth, int nHeight, byte[] features, int numPeople, int[] result)
	{
		if (isconnecting)
			return RegisterOnePeopleEx(m_fitHandle, pOriBGRData, nWidth, nHeight, features, numPeople, result);
		else
			return -4;
	}

	public int Verify1vs1(byte[] pOriBGRData1, int nWidth1, int nHeight1, byte[] pOriBGRData2, int nWidth2, int nHeight2, int[] result)
	{
		if (isconnecting)
			return Verify1vs1(m_fitHandle, pOriBGRData1, nWidth1, nHeight1, pOriBGRData2, nWidth2, nHeight2, result);
		else
			return -4;
	}

	public int DetectFace(byte[] pOriBGRData, int nWidth, int nHeight, int[] result)
	{
		if (isconnecting)
			return DetectFace(m_fitHandle, pOriBGRData, nWidth, nHeight, result);
		else
			return -4;
	}

	/**
	 * GetFeature, ClearFace, SetThreshold, SetPara, GetPara and GetVersion skip the isconnecting
	 * check and use m_fitHandle as it stands, which is 0 before a successful init.
	 */
	public void GetFeature(byte[] feature, int len)
	{
		GetFeature(m_fitHandle, feature, len);
	}

	public void ClearFace()
	{
		ClearFace(m_fitHandle);
	}

	public int Recognize(byte[] pOriBGRData, int nWidth, int nHeight, byte[] features, int numPeople, int[] result)
	{
		if (isconnecting)
			return Recognize(m_fitHandle, pOriBGRData, nWidth, nHeight, features, numPeople, result);
		else
			return -4;
	}

	public int ExtractFeature(byte[] pOriBGRData, int nWidth, int nHeight, byte[] feature, int[] result)
	{
		if (isconnecting)
			return ExtractFeature(m_fitHandle, pOriBGRData, nWidth, nHeight, feature, result);
		else
			return -4;
	}

	public int RecognizeFeature(byte[] feature, byte[] features, int numPeople, int[] result)
	{
		// A null feature also gives -4, the same code as a failed dongle check.
		if (isconnecting)
			if (feature != null)
				return RecognizeFeature(m_fitHandle, feature, features, numPeople, result);
			else
				return -4;
		else
			return -4;
	}

	public void SetThreshold(float threshold)
	{
		SetThreshold(m_fitHandle, threshold);
	}

	public boolean SetPara(String name, float val)
	{
		return SetPara(m_fitHandle, name, val);
	}

	public boolean GetPara(String name, float[] val)
	{
		return GetPara(m_fitHandle, name, val);
	}

	private native int Initial(String configPath, int[] handle);

	private native int Release(int handle);

	private native int RegisterOnePeople(int handle, byte[] pOriBGRData, int nWidth, int nHeight, int[] result);

	private native void GetFeature(int handle, byte[] feature, int len);

	private native void ClearFace(int handle);

	private native int Recognize(int handle, byte[] pOriBGRData, int nWidth, int nHeight, byte[] features, int numPeople, int[] result);

	private native int ExtractFeature(int handle, byte[] pOriBGRData, int nWidth, int nHeight, byte[] feature, int[] result);

	private native int RecognizeFeature(int handle, byte[] feature, byte[] features, int numPeople, int[] result);

	private native void SetThreshold(int handle, float threshold);

	/**
	 * Public and not tied to a handle, so it can run before init; Initial uses it to build the
	 * challenge.
	 */
	public native int Encrypt(byte[] srcData, int length, byte[] encodeData);

	private native boolean SetPara(int handle, String name, float val);

	private native boolean GetPara(int handle, String name, float[] val);
	
	private native int RegisterOnePeopleEx(int handle, byte[] pOriBGRData, int nWidth, int nHeight, byte[] features, int numPeople, int[] result);
	
	private native int Verify1vs1(int handle, byte[] pOriBGRData1, int nWidth1, int nHeight1, byte[] pOriBGRData2, int nWidth2, int nHeight2, int[] result);
	
	private native int DetectFace(int handle, byte[] pOriBGRData, int nWidth, int nHeight, int[] result);

	/**
	 * Static, so every instance reports the ID from the latest valid ID reply.
	 */
	private static String m_devID = "";

	public String GetSoftDogID()
	{
		return m_devID;
	}

	public String GetVersion()
	{
		byte[] byVer = new byte[16];
		GetVersion(m_fitHandle, byVer);
		// Decodes the 16 bytes with the platform default charset and keeps any trailing zero
		// bytes.
		return new String(byVer);
	}

	private native void GetVersion(int handle, byte[] version);

	/**
	 * Loads on first class initialization; if the library is missing, class loading fails with
	 * UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("krrface");
	}

	/**
	 * Native handle from Initial; it stays 0 until the native init returns 0.
	 */
	private int m_fitHandle;
}
