/*
 * Lets the user mark metric chips on a condition panel and, once exactly four are marked, swaps to
 * a results list of sale-order detail rows for the logged-in merchant and store whose orders have
 * so_ordertype 0. The chosen keys in hm decide which metric columns the header and each row show.
 * MyAdapter computes every metric for a row by running SQLite queries through DatabaseHelper while
 * it binds that row. When an activity started from here returns resultCode 2, the rows in ppList
 * are pruned in place against ShowConditionSetting.conditions and the list is refreshed. Several
 * helpers hand back results through shared fields such as buyPrice, salePrice and cgfee, so the
 * order in which they run decides what later code reads.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;

/**
 * Views are fetched with getActivity().findViewById rather than from the inflated root. They can
 * only be found once this fragment's layout is attached to the activity, which is why setup waits
 * for onActivityCreated.
 */
public class BusinessAnalysis extends Fragment{
	
	/**
	 * Shows TitleBar.newsNumbers and is refreshed each time the fragment resumes.
	 */
	private TextView newsNumber;
	/**
	 * Extra buttons that open ShowConditionSetting with request code 1 and BusinessNote with
	 * request code 2, both dispatched through _clicks.
	 */
	private TextView include_setting,include_note; 
	
	private TextView newsBody;
	/**
	 * The thirteen metric chips plus the two action buttons. A chip's tag stores Integer 1 when
	 * selected, and 0 or null (before its first click) when not; captureChoose reads only that
	 * tag.
	 */
	private TextView tv_xsje,tv_jhj,tv_yss,tv_zyzj,tv_ml,tv_mll,tv_rmts,tv_zxts,tv_ths,tv_hhs,tv_bhcs,tv_ksje,tv_lxxsts,tv_conditionSetting,tv_noteSetting;
	/**
	 * Receives the shortened summary from ShowConditionSetting.show after a result with resultCode
	 * 2.
	 */
	private TextView tv_text_condtions;
	
	//筛选出来的条件
	private TextView tt_tv_xsje,tt_tv_jhj,tt_tv_yss,tt_tv_zyzj,tt_tv_ml,tt_tv_mll,tt_tv_rmts,tt_tv_zxts,tt_tv_ths,tt_tv_hhs,tt_tv_bhcs,tt_tv_ksje,tt_tv_lxxsts;
	/**
	 * Hidden by hideAll and never made visible by captureChoose, which has no branch for them.
	 */
	private TextView tt_tv_cgjs,tt_tv_cgje; 
	/**
	 * contains holds the results list and conditions holds the chip panel; the setting and back
	 * buttons each leave exactly one of them visible.
	 */
	private LinearLayout contains,conditions;
	
	/**
	 * Keys of the chips that were selected at the last press of the setting button, in the order
	 * captureChoose tests them. MyAdapter reads it on every bind, and it is passed to
	 * ShowConditionSetting under "choose".
	 */
	private ArrayList<String> hm = new ArrayList<String>();
	/**
	 * Adapter data: one map per loaded detail row, with the keys prodname, prodcode and orderid
	 * for the columns the cursor had. The condition filter removes entries from it in place.
	 */
	private List<HashMap<String, Object>> ppList = new ArrayList<HashMap<String, Object>>();
	private ListView mLV ;
	/**
	 * Created lazily by getInstance and kept for the fragment's life, so later loads reuse the
	 * same adapter over the same ppList.
	 */
	private MyAdapter myAdapter = null;
	private DatabaseHelper dh = null;
	/**
	 * This field and the six below are written as side effects of the helper methods and read
	 * afterwards. purPrice, countSaleFee and countChangeProduct leave buyPrice, salePrice and
	 * changeProduct at their previous values when their query finds no row.
	 */
	private int purNumber = 0;           //品种进货数量
	private double buyPrice = 0;         //进货价
	private double salePrice = 0;         //销售价
	private double cgfee = 0;         //品种进货金额
	private double grossMargin = 0;         //毛利
	private double grossMarginLV = 0;        //毛利率
	private int changeProduct = 0; ;     //品种换货数
	/**
	 * Back button on the results panel; it returns to the chip panel.
	 */
	private TextView reset;
	/**
	 * The last toast shown, kept so that showToast can cancel it before showing the next one.
	 */
	private Toast mToast;
	private Context mContext;
	
	/**
	 * Runs after onCreateView has returned the inflated layout and the activity has been created,
	 * so the activity-wide findViewById calls in initView can reach this fragment's views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	/**
	 * Looks up the views, then marks the chips clickable, attaches the listeners and hides the
	 * header columns through initTitle. It has to finish before onResume or onActivityResult touch
	 * newsNumber, newsBody or tv_text_condtions.
	 */
	private void initView() {
		mContext = getActivity();
		// A new DatabaseHelper is made on each call; every query in this class goes through
		// dh.Select and gets a Cursor back.
		dh = new DatabaseHelper(mContext);
		
		mLV = (ListView) getActivity().findViewById(R.id.business_listview);
		tv_conditionSetting = (TextView) getActivity().findViewById(R.id.business_condtion_setting);
		tv_noteSetting = (TextView) getActivity().findViewById(R.id.busness_condtions_note_setting);
		tv_xsje = (TextView)getActivity().findViewById(R.id.business_condtions_salefee);
		tv_jhj = (TextView)getActivity().findViewById(R.id.business_condtions_pur_money);
		tv_yss = (TextView)getActivity().findViewById(R.id.business_condtions_saleamount);
		tv_zyzj = (TextView)getActivity().findViewById(R.id.business_condtions_takeMoney);
		tv_ml = (TextView)getActivity().findViewById(R.id.business_condtions_grossmargin);
		tv_mll = (TextView)getActivity().findViewById(R.id.business_condtions_grossmarginpercent);
		tv_rmts = (TextView)getActivity().findViewById(R.id.business_condtions_hostsaleday);
		tv_zxts = (TextView)getActivity().findViewById(R.id.business_condtions_coldsaleday);
		tv_ths = (TextView)getActivity().findViewById(R.id.business_condtions_backproduct);
		tv_hhs = (TextView)getActivity().findViewById(R.id.business_condtions_changeproduct);
		tv_bhcs = (TextView)getActivity().findViewById(R.id.business_condtions_addnumber);
		tv_ksje = (TextView)getActivity().findViewById(R.id.business_condtions_losefee);
		tv_lxxsts = (TextView)getActivity().findViewById(R.id.business_condtions_saledays);
		
		include_setting = (TextView)getActivity().findViewById(R.id.business_condtion_setting_include);
		include_note = (TextView)getActivity().findViewById(R.id.busness_condtions_note_setting_include);
		include_setting.setClickable(true);
		include_note.setClickable(true);
		include_setting.setOnClickListener(new _clicks());
		include_note.setOnClickListener(new _clicks());
		
		newsNumber = (TextView)getActivity().findViewById(R.id.news_number);
		newsBody =(TextView)getActivity().findViewById(R.id.news_btn);
		// Starts non-clickable. onResume and onActivityResult enable it once TitleBar.newsNumbers
		// is above zero, and nothing in this class disables it again.
		newsBody.setClickable(false);
		
		reset = (TextView) getActivity().findViewById(R.id.busness_condtions_note_setting_back);
		reset.setOnClickListener( new _clicks());
		
		// setClickable and setListener both dereference the chip fields, so they have to come
		// after the lookups above.
		setClickable();
		setListener();
		initTitle();
		// onActivityResult writes to this view, so it must be set by the time an activity started
		// from here returns.
		tv_text_condtions = (TextView) getActivity().findViewById(R.id.business_condtion_text);
		
		
		
	}

