/*
 * Process-wide log buffer. append collects lines in memory, and doWrite appends them under a
 * timestamp header to a file in com.veltatia on external storage, then empties the buffer. Every
 * method locks the single instance, so concurrent appends don't interleave.
 */
package veltatia.salewell.libs;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 日志：append 缓存，doWrite 追加写入SD卡 com.veltatia/文件名
 */
public class LSLog {
	private static LSLog instance;
	private String mFileName;
	private StringBuilder mBuffer = new StringBuilder();

	public static synchronized LSLog getInstance() {
		if (instance == null) {
			instance = new LSLog();
		}
		return instance;
	}

	public synchronized void setLogPathFileName(String fileName) {
		mFileName = fileName;
		mBuffer.setLength(0);
	}

	public synchronized void append(String s) {
		// Adds CRLF only when the text does not already end with "\n".
		mBuffer.append(s).append(s.endsWith("\n") ? "" : "\r\n");
	}

	public synchronized void doWrite() {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "com.veltatia");
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, mFileName), true);
			try {
				out.write(("[" + Function.getDateTime() + "]\r\n" + mBuffer + "\r\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The buffer is cleared even when writing failed, so that batch is dropped.
		mBuffer.setLength(0);
	}
}
