/*
 * Shows the saved printer, card payment account, voice and keep-in-front settings as text, and
 * lists the pending push messages held in the local database. onActivityCreated binds the views
 * and routes five buttons, either to a WindowActivity page named by class or to a test print.
 * onResume reads the settings again and refreshes the list each time the page returns. Database
 * reads, printing and backend updates run on plain threads and come back through runOnUiThread.
 * isDestroy is checked before and after that hop, and a loading layer put in mLoading is dropped
 * by done.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.ForegroundService;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.lib.PreferenceValues;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.UpdateTablesData;
import veltatia.salewell.pages.sql.PushMessage;

/**
 * The system settings (Main's right pane of the setting module, also opened from a title-bar news
 * item): the printer with a test page, the card payment account, the voice announcement and the
 * keep-in-front switch, each set in its WindowActivity page; and the pushed data changes, each
 * fetched from the backend on demand (UpdateTablesData), after which it counts as read.
 */
public class SysSetting extends BasicFragment {
	/**
	 * vPrinter also anchors the test-print loading layer, and its current text is printed on the
	 * test page.
	 */
	private TextView vPrinter, vLeshua, vSpeak, vForeground, vNewsEmpty;
	private ListView vNews;
	private NewsAdapter mAdapter;
	/**
	 * Replaced as a whole on the UI thread by queryNews and never changed in place; the adapter
	 * reads whatever list is here at each call.
	 */
	private List<ContentValues> mNews = new ArrayList<ContentValues>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sys_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here so the click handler and the thread callbacks, which all return early while
		// it is set, work for this view.
		isDestroy = false;
		vPrinter = (TextView) getActivity().findViewById(R.id.sysSetting_printer);
		vLeshua = (TextView) getActivity().findViewById(R.id.sysSetting_leshua);
		vSpeak = (TextView) getActivity().findViewById(R.id.sysSetting_speak);
		vForeground = (TextView) getActivity().findViewById(R.id.sysSetting_foreground);
		vNewsEmpty = (TextView) getActivity().findViewById(R.id.sysSetting_news_empty);
		vNews = (ListView) getActivity().findViewById(R.id.sysSetting_news_list);
		mAdapter = new NewsAdapter();
		vNews.setAdapter(mAdapter);
		// One listener shared by the five buttons bound in the loop below, dispatching on the view
		// id; a click after destroy does nothing.
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDestroy) return;
				switch (v.getId()) {
				case R.id.sysSetting_printer_set:
					open("PrinterSetting");
					break;
				case R.id.sysSetting_printer_test:
					printTest();
					break;
				case R.id.sysSetting_leshua_set:
					open("LeshuaSetting");
					break;
				case R.id.sysSetting_speak_set:
					open("SpeakSetting");
					break;
				case R.id.sysSetting_foreground_set:
					open("ForegroundSetting");
					break;
				}
			}
		};
		for (int id : new int[] { R.id.sysSetting_printer_set, R.id.sysSetting_printer_test, R.id.sysSetting_leshua_set,
				R.id.sysSetting_speak_set, R.id.sysSetting_foreground_set }) {
			getActivity().findViewById(id).setOnClickListener(clicks);
		}
	}

	/** The settings are read again whenever the page comes back from one of its windows. */
	@Override
	public void onResume() {
		super.onResume();
		// vPrinter is null until onActivityCreated has bound the views, so an early resume skips
		// the refresh.
		if (isDestroy || vPrinter == null) return;
		Bundle login = UserAuth.getLoginInfo();
		// The printer setting is kept per merchant as underscore-joined fields; a missing value
		// reads as "", which splits to one element and shows as unset. For "name_type_extra" whose
		// type equals the bluetooth connect type the label is "extra (type)"; any other type gives
		// "name (type)".
		String[] printer = new SharedPreferenceUtil(getActivity()).read(Ini._SHARED_PRINTER_SETTING + login.getInt("merchantid"), "").split("_");
		vPrinter.setText(getResources().getString(R.string.sysSetting_printer, printer.length < 2 ? getResources().getString(R.string.sysSetting_unset)
				: (printer.length > 2 && printer[1].equals(PrinterSetting._DEFAULT_PRINTER_CONNECT_TYPE_BLUE) ? printer[2] : printer[0]) + " (" + printer[1] + ")"));
		// The account is semicolon-joined per merchant and store; only with at least three fields
		// is it shown, as the first and third, otherwise as unset.
		String[] leshua = PreferenceValues.getLeshuaAccount(getActivity(), login.getInt("merchantid"), login.getInt("storeid")).split(";");
		vLeshua.setText(getResources().getString(R.string.sysSetting_leshua, leshua.length > 2 ? leshua[0] + " / " + leshua[2]
				: getResources().getString(R.string.sysSetting_unset)));
		vSpeak.setText(getResources().getString(R.string.sysSetting_speak, onOff(SpeakSetting.isOn(getActivity()))));
		vForeground.setText(getResources().getString(R.string.sysSetting_foreground, onOff(ForegroundService.isKeep(getActivity()))));
		// Runs on every resume, so a message marked read elsewhere drops out of the list.
		queryNews();
	}

	private String onOff(boolean on) {
		return getResources().getString(on ? R.string.sysSetting_on : R.string.sysSetting_off);
	}

	/**
	 * page is the class name WindowActivity reads from the extra; REORDER_TO_FRONT brings a
	 * running instance forward instead of stacking another.
	 */
	private void open(String page) {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", page);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/** Connects the saved printer anew and prints a short page naming the store and the printer. */
	private void printTest() {
		// Kept in mLoading so that done's removeLoading drops it when the worker finishes.
		mLoading = new Loading(getActivity(), vPrinter).setText(getResources().getString(R.string.sysSetting_printing)).show();
		// Captured before the thread starts, so the worker needs no activity.
		final Context ctx = getActivity().getApplicationContext();
		// Built on the UI thread before going async; the second line is the printer label that
		// onResume last set.
		final List<String> lines = Arrays.asList("店铺:" + UserAuth.getLoginInfo().getString("storename"), vPrinter.getText().toString(),
				"时间:" + Function.getDateTime(0, null), "打印机工作正常");
		new Thread(new Runnable() {
			public void run() {
				PrinterSalesTicket printer = PrinterSalesTicket.getInstance(ctx, "");
				// The page is printed only when the connection succeeds, and the same flag picks
				// the tip shown.
				final boolean connected = printer.connectPrinter(true);
				if (connected) {
					printer.print("打印测试页", lines);
				}
				// Passing null mesg makes done show the resource text; no requery, since printing
				// does not change the messages.
				done(connected ? R.string.sysSetting_printed : R.string.sysSetting_print_failed, null, false);
			}
		}).start();
	}

	/** Back on the UI thread: drops the loading layer, tells mesg (else the text res) and, if asked, reads the news again. */
	private void done(final int res, final String mesg, final boolean requery) {
		// Checked before posting and again on the UI thread, since the page can be destroyed in
		// between.
		if (isDestroy) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isDestroy) return;
				removeLoading();
				showTips(mesg == null ? getResources().getString(res) : mesg);
				if (requery) queryNews();
			}
		});
	}

	private void queryNews() {
		final Context ctx = getActivity().getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				// Read on the worker, then swapped in on the UI thread, so the adapter never sees
				// a half-filled list.
				final List<ContentValues> news = PushMessage.queryList(DatabaseManager.getInstance(ctx).getDb());
				DatabaseManager.dbDestory();
				if (isDestroy) return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (isDestroy) return;
						mNews = news;
						mAdapter.notifyDataSetChanged();
						// The empty hint shows only when the query returns no rows.
						vNewsEmpty.setVisibility(news.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	/** Fetches the tables a data change names from its time on; a notice that names none is only read. */
	private void update(final ContentValues news) {
		mLoading = new Loading(getActivity(), vNews).setText(getResources().getString(R.string.sysSetting_updating)).show();
		final Context ctx = getActivity().getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				// The message type picks the tables to fetch; when getTableNames is null the
				// notice names none, rc stays true and the message is only marked read.
				int type = news.getAsInteger("pm_msgtypeid");
				UpdateTablesData data = new UpdateTablesData(ctx);
				ResultClass rc = new ResultClass();
				rc.result = true;
				if (data.getTableNames(type) != null) {
					// The fetch starts from the message's pm_freshtime, with a handler on the main
					// looper.
					rc = data.update(rc, new Handler(Looper.getMainLooper()), type, news.getAsString("pm_freshtime"));
				}
				// Only on success are the messages of this type set to pm_valid 0, so several
				// pushes of one type are cleared together, and NewsService is flagged to reset its
				// count.
				if (rc.result) {
					ContentValues cv = new ContentValues();
					cv.put("pm_valid", 0);
					PushMessage.updateByTypeId(DatabaseManager.getInstance(ctx).getDb(), cv, type);
					DatabaseManager.dbDestory();
					NewsService.setResetCount(true);
				}
				// Success shows the updated text; failure shows rc.mesg. Either way the list is
				// read again.
				done(R.string.sysSetting_updated, rc.result ? null : rc.mesg, true);
			}
		}).start();
	}

	/**
	 * Item ids are positions; rows come from mNews at each call.
	 */
	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mNews.size();
		}

		@Override
		public Object getItem(int position) {
			return mNews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.sys_setting_news_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.sysSettingNews_title)).setText(mNews.get(position).getAsString("pm_msgtitle"));
			// Set again on every bind so that a recycled row acts for its current position; the
			// size check covers a list replaced by a later query.
			convertView.findViewById(R.id.sysSettingNews_update).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isDestroy && position < mNews.size()) update(mNews.get(position));
				}
			});
			return convertView;
		}
	}
}
