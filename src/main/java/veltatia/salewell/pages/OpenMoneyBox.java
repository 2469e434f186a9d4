/*
 * Shows no layout. onCreate starts a thread that connects the receipt printer with the saved reset
 * setting and opens the cash drawer only when the printer is connected and open. Back on the UI
 * thread, it shows a toast if the printer was not ready, then finishes either way.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.PrinterSalesTicket;

/**
 * 打开钱箱: connects the receipt printer, kicks its cash drawer and closes.
 */
public class OpenMoneyBox extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PrinterSalesTicket printer = PrinterSalesTicket.getInstance(getApplicationContext(), "");
		new Thread() {
			public void run() {
				final boolean open = printer.connectPrinter(UserAuth.getPrinterReset()) && printer.isOpenPrinter();
				if (open) {
					printer.operMoneyBox();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (!open) {
							new LSToast(getApplicationContext(), "打印机未连接,请先设置打印机", LSToast.LENGTH_SHORT);
						}
						finish();
						overridePendingTransition(0, R.anim.goout_right);
					}
				});
			}
		}.start();
	}
}
