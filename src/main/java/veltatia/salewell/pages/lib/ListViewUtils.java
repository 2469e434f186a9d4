/*
 * Abstract fragment that shows a progress area over a list and fills the list from data supplied
 * by a subclass. onActivityCreated fixes the order: it asks the subclass for a name, binds the
 * views, shows the progress area, then builds the adapter. Only the name "RestoreAdjustLocation"
 * leads to an adapter being built from arrayData and the progress area being hidden. For any other
 * name the adapter stays null and the host activity is asked to finish.
 */
package veltatia.salewell.pages.lib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import veltatia.salewell.pages.R;

/**
 * android 顶端列表
 */
@SuppressLint("ValidFragment")
public abstract class ListViewUtils extends BasicFragment{
	private RadioAdapter mAdapter;
	private ListView lv;
	private RelativeLayout progress;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_tools, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String className = ClassName();
		// An empty name asks the host activity to finish, and execution still continues into the
		// steps below.
		if(className.equals("")){getActivity().finish();}
		// initView must run before show, because show dereferences the progress view that initView
		// looks up.
		initView();
		show();
		initAdapter(className);
	}

	
	/**
	 * 加载列表
	 */
	private void initAdapter(String className) {
		if(className.equals("RestoreAdjustLocation")){
			// arrayData is called twice here, once for the null check and once to build the
			// adapter.
			if (arrayData()==null) {getActivity().finish();}
			initAdapter(arrayData());
			hide();
		}
		if (this.mAdapter == null) {getActivity().finish();}
		this.lv.setAdapter(this.mAdapter);
	}

	
	/**
	 * 获取列表内容
	 */
	public String getPostionString(){
		// Delegates to the adapter, so it relies on initAdapter having already set mAdapter.
		return mAdapter.getContent();
	}
	
	
	/**
	 * 初始化 列表
	 * @param arrayData
	 * 
	 */
	private RadioAdapter initAdapter(String[] arrayData) {
		// The adapter is created only once; later calls return the existing adapter and ignore the
		// new array.
		if(mAdapter == null){
			mAdapter = new RadioAdapter(getActivity(), arrayData);
		}
		return mAdapter;
	}
	
	//初始化控件
	private void initView() {
		// Both views are looked up through the activity rather than the fragment's own root view,
		// so the inflated layout must already be attached.
		this.progress = (RelativeLayout) getActivity().findViewById(R.id.member_toll_progressRoot);
		this.lv = (ListView) getActivity().findViewById(R.id.member_tool_listview);
		
	}

	/**
	 * 显示进度框
	 */
	protected void show() {
		progress.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏进度框
	 */
	protected void hide() {
		progress.setVisibility(View.GONE);
	}
	
	public abstract String[] arrayData();
	public abstract List<String> listArrayData();
	public abstract String ClassName();
}