	/**
	 * Refreshes the count from the static TitleBar.newsNumbers. For example, 3 shows "3" and makes
	 * the button clickable, while 0 shows "0" and leaves its clickability as it was.
	 */
	@Override
	public void onResume() {
		super.onResume();
		 newsNumber.setText(TitleBar.newsNumbers+"");
		 if(TitleBar.newsNumbers > 0){
			 newsBody.setClickable(true);
		 }
	}
	
	/**
	 * Handles every result, but only resultCode 2 runs the summary update and the row filter. The
	 * requestCode is not checked, so a code-2 result from either started activity takes this path.
	 */
	@Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(TitleBar.newsNumbers>0){
	    	newsBody.setClickable(true);
	    }
	    if(resultCode == 2){
	    	System.out.println("XXXQQ");
	    	// Cleared first, so a summary of five or fewer trimmed characters leaves the field
	    	// empty. A longer summary is shown with its last two characters cut, measured on the
	    	// trimmed length. For example, a 10-character value with no outer spaces shows its
	    	// first 8 characters.
	    	tv_text_condtions.setText("");
	    	if(ShowConditionSetting.show.trim().length()>5){
	     		int ic = ShowConditionSetting.show.trim().length();
	     		tv_text_condtions.setText(""+ShowConditionSetting.show.substring(0, ic-2));
	    	}
	    	System.out.println("qqqq2");
	    	// Each condition map carries "name" (a chip key such as xsje), "condition", and
	    	// "number", a string parsed with Integer.valueOf. A non-integer number throws
	    	// NumberFormatException here. An operator other than ">", "=" or "<" matches no branch
	    	// and leaves the row in place.
	    	if(ShowConditionSetting.conditions != null  &&  ShowConditionSetting.conditions.size() > 0){
	    		Log.e("NImei", "");
	    		if(ppList != null){
	    			// For each row, the conditions are tested in list order. The first one the row
	    			// fails removes it from ppList, and the break skips the remaining conditions
	    			// for that row.
	    			for(int index = 0;index<ppList.size();index++){
	    				String prodce = ppList.get(index).get("prodcode").toString();
	    				String orderid = ppList.get(index).get("orderid").toString();
	    				for(int i=0;i<ShowConditionSetting.conditions.size();i++){
	    					// 销售金额
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("xsje")){
	    						// A row is kept only when the comparison holds strictly. With
	    						// number "100", ">" removes a row whose value is 100 or less, "<"
	    						// removes one of 100 or more, and "=" removes any value other than
	    						// 100.
	    						if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	    							if(Double.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	    							}
	    						}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
	    							if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))).intValue() != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	    							} 
	    						}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
	    							if(Double.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	    							} 
	    						}
	    					}
	    					//进货价
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("jhj")){	//进货价
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						if(buyPrice  <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	        						}
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
	        						if(buyPrice  != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
	        						if(buyPrice  >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	        						} 
	        					}
	    					}
	    					//有售数(累计销售数量)
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("yss")){	//有售数
		    					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
		    						// The sale count is recomputed from the database for this
		    						// row's prodcode on each comparison, scoped to the current
		    						// merchant and store.
		    						if(countSellAmount(prodce) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
		    						}
		    					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
									if(countSellAmount(prodce) != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
										break;
									} 
		    					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(countSellAmount(prodce) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
										break;
									} 
		    					}
	    					}
	    					//占用资金（库存）金额 
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("zyzj")){		//占用资金
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						// Compares the stock value returned by countTackMoney. For
	        						// example, a value of 100 against a number of "80" keeps the
	        						// row under ">".
	        						if(countTackMoney(prodce) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	        						}
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
		    						if(countTackMoney(prodce) != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
									break;
		    						}
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
	        						if(countTackMoney(prodce) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
									break;
	        						}
	        					}	
	    					}
	    					//毛利	
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("ml")){
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						if(grossMargin  <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
	    								break;
	        						}
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
		    						if(grossMargin != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	    								break;
		    						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(grossMargin >=  Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	    								break;
		    						}
	        					}
	    					}
	    					//毛利率
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("mll")){	//毛利率
		    					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
		    						if(grossMarginLV  <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	    								break;
		    						}
		    					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
		    						if(grossMarginLV != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	    								break;
		    						} 
		    					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(grossMarginLV  >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	    								break;
		    						}
		    					}
	    					}
	    					// Computed before the rmts and zxts checks because both use it. It
	    					// runs once per condition, whether or not either of those conditions
	    					// is present.
	    					int da =    countSaleDay(prodce);
	    					//热卖天数
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("rmts")){       //热卖天数
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						if(da <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
										break; 
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
	    							if(da != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	        							break;
	    							} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(da >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	        							break;
		    						} 
	        					}
	    					}
	    					//最大冷售天数          最大不卖天数
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("zxts"))
	    					{
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						// The zxts value is the day span from coldDay minus the number
	        						// of distinct sale days. For example, a span of 30 days with
	        						// sales on 12 of them gives 18.
	        						if((coldDay(prodce)-da) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
	        							break;
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
									if((coldDay(prodce)-da) != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
										break;
									} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
									if((coldDay(prodce)-da) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
										break;
									} 
	        					}
	    					}	
	    					//退货数
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("ths")){
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
	        							break;
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
	    							if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))).intValue() != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	        							break;
	    							} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	        							break;
		    						} 
	        					}
	    					}	
	    					
	    					//换货数
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("hhs"))
	    					{
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
	        							break;
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
	    							if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))).intValue() != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	    								break;
	    							} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(Integer.valueOf(Function.changeNumber(countSaleFee(prodce,orderid))) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	    								break;
		    						} 
	        					}
	    					}	
	    					//补货次数
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("bhcs")){		//补货次数
	    						System.out.println("补货次数----"+ShowConditionSetting.conditions.get(i).get("condition"));
	    						System.out.println("补货次数----"+ShowConditionSetting.conditions.get(i).get("number")+"=-======");
	    						if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	    							// Counts the product's purchase rows in the current merchant
	    							// and store. For example, 4 purchases against "3" keeps the
	    							// row under ">".
	    							if(Integer.valueOf(countbhcs(prodce)) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	        							break;
	    							} 
								}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
									if(Integer.valueOf(countbhcs(prodce)).intValue() != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
	        							break;
									} 
								}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
									if(Integer.valueOf(countbhcs(prodce)) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
	        							break;
									} 
								}
	    					}	
	    					//亏损金额
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("ksje"))		//亏损金额
	    					{
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						// ksje returns profit, so negating it turns a loss into a
	        						// positive amount. A sum of -50 becomes 50 and passes ">" with
	        						// number "30".
	        						if(-ksje(prodce) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
	        							break;
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
	    							if(-ksje(prodce) != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	    								ppList.remove(index);
	        							break;
	    							} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
		    						if(-ksje(prodce) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
		    							ppList.remove(index);
	        							break;
		    						} 
	        					}
	    					}
	    					
	    					if(ShowConditionSetting.conditions.get(i).get("name").equals("lxxsts"))		//连续销售天数
	    					{
	        					if(ShowConditionSetting.conditions.get(i).get("condition").equals(">")){
	        						// lxxsts compares coldDay alone, without subtracting sale days
	        						// as the zxts check does.
	        						if(coldDay(prodce) <= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
	        							ppList.remove(index);
	        							break;
	        						} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("=")){
									if(coldDay(prodce) != Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
	        							break;
									} 
	        					}else if(ShowConditionSetting.conditions.get(i).get("condition").equals("<")){
									if(coldDay(prodce) >= Integer.valueOf((String) ShowConditionSetting.conditions.get(i).get("number"))){
										ppList.remove(index);
	        							break;
									}
	        					}
	    					
	    					}
	    				}
	    			}
	    			// Redraws the list from the pruned ppList through the adapter instance that
	    			// getInstance created.
	    			myAdapter.notifyDataSetChanged();
	    		}
	    	}
	    }
	}
	
	/**
	 * Looks up the header column views and both panels, then hides every column so that nothing
	 * shows until captureChoose selects some.
	 */
	private void initTitle() {
		tt_tv_xsje = (TextView)getActivity().findViewById(R.id.business_title_xsje);
		tt_tv_jhj = (TextView)getActivity().findViewById(R.id.business_title_jhj);
		tt_tv_yss = (TextView)getActivity().findViewById(R.id.business_title_yss);
		tt_tv_zyzj = (TextView)getActivity().findViewById(R.id.business_title_zyzj);
		tt_tv_ml = (TextView)getActivity().findViewById(R.id.business_title_ml);
		tt_tv_mll = (TextView)getActivity().findViewById(R.id.business_title_mll);
		tt_tv_rmts = (TextView)getActivity().findViewById(R.id.business_title_rmts);
		tt_tv_zxts = (TextView)getActivity().findViewById(R.id.business_title_zxts);
		tt_tv_ths = (TextView)getActivity().findViewById(R.id.business_title_ths);
		tt_tv_hhs = (TextView)getActivity().findViewById(R.id.business_title_hhs);
		tt_tv_bhcs = (TextView)getActivity().findViewById(R.id.business_title_bhcs);
		tt_tv_ksje = (TextView)getActivity().findViewById(R.id.business_title_ksje);
		tt_tv_lxxsts = (TextView)getActivity().findViewById(R.id.business_title_lxxsts);
		tt_tv_cgje = (TextView)getActivity().findViewById(R.id.business_title_cgje);
		tt_tv_cgjs = (TextView)getActivity().findViewById(R.id.business_title_cgjs);
		contains = (LinearLayout) getActivity().findViewById(R.id.business_ll_container);
		conditions = (LinearLayout) getActivity().findViewById(R.id.business_ll_condtions_view);
		hideAll();
	}
	
	/**
	 * Hides all fifteen header views, including tt_tv_cgjs and tt_tv_cgje, which captureChoose
	 * does not manage.
	 */
	private void hideAll(){
		tt_tv_xsje.setVisibility(View.GONE);
		tt_tv_jhj.setVisibility(View.GONE);
		tt_tv_yss.setVisibility(View.GONE);
		tt_tv_zyzj.setVisibility(View.GONE);
		tt_tv_ml.setVisibility(View.GONE);
		tt_tv_mll.setVisibility(View.GONE);
		tt_tv_rmts.setVisibility(View.GONE);
		tt_tv_zxts.setVisibility(View.GONE);
		tt_tv_ths.setVisibility(View.GONE);
		tt_tv_hhs.setVisibility(View.GONE);
		tt_tv_bhcs.setVisibility(View.GONE);
		tt_tv_ksje.setVisibility(View.GONE);
		tt_tv_lxxsts.setVisibility(View.GONE);
		tt_tv_cgjs.setVisibility(View.GONE);
		tt_tv_cgje.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds hm from the chip tags, showing the header column of each selected chip and hiding
	 * the rest. Because hm is cleared first, the remove calls in the else branches never find
	 * anything to remove. Keys are added in the order they are tested, so selecting ml, xsje, ksje
	 * and rmts gives [xsje, ml, rmts, ksje].
	 */
	private void captureChoose(){
		hm.clear();
		// equals(1) compares against the boxed Integer 1 stored by setTag(1), so a tag of 0 or
		// null counts as unselected.
		if(tv_zyzj.getTag() != null && tv_zyzj.getTag().equals(1))
		{
			hm.add("zyzj");
			tt_tv_zyzj.setVisibility(View.VISIBLE);
		}else{
			if(hm.contains("zyzj")){
				hm.remove("zyzj");
			}
			tt_tv_zyzj.setVisibility(View.GONE);
		}
		if(tv_xsje.getTag() != null && tv_xsje.getTag().equals(1))
		{
			hm.add("xsje");
			tt_tv_xsje.setVisibility(View.VISIBLE);
		}else{
			if(hm.contains("xsje")){
				hm.remove("xsje");
			}
			tt_tv_xsje.setVisibility(View.GONE);
		}
		if(tv_jhj.getTag() != null && tv_jhj.getTag().equals(1))
		{
			hm.add("jhj");
			tt_tv_jhj.setVisibility(View.VISIBLE);
		}else{
			if(hm.contains("jhj")){
				hm.remove("jhj");
			}
			tt_tv_jhj.setVisibility(View.GONE);
		}
		if(tv_yss.getTag() != null && tv_yss.getTag().equals(1))
		{
			hm.add("yss");
			tt_tv_yss.setVisibility(View.VISIBLE);
		}else{
			if(hm.contains("yss")){
				hm.remove("yss");
			}
			tt_tv_yss.setVisibility(View.GONE);
		}
		if(tv_ml.getTag() != null && tv_ml.getTag().equals(1))
		{
			hm.add("ml");
			tt_tv_ml.setVisibility(View.VISIBLE);
		}else{
			if(hm.contains("ml")){
				hm.remove("ml");
			}
			tt_tv_ml.setVisibility(View.GONE);
		}
		if(tv_mll.getTag() != null && tv_mll.getTag().equals(1))
		{
			hm.add("mll");
			tt_tv_mll.setVisibility(View.VISIBLE);
		}else{
			if(hm.contains("mll")){
				hm.remove("mll");
			}
			tt_tv_mll.setVisibility(View.GONE);
		}
		if(tv_rmts.getTag() != null && tv_rmts.getTag().equals(1))
		{
			hm.add("rmts");
			tt_tv_rmts.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("rmts")){
				hm.remove("rmts");
			}
			tt_tv_rmts.setVisibility(View.GONE);
		}
		if(tv_zxts.getTag() != null && tv_zxts.getTag().equals(1))
		{
			hm.add("zxts");
			tt_tv_zxts.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("zxts")){
				hm.remove("zxts");
			}
			tt_tv_zxts.setVisibility(View.GONE);
		}
		if(tv_ths.getTag() != null && tv_ths.getTag().equals(1))
		{
			hm.add("ths");
			tt_tv_ths.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("ths")){
				hm.remove("ths");
			}
			tt_tv_ths.setVisibility(View.GONE);
		}
		if(tv_hhs.getTag() != null && tv_hhs.getTag().equals(1))
		{
			hm.add("hhs");
			tt_tv_hhs.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("hhs")){
				hm.remove("hhs");
			}
			tt_tv_hhs.setVisibility(View.GONE);
		}
		if(tv_bhcs.getTag() != null && tv_bhcs.getTag().equals(1))
		{
			hm.add("bhcs");
			tt_tv_bhcs.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("bhcs")){
				hm.remove("bhcs");
			}
			tt_tv_bhcs.setVisibility(View.GONE);
		}
		if(tv_ksje.getTag() != null && tv_ksje.getTag().equals(1))
		{
			hm.add("ksje");
			tt_tv_ksje.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("ksje")){
				hm.remove("ksje");
			}
			tt_tv_ksje.setVisibility(View.GONE);
		}
		if(tv_lxxsts.getTag() != null && tv_lxxsts.getTag().equals(1))
		{
			hm.add("lxxsts");
			tt_tv_lxxsts.setVisibility(View.VISIBLE);
		}
		else{
			if(hm.contains("lxxsts")){
				hm.remove("lxxsts");
			}
			tt_tv_lxxsts.setVisibility(View.GONE);
		}
		Log.e("QAZ", hm.toString());
	}
	
	/**
	 * Each view gets its own _clicks instance. The class keeps no state, so any instance handles
	 * any of these ids.
	 */
	private void setListener(){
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
		tv_conditionSetting.setOnClickListener(new _clicks());
		tv_noteSetting.setOnClickListener(new _clicks());
	}
	
	/**
	 * setOnClickListener also makes a view clickable, so setListener marks these same views
	 * clickable again.
	 */
	private void setClickable(){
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
		tv_conditionSetting.setClickable(true);
		tv_noteSetting.setClickable(true);
	}
	
	
	
	/**
	 * Dispatches on the clicked view's id. The thirteen chip ids toggle selection, the setting
	 * button checks the choice and loads the list, the two note buttons and the include button
	 * start activities for a result, and the back button returns to the chip panel.
	 */
	private class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.business_condtions_salefee){
				// A chip whose tag is null or 0 becomes selected (orange background, white text,
				// tag 1); any other tag deselects it (gray background, tag 0). The first click on
				// a fresh chip therefore always selects it.
				if(tv_xsje.getTag() != null && !tv_xsje.getTag().equals(0)){
					tv_xsje.setTag(0);
					tv_xsje.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_xsje.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_xsje.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_xsje.setTag(1);
					tv_xsje.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_pur_money){
				if(tv_jhj.getTag() != null && !tv_jhj.getTag().equals(0)){
					tv_jhj.setTag(0);
					tv_jhj.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_jhj.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_jhj.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_jhj.setTag(1);
					tv_jhj.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_saleamount){
				if(tv_yss.getTag() != null && !tv_yss.getTag().equals(0)){
					tv_yss.setTag(0);
					tv_yss.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_yss.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_yss.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_yss.setTag(1);
					tv_yss.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_takeMoney){
				if(tv_zyzj.getTag() != null && !tv_zyzj.getTag().equals(0)){
					tv_zyzj.setTag(0);
					tv_zyzj.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_zyzj.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_zyzj.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_zyzj.setTag(1);
					tv_zyzj.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_grossmargin){
				if(tv_ml.getTag() != null && !tv_ml.getTag().equals(0)){
					tv_ml.setTag(0);
					tv_ml.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_ml.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_ml.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_ml.setTag(1);
					tv_ml.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_grossmarginpercent){
				if(tv_mll.getTag() != null && !tv_mll.getTag().equals(0)){
					tv_mll.setTag(0);
					tv_mll.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_mll.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_mll.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_mll.setTag(1);
					tv_mll.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_hostsaleday){
				if(tv_rmts.getTag() != null && !tv_rmts.getTag().equals(0)){
					tv_rmts.setTag(0);
					tv_rmts.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_rmts.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_rmts.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_rmts.setTag(1);
					tv_rmts.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_coldsaleday){
				if(tv_zxts.getTag() != null && !tv_zxts.getTag().equals(0)){
					tv_zxts.setTag(0);
					tv_zxts.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_zxts.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_zxts.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_zxts.setTag(1);
					tv_zxts.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_backproduct){
				if(tv_ths.getTag() != null && !tv_ths.getTag().equals(0)){
					tv_ths.setTag(0);
					tv_ths.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_ths.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_ths.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_ths.setTag(1);
					tv_ths.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_changeproduct){
				if(tv_hhs.getTag() != null && !tv_hhs.getTag().equals(0)){
					tv_hhs.setTag(0);
					tv_hhs.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_hhs.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_hhs.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_hhs.setTag(1);
					tv_hhs.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_addnumber){
				if(tv_bhcs.getTag() != null && !tv_bhcs.getTag().equals(0)){
					tv_bhcs.setTag(0);
					tv_bhcs.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_bhcs.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_bhcs.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_bhcs.setTag(1);
					tv_bhcs.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_losefee){
				if(tv_ksje.getTag() != null && !tv_ksje.getTag().equals(0)){
					tv_ksje.setTag(0);
					tv_ksje.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_ksje.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_ksje.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_ksje.setTag(1);
					tv_ksje.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtions_saledays){
				if(tv_lxxsts.getTag() != null && !tv_lxxsts.getTag().equals(0)){
					tv_lxxsts.setTag(0);
					tv_lxxsts.setBackgroundColor(getResources().getColor(R.color.bgcolor_gray));
					tv_lxxsts.setTextColor(getResources().getColor(R.color.condition_text_color));
				}else{
					tv_lxxsts.setBackgroundColor(getResources().getColor(R.color.bgcolor_orange));
					tv_lxxsts.setTag(1);
					tv_lxxsts.setTextColor(getResources().getColor(R.color.white));
				}
			}else if(v.getId() == R.id.business_condtion_setting){
				// The selection is read only here, so toggling chips changes neither hm nor the
				// header until this button is pressed.
				captureChoose();
				// Proceeds only when exactly four chips are selected. Three or five both show the
				// toast and leave the panels unchanged.
				if(hm.size() != 4){
					showToast("不能选择超过4个!");
				}else{
					Log.e("Q", hm.toString());
					conditions.setVisibility(View.GONE);
					contains.setVisibility(View.VISIBLE);
					// Cleared before reloading, because captureAllProduct only appends and rows
					// from an earlier load would otherwise remain.
					ppList.clear();
					captureAllProduct();
					 // The adapter is attached only when the load found rows. With no rows, an
					 // adapter set before is told that the list is now empty.
					 if(ppList != null && ppList.size()>0){
						 	// setAdapter is called on every successful load, but getInstance
						 	// returns the same adapter each time after the first.
						 	mLV.setAdapter(getInstance());
						    myAdapter.notifyDataSetChanged();
					 }else if(myAdapter != null){
						 myAdapter.notifyDataSetChanged();
					 }
				}
			}else if(v.getId() == R.id.busness_condtions_note_setting){
				// Request code 2 is also used by the include note button, and neither request code
				// is checked when the result comes back.
				Intent mIntent = new Intent();
				mIntent.setClass(mContext, BusinessNote.class);
				startActivityForResult(mIntent,2);
			}else if(v.getId() == R.id.business_condtion_setting_include){
				Intent mIntent = new Intent();
			    mIntent.setClass(mContext,ShowConditionSetting.class);
			    // Sends the keys captured at the last press of the setting button, not the current
			    // chip state.
			    mIntent.putStringArrayListExtra("choose", hm);
			    startActivityForResult(mIntent,1);
			}else if (v.getId() == R.id.busness_condtions_note_setting_include){
				Intent mintent = new Intent();
				mintent.setClass(mContext, BusinessNote.class);
				startActivityForResult(mintent,2);
			}else if(v.getId() == R.id.busness_condtions_note_setting_back){
				// Shows the chip panel again and empties ppList. The adapter is not notified here;
				// the next press of the setting button notifies it after reloading.
				conditions.setVisibility(View.VISIBLE);
				contains.setVisibility(View.GONE);
				ppList.clear();
				 
				Log.e("QQ", "x-x-x-x--x-x-x-x-x-x-x-x-x");
			}
		}
		
	}
	
	//Toast 弹出框
	private void showToast(String title){
		if(mToast instanceof Toast)
			mToast.cancel();
		mToast = Toast.makeText(mContext, title, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	
	//品种换货数
	private void countChangeProduct(String prodCode){
		String sql = "select  sum(wh_rreserve) as totals from DT_Warehouse where wh_prodcode =  '"+prodCode+"' group by wh_prodcode  ";
		Cursor cursor = dh.Select(sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("totals") != -1){
				changeProduct = cursor.getInt(cursor.getColumnIndex("totals"));
			}
		}
		cursor.close();
	}
	
	/**
	 * Loads rows in three steps. First it collects the distinct order ids from detail rows of the
	 * logged-in merchant and store. Then it keeps the ids whose DT_ProductSellOrder row has
	 * so_ordertype 0. Finally it appends every detail row of each kept order to ppList.
	 */
	private void captureAllProduct(){
		ArrayList<String> orderid_list = new ArrayList<String>();
		ArrayList<String> orderid_list2 = new ArrayList<String>();
		String sql = "select * from DT_ProductSellOrderDetail  where sd_merchantid= "+UserAuth.getLoginInfo().getInt("merchantid")+" "
				+ " and sd_storeid= "+UserAuth.getLoginInfo().getInt("storeid");
		
	    Cursor cursor = dh.Select(sql);
	    System.out.println("sql;;;;;;;;;;;;"+sql);
	    while (cursor.moveToNext()) {
	    	System.out.println("fuck");
	    	if(cursor.getColumnIndex("sd_orderid")!= -1)
	    	{
	    		System.out.println("fuck3");
	    		System.out.println(cursor.getString(cursor.getColumnIndex("sd_orderid")));
	    		String ordersid = cursor.getString(cursor.getColumnIndex("sd_orderid"));
	    		System.out.println(ordersid+"==>id");
	    		// contains keeps only the first occurrence, so orders stay in the order their
	    		// first detail row was read.
	    		if(!orderid_list.contains(ordersid)){ orderid_list.add(ordersid); }
	    	}
	    }
	    cursor.close();
	    
	    Log.e("Array", orderid_list.toString());
	    // An order with several detail rows appears once in orderid_list, however many rows it has.
	    if(orderid_list != null && orderid_list.size() > 0){
	    	for(int q=0;q<orderid_list.size();q++){
			    // One query per order id; an order without a matching so_ordertype 0 row adds
			    // nothing to orderid_list2.
			    String sql2 = " select so_orderid from DT_ProductSellOrder where so_ordertype=0 and so_orderid ='"+orderid_list.get(q)+"' ";
			    Cursor cursor2 = dh.Select(sql2);
			    System.out.println("c+---"+sql);
			    while (cursor2.moveToNext()) {
			    	if(cursor2.getColumnIndex("so_orderid") != -1)
			    	{
			    		orderid_list2.add(cursor2.getString(cursor2.getColumnIndex("so_orderid")));
			    	}
			    }
			    cursor2.close();
	    	}
	    }
	    
	    Log.e("存在的订单号", orderid_list2.toString());
	    if(orderid_list2 != null && orderid_list2.size() > 0){
	    	for(int i=0;i<orderid_list2.size();i++){
	    		// The detail rows of a kept order are loaded without the merchant and store filter
	    		// used in the first step.
	    		String sql4 = " select * from DT_ProductSellOrderDetail where sd_orderid= '"+orderid_list2.get(i)+"'  ";
	    		Cursor cursor4 = dh.Select(sql4);
	    		// parseCursor reads and closes this cursor.
	    		parseCursor(cursor4);
	    		Log.e("QAZ----", sql4);
	    	}
	    	Log.e("ppz", ppList.toString());
	    	// Makes sure the adapter exists whenever rows were loaded; the caller then binds it to
	    	// the ListView.
	    	getInstance();
	    }
	}
	
	/**
	 * Creates the single adapter on first use and returns that same instance afterwards.
	 */
	private MyAdapter getInstance() {
		if (myAdapter == null) {
			myAdapter = new MyAdapter(mContext);
		}

		return myAdapter;
	}
	
	//毛利
	private void countGrossMargin(String prodcode){
		grossMargin = salePrice - buyPrice;
		Log.e("销售价格", salePrice+"");
		Log.e("进货价格", buyPrice+"");
	}
	
	/**
	 * The ratio of sale price to buy price, taken from the same fields; 15/10 gives 1.5. Because
	 * this is double division, a buyPrice of 0 gives Infinity, or NaN when salePrice is also 0.
	 */
	private void countGrossMarginLV(String prodcode){
		grossMarginLV = salePrice/buyPrice;
	}
	
	/**
	 * Reads the detail rows for one product in one order; if several rows match, the last one's
	 * sd_paidprice and sd_sellamount win. It returns price times amount (12.5 × 4 = 50) and also
	 * stores the price in salePrice for countGrossMargin. With no matching row it returns 0 and
	 * leaves salePrice unchanged.
	 */
	private double countSaleFee(String prodcode,String orderids){
		double fee = 0 ;
		int number = 0 ;
		String sql = " select  * from  DT_ProductSellOrderDetail  where sd_prodcode =   '"+prodcode+"' and sd_orderid= '"+orderids+"'";
		Log.e("销售金额", sql);
		 Cursor cursor = dh.Select(sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("sd_paidprice") != -1){
				fee = cursor.getDouble(cursor.getColumnIndex("sd_paidprice"));
				salePrice = cursor.getDouble(cursor.getColumnIndex("sd_paidprice"));
				Log.e("QAZ啊", salePrice+"");
			}
			if(cursor.getColumnIndex("sd_sellamount") != -1){
				number = cursor.getInt(cursor.getColumnIndex("sd_sellamount"));
			}
		}
		if(cursor != null){
			cursor.close();
		}
		
		return fee*number;
	}
	
	
	/**
	 * Puts the pp_buyprice of the product's purchase row with the highest pp_id into buyPrice.
	 * With no purchase row, buyPrice keeps its previous value.
	 */
	private void purPrice(String prodcode){
		String sql = " select  pp_buyprice from DT_ProductPurchase  where pp_prodcode = '"+prodcode+"'  order by pp_id desc limit 1 ";
		Cursor cursor = dh.Select(sql);
		System.out.println(sql+"--purPrice");
		while (cursor.moveToNext()) {
			if(cursor.getColumnIndex("pp_buyprice") != -1){
				buyPrice = cursor.getDouble(cursor.getColumnIndex("pp_buyprice"));
			}
		}
		if (cursor != null){
			cursor.close();
		}
	}
	
	/**
	 * Appends one map per row to ppList, filling only the columns the cursor has, then closes the
	 * cursor. The local map named hm hides the field of the same name, so the list of chosen keys
	 * is untouched.
	 */
	private void parseCursor(Cursor cursor) {
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if(cursor.getColumnIndex("sd_prodname") != -1)
			{
				hm.put("prodname", cursor.getString(cursor.getColumnIndex("sd_prodname")));
			}
			if(cursor.getColumnIndex("sd_prodcode") != -1)
			{
				hm.put("prodcode", cursor.getString(cursor.getColumnIndex("sd_prodcode")));
			}
			if(cursor.getColumnIndex("sd_orderid") != -1)
			{
				hm.put("orderid", cursor.getString(cursor.getColumnIndex("sd_orderid")));
			}
			ppList.add(hm);
		}
		
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * An aggregate with no group by yields a single row. cgfee receives the sum of price times
	 * amount and purNumber the summed amount across all the product's purchases; purchases of 5 at
	 * 10 and 3 at 12 give 86 and 8.
	 */
	private void countPurFee(String prodcode){
		String sql = "select  sum(pp_buyprice*pp_buyamount) as  mm,sum(pp_buyamount) as number,*  from DT_ProductPurchase where pp_prodcode = '"+prodcode+"' ";
		Cursor cursor = dh.Select(sql);
		Log.e("DA", "xxx--"+sql);
		while (cursor.moveToNext()) {
			if(cursor.getColumnIndex("mm") != -1)
			{
				cgfee = cursor.getDouble(cursor.getColumnIndex("mm"));
			}
			if(cursor.getColumnIndex("number") != -1)
			{
				purNumber = cursor.getInt(cursor.getColumnIndex("number"));
			}
		}
		if (cursor != null)
		{
			cursor.close();
		}
		System.out.println(cgfee+"--"+purNumber);
	}
	
	/**
	 * Returns its result directly and writes no field, so unlike the other helpers its call order
	 * does not affect later reads.
	 */
	private double countTackMoney(String prodcode){
		double total = 0;
		// The inner query groups by buy price, so each price's stock (the three stock columns
		// summed) is multiplied by that price. Stock of 3 + 1 + 1 at a buy price of 20 gives 100.
		// Returns 0 when the product has no warehouse row.
		String sql = " select sum (totals)  as total from (select totalNumber*wh_buyprice as totals  from(select sum(wh_reserve+wh_freserve+wh_rreserve) as totalNumber,wh_buyprice from DT_Warehouse where  wh_prodcode ='"+prodcode+"'   group by wh_buyprice))";
		Cursor cursor = dh.Select(sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("total") != -1  ){
				total = cursor.getDouble(cursor.getColumnIndex("total"));
			}
		}
		if(cursor != null){
			cursor.close();
		}
		return total;
	}
	
	//热卖天数
	private int countSaleDay(String prodcode){
		String sql = "select count(*) as total  from(select strftime('%Y-%m-%d', sd_addtime)   from  DT_ProductSellOrderDetail  where sd_prodcode = '"+prodcode+"' group by strftime('%Y-%m-%d', sd_addtime))  ";
		System.out.println(sql);
		Cursor cursor = dh.Select(sql);
		int total = 0;
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("total") != -1){
				total = cursor.getInt(cursor.getColumnIndex("total"));
			}
		}
		if(cursor != null){
			cursor.close();
		}
		return total;
	}
	
	//最大冷售天数
	private int coldDay(String prodcode){
		String date = "";
		 String sql = "   select \tstrftime('%Y-%m-%d', sd_addtime)  as time  from  DT_ProductSellOrderDetail  where sd_prodcode='"+prodcode+"'  limit 1 ";
		 Cursor cursor = dh.Select(sql); 
		 while (cursor.moveToNext()) { 
			 if (cursor.getColumnIndex("time") != -1) {
				 date = cursor.getString(cursor.getColumnIndex("time")); 
				 } 
			 } 
		 		if (cursor != null) {
		 			cursor.close(); 
		 			} 
		 		return ((date==null||date=="") ? 0 : Function.daysBetween(Function.StringToDate(date),Function.StringToDate(Function.getDateTime(1, null))));
	}
	
	//补货次数
	private int countbhcs(String prodcode){
		String sql = " select count(pp_buyno) as total from DT_ProductPurchase where pp_prodcode ='"+prodcode+"' and pp_merchantid="+UserAuth.getLoginInfo().getInt("merchantid")+"  and pp_storeid= "+UserAuth.getLoginInfo().getInt("storeid")+" ";
		Cursor cursor = dh.Select(sql);
		Log.e("补货次数", sql);
		int total = 0;
		while (cursor.moveToNext()) {
			if(cursor.getColumnIndex("total") != -1){
				total = cursor.getInt(cursor.getColumnIndex("total"));
			}
		}
		if(cursor != null){
			cursor.close();
		}
		return total;
	}
	
	//亏损金额
	private double ksje (String prodcode){
		String sql = "select  sum(sd_paidprice*sd_sellamount- sd_costprice*sd_sellamount) as total  from  DT_ProductSellOrderDetail  where sd_prodcode = '"+prodcode+"' group by sd_prodcode";
		Cursor cursor = dh.Select(sql);
		double total = 0;
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("total") != -1){
				total = cursor.getDouble(cursor.getColumnIndex("total"));
			}
		}
		return total;
	}
	
	/**
	 * count(sd_sellamount) counts the matching rows with a non-null amount, not the units sold:
	 * rows selling 2, 5 and 1 give 3.
	 */
	private int countSellAmount(String prodcode){
		String sql = "select   count(sd_sellamount) as total     from DT_ProductSellOrderDetail where sd_prodcode= '"+prodcode+"'  and  sd_merchantid=  "+UserAuth.getLoginInfo().getInt("merchantid")+"  and sd_storeid= "+UserAuth.getLoginInfo().getInt("storeid")+" ";
		int total = 0;
		Cursor cursor = dh.Select(sql);
		Log.e("QF", sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("total") != -1){
				total = cursor.getInt(cursor.getColumnIndex("total"));
			}
		}
		if( cursor != null ){
			cursor.close();
		}
		return total;
	}
	
	/**
	 * Renders ppList. getItem and getItemId return fixed values, so the ListView's item lookups
	 * carry no row data.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ppList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (null == convertView) {
				vh = new ViewHolder();
				// Inflated with a null parent, so layout parameters on the row layout's root are
				// not applied.
				convertView = mInflater.inflate(R.layout.business_content_lv, null);

				vh.tv_bhcs = (TextView) convertView.findViewById(R.id.business_title_bhcs);
				vh.tv_cgje = (TextView) convertView.findViewById(R.id.business_title_cgje);
				vh.tv_jhj = (TextView) convertView.findViewById(R.id.business_title_jhj);
				vh.tv_ksje = (TextView) convertView.findViewById(R.id.business_title_ksje);
				vh.tv_lxxsts = (TextView) convertView.findViewById(R.id.business_title_lxxsts);
				vh.tv_ml = (TextView) convertView.findViewById(R.id.business_title_ml);
				vh.tv_mll = (TextView) convertView.findViewById(R.id.business_title_mll);
				vh.tv_rmts = (TextView) convertView.findViewById(R.id.business_title_rmts);
				vh.tv_ths = (TextView) convertView.findViewById(R.id.business_title_ths);
				vh.tv_yss = (TextView) convertView.findViewById(R.id.business_title_yss);
				vh.tv_zxts = (TextView) convertView.findViewById(R.id.business_title_zxts);
				vh.tv_zyzj = (TextView) convertView.findViewById(R.id.business_title_zyzj);
				vh.tv_spmc=(TextView) convertView.findViewById(R.id.business_title_spmc);
                vh.tv_spjs=(TextView) convertView.findViewById(R.id.business_title_cgjs);
                vh.tv_xsje = (TextView) convertView.findViewById(R.id.business_title_xsje);
                vh.tv_ksje = (TextView) convertView.findViewById(R.id.business_title_ksje);
                vh.tv_hhs = (TextView) convertView.findViewById(R.id.business_title_hhs);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Recycled row views keep the visibility of their last bind, so every field is hidden
			// first and then only the fields for keys in hm are shown.
			vh.tv_bhcs.setVisibility(View.GONE);
			vh.tv_cgje.setVisibility(View.GONE);
			vh.tv_jhj.setVisibility(View.GONE);
			vh.tv_lxxsts.setVisibility(View.GONE);
			vh.tv_ml.setVisibility(View.GONE);
			vh.tv_mll.setVisibility(View.GONE);
			vh.tv_rmts.setVisibility(View.GONE);
			vh.tv_ths.setVisibility(View.GONE);
			vh.tv_yss.setVisibility(View.GONE);
			vh.tv_zxts.setVisibility(View.GONE);
			vh.tv_zyzj.setVisibility(View.GONE);
			vh.tv_spjs.setVisibility(View.GONE);
			vh.tv_xsje.setVisibility(View.GONE);
			vh.tv_ksje.setVisibility(View.GONE);
			vh.tv_hhs.setVisibility(View.GONE);
			if(hm.contains("hhs")){
				vh.tv_hhs.setVisibility(View.VISIBLE);
			}
			if(hm.contains("ksje")){
				vh.tv_ksje.setVisibility(View.VISIBLE);
			}
			if(hm.contains("xsje")){
				vh.tv_xsje.setVisibility(View.VISIBLE);
			}
			// hm only ever holds the thirteen chip keys, so the spjs and cgje fields stay hidden.
			if(hm.contains("spjs")){
				vh.tv_spjs.setVisibility(View.VISIBLE);
			}
			if(hm.contains("zyzj")){
				vh.tv_zyzj.setVisibility(View.VISIBLE);
			}
			if(hm.contains("zxts")){
				vh.tv_zxts.setVisibility(View.VISIBLE);
			}
			if(hm.contains("yss")){
				vh.tv_yss.setVisibility(View.VISIBLE);
			}
			if(hm.contains("ths")){
				vh.tv_ths.setVisibility(View.VISIBLE);
			}
			if(hm.contains("rmts")){
				vh.tv_rmts.setVisibility(View.VISIBLE);
			}
			if(hm.contains("mll")){	
				vh.tv_mll.setVisibility(View.VISIBLE);
			}
			if(hm.contains("ml")){
				vh.tv_ml.setVisibility(View.VISIBLE);
			}
			if(hm.contains("lxxsts")){
				vh.tv_lxxsts.setVisibility(View.VISIBLE);
			}
			if(hm.contains("jhj")){
				vh.tv_jhj.setVisibility(View.VISIBLE);
			}
			if(hm.contains("bhcs")){
				vh.tv_bhcs.setVisibility(View.VISIBLE);
			}
			if(hm.contains("cgje")){
				vh.tv_cgje.setVisibility(View.VISIBLE);
			}
			if(hm.contains("zyzj")){
				vh.tv_zyzj.setVisibility(View.VISIBLE);
			}
			// Each row shows its prodcode in tv_spmc, which stays visible whatever columns are
			// chosen.
			if(ppList != null && ppList.size() > 0){
				Log.e("vb", ppList.toString());
				String prodce = ppList.get(position).get("prodcode").toString();
				String orderid = ppList.get(position).get("orderid").toString();
				 vh.tv_spmc.setText(prodce);
           		 vh.tv_spmc.setVisibility(View.VISIBLE);
				
				// These run first because they fill cgfee, purNumber, buyPrice and changeProduct,
				// which the setText calls below read.
				countPurFee(prodce);
				purPrice(prodce);
				countChangeProduct(prodce);
				countTackMoney(prodce);
				System.out.println("PVQ");
				vh.tv_cgje.setText(Function.changeNumber(cgfee)+"");
				vh.tv_spjs.setText(purNumber+"");
				// countSaleFee also sets salePrice, which countGrossMargin and countGrossMarginLV
				// read further down.
				vh.tv_xsje.setText(Function.changeNumber(countSaleFee(prodce,orderid))+"");
				vh.tv_jhj.setText(buyPrice+"");
				vh.tv_bhcs.setText(countbhcs(prodce)+"");
				vh.tv_yss.setText(countSellAmount(prodce)+"");
				vh.tv_zyzj.setText(countTackMoney(prodce)+"");
				int da = countSaleDay(prodce);
				vh.tv_rmts.setText(da+"");
				// zxts shows coldDay minus the distinct sale days, while lxxsts shows coldDay
				// alone; a span of 30 with 12 sale days gives 18 and 30.
				vh.tv_zxts.setText((coldDay(prodce)-da)+"");
				vh.tv_lxxsts.setText(coldDay(prodce)+"");
				vh.tv_ksje.setText(-ksje(prodce)+"");
				countGrossMargin(prodce);
				countGrossMarginLV(prodce);
				vh.tv_ml.setText(grossMargin+"");
				vh.tv_mll.setText(Function.changeNumber(grossMarginLV)+"");
				// The ths field shows changeProduct, the sum that countChangeProduct filled for
				// this row.
				vh.tv_ths.setText(""+changeProduct);
			}
			return convertView;
		}
	}
	
	/**
	 * Holds a row's field views and is stored as the convertView's tag, so a recycled row skips
	 * the findViewById calls.
	 */
	private class ViewHolder {
		 TextView tv_spmc;
         TextView tv_spjs;
         TextView tv_xsje;
         TextView tv_jhj;
         TextView tv_yss;
         TextView tv_zyzj;
         TextView tv_ml;
         TextView tv_mll;
         TextView tv_rmts;
         TextView tv_zxts;
         TextView tv_ths;
         TextView tv_hhs;
         TextView tv_bhcs;
         TextView tv_ksje;
         TextView tv_lxxsts;
         TextView tv_cgje;
         TextView tv_spjsm;
	}
	
	/**
	 * Inflates the layout without attaching it, since the system adds the returned view to
	 * container; view lookups wait for onActivityCreated.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.businessanalysis, container, false);
    }
}
