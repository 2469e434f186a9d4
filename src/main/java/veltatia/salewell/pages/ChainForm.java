package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the chain module's forms (NewStore, StaffNew1 and their edit forms): the form is checked,
 * confirmed, sent to the chain server and then written to the local table, and the window finishes
 * with RESULT_OK for the list that opened it.
 */
abstract class ChainForm extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	private final int mLayout, mTitle, mEditTitle;
	private final String mWhat;

	ChainForm(int layout, int title, int editTitle, String what) {
		mLayout = layout;
		mTitle = title;
		mEditTitle = editTitle;
		mWhat = what;
	}

	/** The edit forms work on the record in their arguments. */
	protected boolean isEdit() {
		return false;
	}

	/** The first rule the form breaks, or null. */
	protected abstract String check();

	/** The server action and its keys (besides the login's identity) for the form. */
	protected abstract String act();

	protected abstract Map<String, Object> params();

	/** Writes the record saved with params to the local table, with the server's reply; false when that failed. */
	protected abstract boolean write(SQLiteDatabase db, Map<String, Object> params, JSONObject reply) throws JSONException;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(mLayout, container, false);
	}

	protected String text(EditText v) {
		return v.getText().toString().trim();
	}

	private String what() {
		return (isEdit() ? "修改" : "新增") + mWhat;
	}

	protected void confirm() {
		if (isDestroy) return;
		closeShoftInputMode();

		String mesg = check();
		if (mesg != null) {
			mPrompt = new Prompt(getActivity(), getView()).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
			return;
		}
		mPrompt = new Prompt(getActivity(), getView()).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoading = new Loading(getActivity(), getView());
				mLoading.setText("正在保存");
				mLoading.show();
				new asyncTask().execute();
			}
		}).setCloseButton(getResources().getString(R.string.close), null).setText("确认要" + what() + "吗？").show();
	}

	private ResultClass save(Context ctx, String act, Map<String, Object> map) {
		ResultClass rc = ChainList.post(ctx, act, map, what() + "失败");
		if (!rc.result) return rc;
		try {
			DatabaseHelper dh = new DatabaseHelper(ctx);
			try {
				rc.result = write(dh.getDb(), map, new JSONObject(rc.mesg));
			} finally {
				dbDestory(dh);
			}
			rc.mesg = rc.result ? what() + "成功" : what() + "已经保存于云端，本地保存失败。";
		} catch (JSONException e) {
			rc.result = false;
			rc.mesg = what() + "失败(数据解析异常)";
		}
		return rc;
	}

	/** Hands RESULT_OK to the list that opened the window. */
	protected void success() {
		getActivity().setResult(Activity.RESULT_OK, new Intent());
		onBackClick();
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	@Override
	public void onBackClick() {
		if (isDestroy) return;
		closeShoftInputMode();
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		confirm();
	}

	@Override
	public void onFinishClick() {
		confirm();
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public void onTitle() {
		if (isDestroy) return;
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(isEdit() ? mEditTitle : mTitle);
		WindowFrameTop top = WindowFrameTop.getWindowFrameTop();
		if (top != null) {
			top.showCenterTitle();
			top.showBack();
			top.showFinish();
		}
	}

	private class asyncTask extends AsyncTask<Integer, Integer, ResultClass> {
		// Taken on the UI thread: the page may be gone before the request ends.
		private final Context mContext = getActivity().getApplicationContext();
		private final String mAct = act();
		private final Map<String, Object> mParams = params();

		@Override
		protected ResultClass doInBackground(Integer... params) {
			return save(mContext, mAct, mParams);
		}

		@Override
		protected void onPostExecute(ResultClass rc) {
			if (isDestroy) return;
			removeLoading();
			if (rc.result) {
				showTips(rc.mesg);
				success();
			} else {
				mPrompt = new Prompt(getActivity(), getView()).setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
			}
		}
	}
}
