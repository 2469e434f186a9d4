package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.Shift;

/**
 * Starts a shift or hands it over: the WindowActivity page after TackOver, with typed parameters.
 * PARAMS_TYPE Shift.VALUE_TYPE_ON starts one with the cash put in the drawer (the last shift's
 * total is offered) and answers PARAMS_TYPE Shift.VALUE_VALID_ON with PARAMS_RESULT, false when it
 * is closed, in the "bundle" result. Shift.VALUE_TYPE_OFF shows the totals of the shift's paid
 * orders and closes the shift, after which the staff is signed out for the next one. The shift
 * goes to the backend (uploadShift) each time, for the shift list and the hand-over notices.
 */
public class Shifts extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String PARAMS_TYPE = "veltatia.salewell.pages.Shifts.PARAMS_TYPE";
	public static final String PARAMS_RESULT = "veltatia.salewell.pages.Shifts.PARAMS_RESULT";
	private static final DecimalFormat MONEY = new DecimalFormat("0.00");

	private TextView vWish, vBanci, vOper, vJihao, vPaidFee, vBankFee, vTicketNum, vScoreFee, vShiftFee, vCashFee, vDiscFee, vDangbanTime,
			vShiftTime, vOnTime;
	private EditText vDanbanFee;
	private Button vSubmit;

	private int mType;
	/** The shift being started, or the open shift with its closing values. */
	private ContentValues mShift;
	private ContentValues mUpdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shifts_page, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		mType = getArguments() != null ? getArguments().getInt(PARAMS_TYPE, Shift.VALUE_TYPE_ON) : Shift.VALUE_TYPE_ON;
		View v = getView();
		vWish = (TextView) v.findViewById(R.id.shifts_shift);
		vBanci = (TextView) v.findViewById(R.id.pici);
		vOper = (TextView) v.findViewById(R.id.operation);
		vJihao = (TextView) v.findViewById(R.id.jihao);
		vDanbanFee = (EditText) v.findViewById(R.id.money);
		vPaidFee = (TextView) v.findViewById(R.id.shishou);
		vBankFee = (TextView) v.findViewById(R.id.card);
		vTicketNum = (TextView) v.findViewById(R.id.piaoshu);
		vScoreFee = (TextView) v.findViewById(R.id.sendmoney);
		vShiftFee = (TextView) v.findViewById(R.id.jiaobanchash);
		vCashFee = (TextView) v.findViewById(R.id.cash);
		vDiscFee = (TextView) v.findViewById(R.id.zekou);
		vDangbanTime = (TextView) v.findViewById(R.id.dangbantime);
		vShiftTime = (TextView) v.findViewById(R.id.jiaobantime);
		vOnTime = (TextView) v.findViewById(R.id.leiji);
		vSubmit = (Button) v.findViewById(R.id.tvsure);
		vSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dh = new DatabaseHelper(activity);
				if (mType == Shift.VALUE_TYPE_OFF) {
					queryShift(dh);
				} else {
					mShift = Shift.getStartShiftContentValues();
					List<ContentValues> prev = Shift.queryPrev(dh.getDb());
					Double all = prev.isEmpty() ? null : prev.get(0).getAsDouble("sf_allamount");
					mShift.put("sf_currmount", all == null ? 0 : all);
				}
				dh.getDb().close();
				dh.close();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isDestroy) {
							show();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	/** The open shift and its totals from the store's paid orders since it started. */
	private void queryShift(DatabaseHelper dh) {
		List<ContentValues> open = Shift.shiftQuery(dh.getDb());
		if (open.isEmpty()) {
			return;
		}
		mShift = open.get(0);
		mUpdate = Shift.getEndShiftContentValues();
		List<ContentValues> orders = ProductSellOrder.shiftAaccountQuery(dh.getDb(), mShift.getAsString("sf_curtime"), mUpdate.getAsString("sf_shifttime"));
		double total = 0, paid = 0, bank = 0, gift = 0, fraction = 0, scan = 0;
		for (ContentValues c : orders) {
			total = DoubleMethod.add(total, c.getAsDouble("so_sellprice"));
			paid = DoubleMethod.add(paid, c.getAsDouble("so_totalprice"));
			fraction = DoubleMethod.add(fraction, c.getAsDouble("so_fraction"));
			int paytype = c.getAsInteger("so_paytype");
			// WeChat and Alipay scans count with the bank; a card, balance or other-card order
			// is not cash at all, and a combined order takes its cash part alone.
			if (paytype == Config._ORDER_PAY_SCANNER_WECHAT || paytype == Config._ORDER_PAY_SCANNER_ALIPAY) {
				scan = DoubleMethod.add(scan, c.getAsDouble("so_totalprice"));
			} else if (paytype != Config._ORDER_PAY_CASH) {
				Double cash = c.getAsDouble("so_cashprice");
				bank = DoubleMethod.add(bank, DoubleMethod.sub(c.getAsDouble("so_totalprice"), paytype == Config._ORDER_PAY_MANY && cash != null ? cash : 0));
			}
		}
		double cashfee = DoubleMethod.sub(DoubleMethod.sub(paid, bank), scan);
		double discfee = DoubleMethod.sub(DoubleMethod.sub(total, paid), fraction);
		gift = DoubleMethod.add(gift, fraction);
		mUpdate.put("sf_invoice", orders.size());
		mUpdate.put("sf_giftamount", gift);
		mUpdate.put("sf_bankamount", DoubleMethod.add(bank, scan));
		mUpdate.put("sf_cashamount", cashfee);
		mUpdate.put("sf_disamount", discfee);
		// What the drawer should hold: the sales of the shift and the cash it started with.
		mUpdate.put("sf_allamount", DoubleMethod.add(paid, mShift.getAsDouble("sf_currmount")));
		mUpdate.put("paid", paid);
	}

	private void show() {
		if (mShift == null) {
			// Nothing to hand over: the page closes when the prompt is confirmed.
			mPrompt = new Prompt(getActivity(), vSubmit).setSureButton(getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setActionResult(false);
				}
			}).setText(getString(R.string.shifts_none)).show();
			return;
		}
		ContentValues values = mUpdate != null ? mUpdate : mShift;
		vWish.setVisibility(mUpdate == null ? View.VISIBLE : View.INVISIBLE);
		vBanci.setText(mShift.getAsString("sf_shiftno"));
		vOper.setText(mShift.getAsString("sf_operuser"));
		vJihao.setText(mShift.getAsString("sf_machine"));
		vDanbanFee.setText(MONEY.format(mShift.getAsDouble("sf_currmount")));
		vDanbanFee.setEnabled(mUpdate == null);
		vPaidFee.setText(MONEY.format(mUpdate == null ? 0 : mUpdate.getAsDouble("paid")));
		vBankFee.setText(MONEY.format(values.getAsDouble("sf_bankamount")));
		vTicketNum.setText("" + values.getAsInteger("sf_invoice"));
		vScoreFee.setText(MONEY.format(values.getAsDouble("sf_giftamount")));
		vShiftFee.setText(MONEY.format(values.getAsDouble("sf_allamount")));
		vCashFee.setText(MONEY.format(values.getAsDouble("sf_cashamount")));
		vDiscFee.setText(MONEY.format(values.getAsDouble("sf_disamount")));
		vDangbanTime.setText(mShift.getAsString("sf_curtime"));
		if (mUpdate != null) {
			int[] t = Function.getTimeBetween(mShift.getAsString("sf_curtime"), mUpdate.getAsString("sf_shifttime"));
			vShiftTime.setText(mUpdate.getAsString("sf_shifttime"));
			vOnTime.setText(getString(R.string.shifts_duration, (t[0] > 0 ? t[0] + "天" : "") + t[1], t[2]));
		}
		vSubmit.setText(getString(mUpdate == null ? R.string.tackover_qrdb : R.string.tackover_title));
	}

	private void confirm() {
		if (mShift == null) {
			return;
		}
		final boolean start = mUpdate == null;
		mPrompt = new Prompt(getActivity(), vSubmit).setSureButton(getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (start) {
					startSubmit();
				} else {
					handOverSubmit();
				}
			}
		}).setCloseButton(getString(R.string.close), null)
				.setText(getString(start ? R.string.tackover_confirm_danban : R.string.tackover_confirm_shift)).show();
	}

	private void startSubmit() {
		String fee = vDanbanFee.getText().toString().trim();
		if (!ValidData.validPrice(fee)) {
			showTips(getString(R.string.tackover_error_dangbanfee));
			return;
		}
		mShift.put("sf_currmount", Double.valueOf(fee));
		DatabaseHelper dh = getDh();
		boolean saved = Shift.insert(dh.getDb(), mShift);
		dbDestory(dh);
		if (!saved) {
			showTips(getString(R.string.tackover_danban_fail));
			return;
		}
		upload(mShift);
		UserAuth.setShiftState(Shift.VALUE_VALID_ON);
		setActionResult(true);
	}

	private void handOverSubmit() {
		ContentValues update = new ContentValues(mUpdate);
		update.remove("paid");
		DatabaseHelper dh = getDh();
		boolean saved = Shift.updateById(dh.getDb(), update, mShift.getAsInteger("sf_id"));
		dbDestory(dh);
		if (!saved) {
			showTips(getString(R.string.tackover_shift_fail));
			return;
		}
		mShift.putAll(update);
		upload(mShift);
		UserAuth.setShiftState(0);
		UserAuth.loginOut(getActivity());
		getActivity().finish();
	}

	/**
	 * Sends the shift to the backend, which keeps it for the shift list and the hand-over notices;
	 * the shift stands locally whether or not it arrives.
	 */
	private void upload(final ContentValues shift) {
		final Activity activity = getActivity();
		final Bundle login = UserAuth.getLoginInfo();
		Thread send = new Thread() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject row = new JSONObject();
				try {
					for (Iterator<String> k = shift.keySet().iterator(); k.hasNext();) {
						String key = k.next();
						row.put(key, shift.get(key));
					}
				} catch (JSONException e) {
					return;
				}
				map.put("shift", row);
				map.put("appversion", Function.getVersionCode(activity) + "_" + Function.getVersionName(activity));
				map.put("appos", "android_pad_snack");
				map.put("oper", login.getString("user"));
				map.put("deviceid", login.getString("deviceid"));
				map.put("merchantid", login.getInt("merchantid"));
				map.put("storeid", login.getInt("storeid"));
				String act = "uploadShift";
				HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, Function.getPostParam(act, Function.getP(map), Function.getSign(act, map)));
			}
		};
		send.start();
		try {
			// The hand-over signs the staff out next, so the shift is sent before the page goes on.
			send.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Answers the start request: its type and whether a shift is now on. */
	private void setActionResult(boolean result) {
		Bundle b = new Bundle();
		b.putInt(PARAMS_TYPE, Shift.VALUE_VALID_ON);
		b.putBoolean(PARAMS_RESULT, result);
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", b));
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onTitle() {
		TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		title.setText(getString(mType == Shift.VALUE_TYPE_OFF ? R.string.tackover_title : R.string.tackover_title_on));
		title.setVisibility(View.VISIBLE);
		Button close = (Button) getActivity().findViewById(R.id.windowTop_close);
		close.setText(getString(R.string.cancel));
		close.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackClick() {
		onCloseClick();
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	/** Closing a start request answers that no shift is on; closing the hand-over just leaves it. */
	@Override
	public void onCloseClick() {
		if (mType == Shift.VALUE_TYPE_OFF) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			setActionResult(false);
		}
	}
}
