/*
 * Lets the user set a comparison condition for each metric passed in by the launching intent, then
 * hands the conditions back. onCreate reads the chosen keys and clears the shared static results.
 * initView and initLinearlayout bind the views, and handleShow reveals one row per chosen key.
 * Tapping a row's operator label opens a popup for switching between "=", ">" and "<". Save checks
 * the inputs, then appends one map per key to conditions and one readable clause to show, and
 * finishes with result code 2.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowConditionSetting extends Activity {
	private EditText et_saleMoney;
	private EditText et_purPrice;
	private EditText et_saleNumber;
	private EditText et_takeMoney;
	private EditText et_maoli;
	private EditText et_mll;
	private EditText et_rmts;
	private EditText et_zxts;
	private EditText et_ths;
	private EditText et_hhs;
	private EditText et_bhcs;
	private EditText et_ksje;
	private EditText et_lxxsts;

	private TextView tv_xsje;
	private TextView tv_jhj;
	private TextView tv_yss;
	private TextView tv_zyzj;
	private TextView tv_ml;
	private TextView tv_mll;
	private TextView tv_rmts;
	private TextView tv_zxts;
	private TextView tv_ths;
	private TextView tv_hhs;
	private TextView tv_bhcs;
	private TextView tv_ksje;
	private TextView tv_lxxsts;
	private LinearLayout xsje;
	private LinearLayout jhj;
	private LinearLayout yss;
	private LinearLayout zyzj;
	private LinearLayout ml;
	private LinearLayout mll;
	private LinearLayout rmts;
	private LinearLayout zxts;
	private LinearLayout ths;
	private LinearLayout hhs;
	private LinearLayout bhcs;
	private LinearLayout ksje;
	private LinearLayout lxxsts;
	private TextView tv_window;
	private LinearLayout windowBack;
	private LinearLayout windowSave;

	/**
	 * Metric keys picked by the caller; onCreate replaces this list with the intent's "choose"
	 * extra, which handleShow and the save loop then read.
	 */
	private ArrayList<String> choose = new ArrayList<String>();

	private PopupWindow ppWindow;
	private Toast mToast;
	private Context mContext;
	/**
	 * Output of a save: one map per matched key with "name", "condition" (operator text) and
	 * "number" (raw input text). Being public static, it can still be read after this activity
	 * finishes.
	 */
	public static List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
    /**
     * Human-readable form of conditions. Each clause ends with the "     且     " separator, so a
     * non-empty value always ends with it too.
     */
    public static String show = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showconditionsetting);
		// The launching intent must carry a "choose" extra that is an ArrayList of String. If the
		// intent has no extras, getExtras() returns null and this line throws.
		choose = (ArrayList<String>) getIntent().getExtras().get("choose");
		Log.e("QAZ", choose.toString());
		// The static results survive earlier launches, so they are reset here before the user can
		// save again. Otherwise a second save would append to the first one's entries.
		conditions.clear();
		show = "";
		initView();
	}

	private void initView() {
		// The application context is kept only for building toasts in showToast.
		mContext = getApplicationContext();
		et_saleMoney = (EditText) findViewById(R.id.note_et_saleMoney);
		et_purPrice = (EditText) findViewById(R.id.note_et_purPrice);
		et_saleNumber = (EditText) findViewById(R.id.note_et_saleNumber);
		et_takeMoney = (EditText) findViewById(R.id.note_et_takeMoney);
		et_maoli = (EditText) findViewById(R.id.note_et_maoli);
		et_mll = (EditText) findViewById(R.id.note_et_maolil);
		et_rmts = (EditText) findViewById(R.id.note_et_rmts);
		et_zxts = (EditText) findViewById(R.id.note_et_zxts);
		et_ths = (EditText) findViewById(R.id.note_et_ths);
		et_hhs = (EditText) findViewById(R.id.note_et_hhs);
		et_bhcs = (EditText) findViewById(R.id.note_et_bhcs);
		et_ksje = (EditText) findViewById(R.id.note_et_ksje);
		et_lxxsts = (EditText) findViewById(R.id.note_et_lxxsts);

		tv_xsje = (TextView) findViewById(R.id.note_saleMoney);
		tv_jhj = (TextView) findViewById(R.id.note_purPrice);
		tv_yss = (TextView) findViewById(R.id.note_saleNumber);
		tv_zyzj = (TextView) findViewById(R.id.note_takeMoney);
		tv_ml = (TextView) findViewById(R.id.note_ml);
		tv_mll = (TextView) findViewById(R.id.note_mll);
		tv_rmts = (TextView) findViewById(R.id.note_rmts);
		tv_zxts = (TextView) findViewById(R.id.note_zxts);
		tv_ths = (TextView) findViewById(R.id.note_ths);
		tv_hhs = (TextView) findViewById(R.id.note_hhs);
		tv_bhcs = (TextView) findViewById(R.id.note_bhcs);
		tv_ksje = (TextView) findViewById(R.id.note_ksje);
		tv_lxxsts = (TextView) findViewById(R.id.note_lxxsts);
		// Every operator label gets a click listener; _clicks uses the view id to map it back to
		// the row's label.
		tv_xsje.setClickable(true);
		tv_jhj.setClickable(true);
		tv_yss.setClickable(true);
		tv_zyzj.setClickable(true);
		tv_ml.setClickable(true);
		tv_mll.setClickable(true);
		tv_rmts.setClickable(true);
		tv_zxts.setClickable(true);
		tv_ths.setClickable(true);
		tv_hhs.setClickable(true);
		tv_bhcs.setClickable(true);
		tv_ksje.setClickable(true);
		tv_lxxsts.setClickable(true);
		
		// A new stateless listener is made per view; all of them share the same id dispatch in
		// _clicks.onClick.
		tv_xsje.setOnClickListener(new _clicks());
		tv_jhj.setOnClickListener(new _clicks());
		tv_yss.setOnClickListener(new _clicks());
		tv_zyzj.setOnClickListener(new _clicks());
		tv_ml.setOnClickListener(new _clicks());
		tv_mll.setOnClickListener(new _clicks());
		tv_rmts.setOnClickListener(new _clicks());
		tv_zxts.setOnClickListener(new _clicks());
		tv_ths.setOnClickListener(new _clicks());
		tv_hhs.setOnClickListener(new _clicks());
		tv_bhcs.setOnClickListener(new _clicks());		
		
		tv_ksje.setOnClickListener(new _clicks());
		tv_lxxsts.setOnClickListener(new _clicks());


		// The header bar holds the title and the back and save buttons, which also go through
		// _clicks.
		tv_window = (TextView) findViewById(R.id.pur_window_title);
		tv_window.setText("条件设定");
		windowBack = (LinearLayout) findViewById(R.id.pur_window_back);
		windowSave = (LinearLayout) findViewById(R.id.pur_window_save);
		windowBack.setOnClickListener(new _clicks());
		windowSave.setOnClickListener(new _clicks());

		// Runs last because handleShow needs both the row layouts and the choose list loaded in
		// onCreate.
		initLinearlayout();
	}

	private void initLinearlayout() {
		xsje = (LinearLayout) findViewById(R.id.note_ll_xsje);
		jhj = (LinearLayout) findViewById(R.id.note_ll_jhj);
		yss = (LinearLayout) findViewById(R.id.note_ll_yss);
		zyzj = (LinearLayout) findViewById(R.id.note_ll_zyzj);
		ml = (LinearLayout) findViewById(R.id.note_ll_ml);
		mll = (LinearLayout) findViewById(R.id.note_ll_mll);
		rmts = (LinearLayout) findViewById(R.id.note_ll_rmts);
		zxts = (LinearLayout) findViewById(R.id.note_ll_zxts);
		ths = (LinearLayout) findViewById(R.id.note_ll_ths);
		hhs = (LinearLayout) findViewById(R.id.note_ll_hhs);
		bhcs = (LinearLayout) findViewById(R.id.note_ll_bhcs);
		ksje = (LinearLayout) findViewById(R.id.note_ll_ksje);
		lxxsts = (LinearLayout) findViewById(R.id.note_ll_lxxsts);
		handleShow();
	}

	/**
	 * Only shows rows; a row whose key is absent from choose keeps whatever visibility the layout
	 * gives it. Matching is exact list membership, so "ml" reveals only the ml row and not mll.
	 */
	private void handleShow() {
		if (choose.contains("xsje")) {
			xsje.setVisibility(View.VISIBLE);
		}
		if (choose.contains("jhj")) {
			jhj.setVisibility(View.VISIBLE);
		}
		if (choose.contains("yss")) {
			yss.setVisibility(View.VISIBLE);
		}
		if (choose.contains("zyzj")) {
			zyzj.setVisibility(View.VISIBLE);
		}
		if (choose.contains("ml")) {
			ml.setVisibility(View.VISIBLE);
		}
		if (choose.contains("mll")) {
			mll.setVisibility(View.VISIBLE);
		}
		if (choose.contains("rmts")) {
			rmts.setVisibility(View.VISIBLE);
		}
		if (choose.contains("ths")) {
			ths.setVisibility(View.VISIBLE);
		}
		if (choose.contains("ths")) {
			ths.setVisibility(View.VISIBLE);
		}
		if (choose.contains("hhs")) {
			hhs.setVisibility(View.VISIBLE);
		}
		if (choose.contains("bhcs")) {
			bhcs.setVisibility(View.VISIBLE);
		}
		if (choose.contains("ksje")) {
			ksje.setVisibility(View.VISIBLE);
		}
		if (choose.contains("lxxsts")) {
			lxxsts.setVisibility(View.VISIBLE);
		}
		if (choose.contains("zxts")) {
			zxts.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Builds a fresh popup under the tapped operator label, each time it is called. Its two
	 * entries offer the two operators other than the current one. Picking one swaps it with the
	 * label's text, so the label always shows the selected operator.
	 */
	private void popWindow(View parent) {
		View popView = null;
		ppWindow = null;
		if (ppWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popView = inflater.inflate(R.layout.selectcondition, null);
			ppWindow = new PopupWindow(popView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ppWindow.setTouchable(true);
			ppWindow.setFocusable(true);
			// A background drawable, here fully transparent, is set so that outside touches can
			// dismiss the popup on platform versions that require one.
			ppWindow.setBackgroundDrawable(new ColorDrawable(0));
			ppWindow.setOutsideTouchable(true);
			ppWindow.showAsDropDown(parent);
			final TextView equals = (TextView) popView
					.findViewById(R.id.droplist_center);
			final TextView greater = (TextView) popView
					.findViewById(R.id.droplist_down);
			// Looks the label up again by the parent's id, which yields the parent itself when ids
			// in the layout are unique.
			final TextView defaul = (TextView) findViewById(parent.getId());
			final String now;
			now = defaul.getText().toString();
			// Example: the label shows "=", so the entries become ">" and "<". If the label holds
			// any other text, the entries keep the texts from the selectcondition layout.
			if (now.equals("=")) {
				equals.setText(">");
				greater.setText("<");
			} else if (now.equals(">")) {
				equals.setText("=");
				greater.setText("<");
			} else if (now.equals("<")) {
				equals.setText(">");
				greater.setText("=");
			}
			// Choosing the lower entry moves its operator onto the label. For example, label "="
			// with lower entry "<" leaves the label at "<", then dismisses the popup.
			greater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					defaul.setText(greater.getText().toString());
					greater.setText(now);
					ppWindow.dismiss();
				}
			});
			// Same swap for the middle entry: the label takes its text and the entry takes the old
			// operator held in now.
			equals.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					System.out.println(""+now);
					System.out.println(equals.getText().toString());
					defaul.setText(equals.getText().toString());
					equals.setText(now);
					ppWindow.dismiss();
					
					System.out.println("center---"+equals.getText().toString());
					System.out.println("down---"+greater.getText().toString());
					System.out.println("top---"+defaul.getText().toString());
					

				}
			});
		}
	}

	/**
	 * Counts the input fields whose trimmed text is non-empty, across every field and not just the
	 * visible ones. Save may go on only when exactly four fields are filled; three or five both
	 * return false.
	 */
	private boolean checkNow() {
		int count = 0;
		if (et_saleMoney.getText().toString().trim().length() > 0&&!et_saleMoney.getText().toString().trim().equals(0)) {count++;}
		if (et_purPrice.getText().toString().trim().length() > 0&&!et_purPrice.getText().toString().trim().equals(0)) {count++;}
		if (et_saleNumber.getText().toString().trim().length() > 0&&!et_saleNumber.getText().toString().trim().equals(0)) {count++;}
		if (et_takeMoney.getText().toString().trim().length() > 0&&!et_takeMoney.getText().toString().trim().equals(0)) {count++;}
		if (et_maoli.getText().toString().trim().length() > 0&&!et_maoli.getText().toString().trim().equals(0)) {count++;}
		if (et_mll.getText().toString().trim().length() > 0&&!et_mll.getText().toString().trim().equals(0)) {count++;}
		if (et_rmts.getText().toString().trim().length() > 0&&!et_rmts.getText().toString().trim().equals(0)) {count++;}
		if (et_zxts.getText().toString().trim().length() > 0&&!et_zxts.getText().toString().trim().equals(0)) {count++;}
		if (et_ths.getText().toString().trim().length() > 0&&!et_ths.getText().toString().trim().equals(0)) {count++;}
		if (et_hhs.getText().toString().trim().length() > 0&&!et_hhs.getText().toString().trim().equals(0)) {count++;}
		if (et_bhcs.getText().toString().trim().length() > 0&&!et_bhcs.getText().toString().trim().equals(0)) {count++;}
		if (et_ksje.getText().toString().trim().length() > 0&&!et_ksje.getText().toString().trim().equals(0)) {count++;}
		if (et_lxxsts.getText().toString().trim().length() > 0&&!et_lxxsts.getText().toString().trim().equals(0)) {count++;}
		if (count == 4) {
			return true;
		}
		return false;
	}


	/**
	 * One listener type for every clickable view in this screen; it dispatches on the view id, so
	 * a view whose id is not listed does nothing.
	 */
	private class _clicks implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Each operator label opens the popup anchored to itself, so the chosen operator is
			// written back to that same label.
			if (v.getId() == R.id.note_saleMoney) {
				popWindow(tv_xsje);
				System.out.println("fucks");
			} else if (v.getId() == R.id.note_purPrice) {
				popWindow(tv_jhj);
				System.out.println("fuckx");
			} else if (v.getId() == R.id.note_saleNumber) {
				popWindow(tv_yss);
			} else if (v.getId() == R.id.note_takeMoney) {
				popWindow(tv_zyzj);
			} else if (v.getId() == R.id.note_ml) {
				popWindow(tv_ml);
			} else if (v.getId() == R.id.note_mll) {
				popWindow(tv_mll);
			} else if (v.getId() == R.id.note_rmts) {
				popWindow(tv_rmts);
			} else if (v.getId() == R.id.note_zxts) {
				popWindow(tv_zxts);
			} else if (v.getId() == R.id.note_ths) {
				popWindow(tv_ths);
			} else if (v.getId() == R.id.note_hhs) {
				popWindow(tv_hhs);
			} else if (v.getId() == R.id.note_bhcs) {
				popWindow(tv_bhcs);
			} else if (v.getId() == R.id.note_ksje) {
				popWindow(tv_ksje);
			} else if (v.getId() == R.id.note_lxxsts) {
				popWindow(tv_lxxsts);
			} 
			else if (v.getId() == R.id.pur_window_back) {
				finish();
			} else if (v.getId() == R.id.pur_window_save) {
				// Runs once per chosen key, in the order the caller listed them, and every if
				// below is tested against that one key. So entries in conditions and clauses in
				// show follow the order of choose. With an empty choose list nothing is added, yet
				// the activity still returns result code 2.
				for (int i = 0; i < choose.size(); i++) {
					// The field texts do not change while the loop runs, so this gives the same
					// answer on every pass. Either it stops on the first pass, before anything is
					// added, or it never stops.
					if (!checkNow()) {
						showToast("数据不完整!");
						return;
					}

					// Entries are tested by substring, except "ml", which is matched by equality
					// because "mll" contains it.
					if (choose.get(i).contains("xsje")) {
						String saleMoney = tv_xsje.getText().toString();
						if (saleMoney.equals("=")) {
							;
						} else if (saleMoney.equals(">")) {
							;
						} else if (saleMoney.equals("<")) {
							;
						}
						// A new map per condition. The number is stored as untrimmed text and is
						// not parsed here, so a non-numeric value passes through as it is.
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "xsje");
						mm.put("condition", saleMoney);
						mm.put("number", et_saleMoney.getText().toString());
						conditions.add(mm);
						// Example: key "xsje" with operator ">" and input "100" appends "销售金额>100
						// 且     " to show.
						ShowConditionSetting.show=ShowConditionSetting.show+"销售金额"+saleMoney+et_saleMoney.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("jhj")) {
						String purPrice = tv_jhj.getText().toString();
						if (purPrice.equals("=")) {
							;
						} else if (purPrice.equals(">")) {
							;
						} else if (purPrice.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "jhj");
						mm.put("condition", purPrice);
						mm.put("number", et_purPrice.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+" 进货价"+purPrice+et_purPrice.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("yss")) {
						String saleNumber = tv_yss.getText().toString();
						if (saleNumber.equals("=")) {
							;
						} else if (saleNumber.equals("<")) {
							;
						} else if (saleNumber.equals(">")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "yss");
						mm.put("condition", saleNumber);
						mm.put("number", et_saleNumber.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"已售数"+saleNumber+et_saleNumber.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("zyzj")) {
						String takeMoney = tv_zyzj.getText().toString();
						if (takeMoney.equals("=")) {
							;
						} else if (takeMoney.equals("<")) {
							;
						} else if (takeMoney.equals(">")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "zyzj");
						mm.put("condition", takeMoney);
						mm.put("number", et_takeMoney.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"占用资金"+takeMoney+et_takeMoney.getText().toString()+"     且     ";
					}
					if (choose.get(i).equals("ml")) {
						String maoli = tv_ml.getText().toString();
						if (maoli.equals("=")) {
							;
						} else if (maoli.equals("<")) {
							;
						} else if (maoli.equals(">")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "ml");
						mm.put("condition", maoli);
						mm.put("number", et_maoli.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"毛利"+maoli+et_maoli.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("mll")) {
						// Unlike the other operators, this one is trimmed before it is stored and
						// compared.
						String mll = tv_mll.getText().toString().trim();
						if (mll.equals("=")) {
							;
						} else if (mll.equals(">")) {
							;
						} else if (mll.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "mll");
						mm.put("condition", mll);
						mm.put("number", et_mll.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"毛利率"+mll+et_mll.getText().toString().trim()+"     且     ";
					}
					if (choose.get(i).contains("rmts")) {
						String rmts = tv_rmts.getText().toString();
						if (rmts.equals("=")) {
							;
						} else if (rmts.equals(">")) {
							;
						} else if (rmts.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "rmts");
						mm.put("condition", rmts);
						mm.put("number", et_rmts.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"热卖天数"+rmts+et_rmts.getText().toString().trim()+"     且     ";
					}
					if (choose.get(i).contains("zxts")) {
						String zxts = tv_zxts.getText().toString();
						if (zxts.equals("=")) {
							;
						} else if (zxts.equals(">")) {
							;
						} else if (zxts.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "zxts");
						mm.put("condition", zxts);
						mm.put("number", et_zxts.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"滞销天数"+zxts+et_zxts.getText().toString().trim()+"     且     ";
					}
					if (choose.get(i).contains("ths")) {
						String ths = tv_ths.getText().toString();
						if (ths.equals("=")) {
							;
						} else if (ths.equals(">")) {
							;
						} else if (ths.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "ths");
						mm.put("condition", ths);
						mm.put("number", et_ths.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"退换数"+ths+et_ths.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("hhs")) {
						String hhs = tv_hhs.getText().toString();
						if (hhs.equals("=")) {
							;
						} else if (hhs.equals(">")) {
							;
						} else if (hhs.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "hhs");
						mm.put("condition", hhs);
						mm.put("number", et_hhs.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"换货数"+hhs+et_hhs.getText().toString().trim()+"     且     ";
					}
					if (choose.get(i).contains("bhcs")) {
						String bhcs = tv_bhcs.getText().toString();
						if (bhcs.equals("=")) {
							;
						} else if (bhcs.equals(">")) {
							;
						} else if (bhcs.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "bhcs");
						mm.put("condition", bhcs);
						mm.put("number", et_bhcs.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+" 补货次数"+bhcs+et_bhcs.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("ksje")) {
						String ksje = tv_ksje.getText().toString();
						if (ksje.equals("=")) {
							;
						} else if (ksje.equals(">")) {
							;
						} else if (ksje.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "ksje");
						mm.put("condition", ksje);
						mm.put("number", et_ksje.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"亏损金额"+ksje+et_ksje.getText().toString()+"     且     ";
					}
					if (choose.get(i).contains("lxxsts")) {
						String lxxsts = tv_lxxsts.getText().toString();
						if (lxxsts.equals("=")) {
							;
						} else if (lxxsts.equals(">")) {
							;
						} else if (lxxsts.equals("<")) {
							;
						}
						Map<String, Object> mm = new HashMap<String, Object>();
						mm.put("name", "lxxsts");
						mm.put("condition", lxxsts);
						mm.put("number", et_lxxsts.getText().toString());
						conditions.add(mm);
						ShowConditionSetting.show=ShowConditionSetting.show+"连续销售天数"+lxxsts+et_lxxsts.getText().toString()+"     且     ";
					}
				}
				// 设置设置成功的标识
				setResult(2);
				Log.e("QAZ", "l,,cx,vx, c,  ");
				// Closes the screen with result code 2 set just above. No data intent is attached,
				// so the results travel only through the static conditions and show.
				finish();
			}
		}
	}

	/**
	 * Cancels any toast still on screen before showing the new one, so repeated messages replace
	 * each other instead of queuing.
	 */
	private void showToast(String title) {
		// instanceof is false while mToast is null, so the first call skips the cancel.
		if (mToast instanceof Toast) {
			mToast.cancel();
		}
		mToast = Toast.makeText(mContext, title, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
}
