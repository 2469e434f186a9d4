/*
 * Shows a fixed list of 19 statistic columns and lets the user pick one for condition slot one,
 * two or three, where the slot comes from the "condition" argument. Each tap writes the label, the
 * column key and a money flag into the static state on AdvancedQuery (BUNDLE_DATA, conditionData,
 * conditionData2, isMoney). If another slot already holds the same key, the tap shows a toast,
 * clears this slot and stays on the list. Otherwise it returns to AdvancedSettingFrg. The
 * arguments are read in onActivityCreated, and the click handler relies on them on every tap.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import veltatia.salewell.pages.lib.LSToast;

public class AdvancedCondition extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	private Bundle bd = null;
	private ListView mylistview;
	private LSToast mToast;
	/**
	 * mList and mList2 are parallel arrays: index i of each describes the same column, with the
	 * label shown and the key stored. An entry added to one must be added to the other at the same
	 * index, because getCount uses the mList length.
	 */
	private String [] mList = {
			"进货数量","销售数量","采购单价",
			"采购总额","销售单价","销售总额",
			"销售总毛利率","销售总毛利","亏损金额",
			"断货天数","进货次数","退换货数量",
			"零售折扣","批发数","现金支付",
			"刷卡支付","多样性支付","供应商数","库存数量"
            };
	
	private String [] mList2= {
			"pp_buyamount","sellNumber","pp_buyprice",
			"buyprices","sellPrice","sellPriceTotal",
			"maolilv","sellMaoli","sellMaoliLoss",
			"dhts","counts","rreserve",
			"pd_discount","sd_wholeamount","cashPay",
			"cardPay","diversifyPay","supplierNumber","storeNumber"	};

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list view is looked up later through the activity in initView, so that lookup runs
		// from onActivityCreated, after this view exists.
		return inflater.inflate(R.layout.tj_setting_condition , container,false);
	}

	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		mylistview.setAdapter(new ListAdapter(getActivity()));
		// The click handler calls getString("condition").equals(...) on these arguments, so the
		// fragment must be created with a non-null bundle holding "condition".
		bd = getArguments();
	}

	private void initView(){
		mylistview =(ListView)getActivity().findViewById(R.id.condition_lv);
		mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
					//选择的条件1
					if(bd.getString("condition").equals("one")){
						//如果是金额类型 需要格式化显示
						String col = mList[position];
						// The money flag comes from the label's last character: a label ending in
						// 额, 价, 付 or 利 marks its slot as money. For example, 采购单价 ends in 价, so
						// isMoney[0] becomes true and AdvancedList shows the value as ￥ with two
						// decimals.
						String info = col.substring((col.length()-1), col.length());
						if(info.equals("额")||info.equals("价")||info.equals("付")||info.equals("利")){
							AdvancedQuery.isMoney[0] = true;
						}else{
							AdvancedQuery.isMoney[0]=false;
						}
						
						// The label and key are stored before the duplicate checks, so each
						// rejecting branch below must reset all three stores to "".
						AdvancedQuery.BUNDLE_DATA.putString("conditionOne", mList[position]);
						AdvancedQuery.conditionData2[0] = mList2[position];
						AdvancedQuery.conditionData[0] = mList[position];

						//检测是否有相同的列名称
						if(AdvancedQuery.conditionData2[0].equals(AdvancedQuery.conditionData2[1])&&
								!AdvancedQuery.conditionData2[0].equals("")){
							showTips("不能与条件2的名称相同，请重新选择！");
							AdvancedQuery.BUNDLE_DATA.putString("conditionOne", "");
							AdvancedQuery.conditionData[0] = "";
							AdvancedQuery.conditionData2[0] = "";		
							// Returning here skips the navigation at the end, so the user stays on
							// this list to choose again.
							return;
						}

						if(AdvancedQuery.conditionData2[2].equals(AdvancedQuery.conditionData2[0])&&
								!AdvancedQuery.conditionData2[0].equals("")){
							showTips("不能与条件3的名称相同，请重新选择！");
							AdvancedQuery.BUNDLE_DATA.putString("conditionOne", "");
							AdvancedQuery.conditionData[0] = "";
							AdvancedQuery.conditionData2[0] = "";		
							return;
						}		
					}else if(bd.getString("condition").equals("two")){

						String col = mList[position];
						String info = col.substring((col.length()-1), col.length());
						if(info.equals("额")||info.equals("价")||info.equals("付")||info.equals("利")){
							AdvancedQuery.isMoney[1] = true;
						}else{
							AdvancedQuery.isMoney[1]=false;
						}

						AdvancedQuery.BUNDLE_DATA.putString("conditionTwo", mList[position]);
						AdvancedQuery.conditionData2[1] = mList2[position];
						AdvancedQuery.conditionData[1] = mList[position];

						//检测是否有相同的列名称
						if(AdvancedQuery.conditionData2[0].equals(AdvancedQuery.conditionData2[1])&&
								!AdvancedQuery.conditionData2[1].equals("")){
							showTips("不能与条件1的名称相同，请重新选择！");
							AdvancedQuery.BUNDLE_DATA.putString("conditionTwo", "");
							AdvancedQuery.conditionData[1] = "";
							AdvancedQuery.conditionData2[1] = "";		
							return;
						}	

						if(AdvancedQuery.conditionData2[2].equals(AdvancedQuery.conditionData2[1])&&
								!AdvancedQuery.conditionData2[1].equals("")){
							showTips("不能与条件3的名称相同，请重新选择！");
							AdvancedQuery.BUNDLE_DATA.putString("conditionTwo", "");
							AdvancedQuery.conditionData[1] = "";
							AdvancedQuery.conditionData2[1] = "";		
							return;
						}	
					}else if(bd.getString("condition").equals("three")){
						// Slot three stores its values before computing isMoney. The checks below
						// still compare the fresh key against slots one and two.
						AdvancedQuery.BUNDLE_DATA.putString("conditionThree", mList[position]);
						AdvancedQuery.conditionData2[2] = mList2[position];
						AdvancedQuery.conditionData[2] = mList[position];

						String col = mList[position];
						String info = col.substring((col.length()-1), col.length());
						if(info.equals("额")||info.equals("价")||info.equals("付")||info.equals("利")){
							AdvancedQuery.isMoney[2] = true;
						}else{
							AdvancedQuery.isMoney[2]=false;
						}

						//检测是否有相同的列名称
						if(AdvancedQuery.conditionData2[0].equals(AdvancedQuery.conditionData2[2])&&
								!AdvancedQuery.conditionData2[2].equals("")){
							showTips("不能与条件1的名称相同，请重新选择！");
							AdvancedQuery.BUNDLE_DATA.putString("conditionThree", "");
							AdvancedQuery.conditionData[2] = "";
							AdvancedQuery.conditionData2[2] = "";
							return;
						}
						
						if(AdvancedQuery.conditionData2[2].equals(AdvancedQuery.conditionData2[1])&&
								!AdvancedQuery.conditionData2[2].equals("")){
							
							AdvancedQuery.BUNDLE_DATA.putString("conditionThree", "");
							showTips("不能与条件2的名称相同，请重新选择！");
							AdvancedQuery.conditionData[2] = "";
							AdvancedQuery.conditionData2[2] = "";
							return;
						}
					}

					// CustomModelFlag is switched to true only when both CustomModelFlag and
					// isFlags are already present in BUNDLE_DATA.
					if(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")
							&&AdvancedQuery.BUNDLE_DATA.containsKey("isFlags")){
						AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", true);
					}			
					// A valid choice leads back to a new AdvancedSettingFrg, which reads the
					// updated static state.
					Fragment fragment = new AdvancedSettingFrg();
					WindowActivity.replaceFragment(getActivity(), fragment, true);
			}
		});
	}

	private void showTips(String mesg){
		mToast =new LSToast(getActivity(), mesg, 0);
	}

	/**
	 * Only labels are shown. getItem returns null and getItemId returns 0, so the click handler
	 * indexes both arrays by position directly.
	 */
	public class ListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mList.length;
		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {

			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the tag, which avoids a findViewById call
			// on each bind.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.criteria_listview, null);
				holder.vName = (TextView)convertView.findViewById(R.id.condition_name);
				convertView.setTag(holder);	
			}else{

				holder = (ViewHolder)convertView.getTag();
			}

			String name = mList[position];
			holder.vName.setText(name+"");
			return convertView;
		}

		public final class ViewHolder{
			public TextView vName;
		}	
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackClick() {
		// Back creates the same settings fragment as a successful pick but leaves the condition
		// state unchanged.
		Fragment fragment = new AdvancedSettingFrg();
		WindowActivity.replaceFragment(getActivity(), fragment, true);
	}
	@Override
	public void onConfirmClick() {		
	}
	@Override
	public void onFinishClick() {		
	}
	@Override
	public void onCloseClick() {		
	}
}
