/*
 * Downloads a URL to path + fileName unless that file already exists. It returns 1 when the file
 * exists, 0 when it was written and -1 on any failure. The stream is closed in every case.
 */
package veltatia.salewell.libs;

import java.io.IOException;
import java.io.InputStream;

import veltatia.salewell.inc.Ini;

public class HttpDownLoader {
	/**
	 * 下载到SD卡 path+fileName：-1 出错，0 下载成功，1 文件已存在
	 */
	public int downFile(String url, String path, String fileName) {
		FileUtils fileUtils = new FileUtils();
		// path and fileName are joined directly, so path needs its trailing separator.
		if (fileUtils.isFileExist(path + fileName)) {
			return 1;
		}
		InputStream in = null;
		try {
			in = HttpConnect.open(url, Ini._HTTP_CONNECT_TIMEOUT, Ini._HTTP_READ_TIMEOUT).getInputStream();
			// A null result from write2SDFromInput counts as a failure.
			return fileUtils.write2SDFromInput(path, fileName, in) == null ? -1 : 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
