/*
 * Shows a screen for entering a transfer quantity for one product, filled in from the fragment
 * arguments. onActivityCreated needs a product code argument, or it finishes the activity at once;
 * otherwise it fills the views and focuses the count field after a short delay. Confirm checks the
 * typed count and sends the product code, count and optional list position back. If a class-key
 * argument is present, they go to another fragment of WindowActivity through setResults; if not,
 * they are set as a RESULT_OK activity result. Back uses the same two routes but sends no data.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

/**
 * Description:调拨发送数量录入.<br>
 * 
 */
public class PickingCountEdit extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Returned by getClassName to identify this page.
	 */
	public final static String TAG = "PickingCountEdit";
	/**
	 * These argument keys for code, count and position are reused as the keys of the result bundle
	 * built in onConfirmClick.
	 */
	public final static String PARAMS_PRODCODE = "veltatia.salewell.pages.PickingCountEdit.PRODCODE";// 商品编号
	public final static String PARAMS_PRODNAME = "veltatia.salewell.pages.PickingCountEdit.PRODNAME";// 商品名称
	public final static String PARAMS_STORE = "veltatia.salewell.pages.PickingCountEdit.STORE";// 主仓信息
	public final static String PARAMS_COUNT = "veltatia.salewell.pages.PickingCountEdit.COUNT";// 发送数量
	public final static String PARAMS_POSITION = "veltatia.salewell.pages.PickingCountEdit.POSITION";// 列表位置
	public static int PAGE_WIDTH = 615;
	private TextView vProdcode, vStore;
	private EditText vCount;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_count_edit, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The product code is the only required argument; finishing here means initView never runs
		// without it.
		if (getArguments() == null || !getArguments().containsKey(PARAMS_PRODCODE)) {
			getActivity().finish();
			return;
		}
		// Asks the window to show the soft keyboard, since the page exists to type one number.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		initView();
		setCountRequestFocus();
	}
	
	/**
	 * 数据录入获得焦点
	 */
	private void setCountRequestFocus() {
		// Waits 500 ms on a background thread, then switches to the UI thread. isDestroy is
		// checked both before posting and inside the posted runnable, because the fragment may be
		// torn down during the wait or before the runnable runs.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!isDestroy) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (!isDestroy) {
								vCount.setFocusable(true);
								vCount.setFocusableInTouchMode(true);
								vCount.requestFocus();
								// Selecting all lets the first keystroke replace the prefilled
								// count.
								Selection.selectAll(vCount.getText());
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		// Views are looked up through the activity, so this must run after the layout is attached,
		// which onActivityCreated ensures.
		vProdcode = (TextView) getActivity().findViewById(R.id.pickingCountEdit_prodcode);
		vStore = (TextView) getActivity().findViewById(R.id.pickingCountEdit_storename);
		vCount = (EditText) getActivity().findViewById(R.id.pickingCountEdit_count);
		vProdcode.setText(getArguments().getString(PARAMS_PRODCODE));
		if (getArguments().containsKey(PARAMS_STORE)) {
			vStore.setText(getArguments().getString(PARAMS_STORE));
		}
		if (getArguments().containsKey(PARAMS_COUNT)) {
			// The count argument is read as a double and formatted by Function.getFormatAmount
			// before display.
			vCount.setText(Function.getFormatAmount(getArguments().getDouble(PARAMS_COUNT)));
		}
		vCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-setting the trimmed text and then selecting all makes each tap select the
				// whole value.
				vCount.setText(vCount.getText().toString().trim());
				Selection.selectAll(vCount.getText());
			}
		});
		onTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackClick() {// 返回 close
		if (!isDestroy) {
			closeShoftInputMode();
			String replaceClass = null;
			// A non-empty class key means this page was swapped in among several fragments; an
			// absent or empty one means it owns the activity.
			if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				replaceClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			if (replaceClass != null && !replaceClass.equals("")) {// 多个Fragment切换
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(replaceClass);
				((WindowActivity) getActivity()).showFragment(fragment, true);// 切入效果
			} else {// 单个Fragment
				getActivity().finish();
				// Plays only an exit animation; no enter animation is given.
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onConfirmClick() {// 确定
		if (!isDestroy && getActivity() != null) {
			closeShoftInputMode();
			String count = vCount.getText().toString();
			// Parsing happens only after ValidData accepts the text. On rejection a prompt
			// anchored to vProdcode is shown and the page stays open.
			if (!ValidData.validAmount("" + count)) {
				mPrompt = new Prompt(getActivity(), vProdcode).setSureButton(getResources().getString(R.string.close), null).setText("请输入正确的初始分配数量,最多3位小数。").show();
				return;
			}
			String replaceClass = null;
			if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
				replaceClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			if (replaceClass != null && !replaceClass.equals("")) {// 多个Fragment切换并传递结果数据
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(replaceClass);
				Bundle bundle = new Bundle();
				// The replace key from the arguments is passed on both in the bundle and to
				// showFragment.
				bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
				bundle.putString(PARAMS_PRODCODE, vProdcode.getText().toString().trim());
				// The field text is parsed again here, so "2.5" is sent as 2.5.
				bundle.putDouble(PARAMS_COUNT, Double.valueOf(vCount.getText().toString()));
				// The position is copied only if the caller supplied it, so the receiver can match
				// the result to a list row.
				if (getArguments().containsKey(PARAMS_POSITION)) {
					bundle.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
				}
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));// 切入效果并且传递结果数据
			} else {// 单个Fragment并回传数据
				Bundle bundle = new Bundle();
				bundle.putString(PARAMS_PRODCODE, vProdcode.getText().toString().trim());
				bundle.putDouble(PARAMS_COUNT, Double.valueOf(vCount.getText().toString()));
				if (getArguments().containsKey(PARAMS_POSITION)) {
					bundle.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
				}
				Intent intent = new Intent();
				// The result bundle is nested under the extra "bundle" rather than stored as
				// separate extras.
				intent.putExtra("bundle", bundle);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			// The title view is in the shared window top bar and is set only when a product name
			// was passed.
			if (getArguments() != null && getArguments().containsKey(PARAMS_PRODNAME)) {
				((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getArguments().getString(PARAMS_PRODNAME) + "");
			}
		}
	}

	/**
	 * Results sent from other fragments are ignored here.
	 */
	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
