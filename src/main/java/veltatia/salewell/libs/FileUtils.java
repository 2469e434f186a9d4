/*
 * Creates, writes, reads and deletes files by joining a relative name to the external storage root
 * captured at construction.
 */
package veltatia.salewell.libs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FileUtils {
	private String SDPATH;
	private int FILESIZE = 4 * 1024;

	public String getSDPATH() {
		return SDPATH;
	}

	public FileUtils() {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	/**
	 * 创建文件
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 创建目录
	 */
	public File createSDDir(String dir) {
		File dirFile = new File(SDPATH + dir);
		// mkdir creates only the last level, so a nested path needs its parent to exist already.
		dirFile.mkdir();
		return dirFile;
	}

	/**
	 * 判断文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 写入数据
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[FILESIZE];
			int length;
			// The directory and file are created only when the first bytes arrive, so empty input
			// returns null and leaves nothing on disk.
			while ((length = input.read(buffer)) > 0) {
				if (file == null) {
					createSDDir(path);
					file = createSDFile(path + fileName);
					output = new FileOutputStream(file);
				}
				output.write(buffer, 0, length);
			}
			if (null != output) {
				output.flush();
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			// Any failure deletes the partial file and returns null; the input stream is left for
			// the caller to close.
			if (null != file) {
				file.delete();
				file = null;
			}
		} finally {
			if (null != output) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * 读取数据
	 */
	public String readFile(String mSDcardspecialfilepath) {
		if (isFileExist(mSDcardspecialfilepath)) {
			File mFile = new File(SDPATH + mSDcardspecialfilepath);
			try {
				InputStream mInputStream = new BufferedInputStream(new FileInputStream(mFile));
				try {
					BufferedReader mReader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
					StringBuffer mScriptbuffer = new StringBuffer();
					try {
						String temp = null;
						// Lines are joined without separators, so "a\nb" is returned as "ab"; a
						// missing file or read error returns null.
						while ((temp = mReader.readLine()) != null) {
							mScriptbuffer.append(temp);
						}
						mReader.close();
						mInputStream.close();
						return mScriptbuffer.toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 删除文件
	 */
	public Boolean delete(String fileName) {
		// Returns false both for a missing file and for a failed delete.
		if (isFileExist(fileName)) {
			File file = new File(SDPATH + fileName);
			return file.delete();
		}
		return false;
	}

}
