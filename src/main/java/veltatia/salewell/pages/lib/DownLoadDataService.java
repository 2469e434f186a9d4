package veltatia.salewell.pages.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs the DownLoadDatas actions it is started with on a worker thread, then broadcasts
 * ACTION_NAME and stops.
 */
public class DownLoadDataService extends Service {
	public static final String ACTION_NAME = "veltatia.salewell.pages.lib.DownLoadDataService.ACTION_NAME";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		new Thread() {
			@Override
			public void run() {
				if (action != null) {
					DownLoadDatas datas = new DownLoadDatas(getApplicationContext());
					// Each finished table posts a message; nobody needs them, the broadcasts
					// DownLoadDatas sends carry the results.
					datas.setHandler(new Handler(Looper.getMainLooper()));
					datas.downLoad(new String[] { action });
				}
				sendBroadcast(new Intent(ACTION_NAME));
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
