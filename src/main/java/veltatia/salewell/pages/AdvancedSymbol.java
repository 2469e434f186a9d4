/*
 * Lets the user pick one of five comparison operators (greater, less, equal, greater-or-equal,
 * less-or-equal) for one of three query conditions. onActivityCreated wires a click listener on
 * each operator row and keeps the fragment arguments. On a click, the "symbol" argument ("one",
 * "two" or "three") selects slot 0, 1 or 2. The ASCII operator goes into the static
 * AdvancedQuery.conditionSymbolp array, and a full-width form goes into AdvancedQuery.BUNDLE_DATA
 * under the matching key. Every click then runs isFlags and replaces this fragment with a new
 * AdvancedSettingFrg, so the choice is kept only in those shared static fields.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class AdvancedSymbol extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener {

    private RelativeLayout one; //大于
    /**
     * These views belong to this instance; each initView sets them from the current activity's
     * views.
     */
    private TextView greaterText; //大于
    private RelativeLayout two; //小于
    private TextView lessText; //小于
    private RelativeLayout three; //等于
    private TextView equalText; //等于
    private RelativeLayout four; //大于等于
    private TextView greaterEqualText; //大于等于
    private RelativeLayout five; //小于等于
    private TextView lessEqualText; //小于等于
    public LinkedHashMap<Object, Integer> link = null;
    private boolean flag = false;
    /**
     * Fragment arguments, read on every row click; they must hold a "symbol" string, since each
     * handler calls equals on it directly and a missing entry throws.
     */
    private Bundle bd = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the rows are found later through the
        // activity, not through this view.
        View v = inflater.inflate(R.layout.tj_setting_choice, container, false);//和布局

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs before bd is assigned; this works because the listeners read bd only when
        // a row is clicked, after this method has returned.
        initView();
        bd = getArguments();

    }

   
    /* 
     * 功能:初始化view;
     * 参数:无
    */
    private void initView() {
        // Lookups go through the activity, so these ids must resolve in the activity's current
        // view hierarchy; a missing row yields null and its setOnClickListener below throws.
        greaterText = (TextView) getActivity().findViewById(R.id.greatertext); //大于
        lessText = (TextView) getActivity().findViewById(R.id.lesstext); //小于
        equalText = (TextView) getActivity().findViewById(R.id.equaltext); //等于
        greaterEqualText = (TextView) getActivity().findViewById(R.id.greaterequaltext); //大于等于
        lessEqualText = (TextView) getActivity().findViewById(R.id.lessequaltext); //小于等于

        one = (RelativeLayout) getActivity().findViewById(R.id.greater);//大于
        two = (RelativeLayout) getActivity().findViewById(R.id.less);//小于
        three = (RelativeLayout) getActivity().findViewById(R.id.equal);//等于
        four = (RelativeLayout) getActivity().findViewById(R.id.greaterequal);//大于等于
        five = (RelativeLayout) getActivity().findViewById(R.id.lessequal);//小于等于

        // Greater-than row. Example: with symbol "two", conditionSymbolp[1] becomes ">" and
        // "conditionTwoSymbolp" becomes "＞". A symbol other than the three known values writes
        // nothing but still runs isFlags and navigates back.
        one.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断点哪一个
                if (bd.getString("symbol").equals("one")) {
                    AdvancedQuery.conditionSymbolp[0] = ">"; //大于
                    AdvancedQuery.BUNDLE_DATA.putString("conditionOneSymbolp", "＞");
                } else {
                    if (bd.getString("symbol").equals("two")) {
                        AdvancedQuery.conditionSymbolp[1] = ">"; //大于
                        AdvancedQuery.BUNDLE_DATA.putString("conditionTwoSymbolp", "＞");
                    } else {
                        if (bd.getString("symbol").equals("three")) {
                            AdvancedQuery.conditionSymbolp[2] = ">"; //大于
                            AdvancedQuery.BUNDLE_DATA.putString("conditionThreeSymbolp", "＞");
                        }
                    }
                }
                // Runs before the replace so the flag is already written when AdvancedSettingFrg
                // is created.
                isFlags();
                Fragment fragment = new AdvancedSettingFrg();
                WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
            }
        });
        
        // Less-than row; same slot choice as above, writing "<" to the array and "＜" to the bundle
        // (bundle first here, which does not change the result).
        two.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断点哪一个
                if (bd.getString("symbol").equals("one")) {
                    AdvancedQuery.BUNDLE_DATA.putString("conditionOneSymbolp", "＜");
                    AdvancedQuery.conditionSymbolp[0] = "<"; //小于
                } else {
                    if (bd.getString("symbol").equals("two")) {
                        AdvancedQuery.BUNDLE_DATA.putString("conditionTwoSymbolp", "＜");
                        AdvancedQuery.conditionSymbolp[1] = "<"; //小于
                    } else {
                        if (bd.getString("symbol").equals("three")) {
                            AdvancedQuery.BUNDLE_DATA.putString("conditionThreeSymbolp", "＜");
                            AdvancedQuery.conditionSymbolp[2] = "<"; //小于
                        }
                    }
                }
                isFlags();
                Fragment fragment = new AdvancedSettingFrg();
                WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
            }
        });
        
        // Equal row; writes "=" and "＝" for the chosen slot.
        three.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断点哪一个
                if (bd.getString("symbol").equals("one")) {
                    AdvancedQuery.BUNDLE_DATA.putString("conditionOneSymbolp", "＝");
                    AdvancedQuery.conditionSymbolp[0] = "="; //等于
                } else {
                    if (bd.getString("symbol").equals("two")) {
                        AdvancedQuery.BUNDLE_DATA.putString("conditionTwoSymbolp", "＝");
                        AdvancedQuery.conditionSymbolp[1] = "="; //等于
                    } else {
                        if (bd.getString("symbol").equals("three")) {
                            AdvancedQuery.BUNDLE_DATA.putString("conditionThreeSymbolp", "＝");
                            AdvancedQuery.conditionSymbolp[2] = "="; //等于
                        }
                    }
                }
                isFlags();
                Fragment fragment = new AdvancedSettingFrg();
                WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
            }
        });
        
        // Greater-or-equal row; the array gets the two-character ">=" and the bundle the two
        // full-width characters "＞＝".
        four.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断点哪一个
                if (bd.getString("symbol").equals("one")) {
                    AdvancedQuery.BUNDLE_DATA.putString("conditionOneSymbolp", "＞＝");
                    AdvancedQuery.conditionSymbolp[0] = ">="; //大于等于
                } else {
                    if (bd.getString("symbol").equals("two")) {
                        AdvancedQuery.BUNDLE_DATA.putString("conditionTwoSymbolp", "＞＝");
                        AdvancedQuery.conditionSymbolp[1] = ">="; //大于等于
                    } else {
                        if (bd.getString("symbol").equals("three")) {
                            AdvancedQuery.BUNDLE_DATA.putString("conditionThreeSymbolp", "＞＝");
                            AdvancedQuery.conditionSymbolp[2] = ">="; //大于等于
                        }
                    }
                }
                isFlags();
                Fragment fragment = new AdvancedSettingFrg();
                WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
            }
        });
        // Less-or-equal row; writes "<=" and "＜＝" for the chosen slot.
        five.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断点哪一个
                if (bd.getString("symbol").equals("one")) {
                    AdvancedQuery.BUNDLE_DATA.putString("conditionOneSymbolp", "＜＝");
                    AdvancedQuery.conditionSymbolp[0] = "<="; //小于等于
                } else {
                    if (bd.getString("symbol").equals("two")) {
                        AdvancedQuery.BUNDLE_DATA.putString("conditionTwoSymbolp", "＜＝");
                        AdvancedQuery.conditionSymbolp[1] = "<="; //小于等于
                    } else {
                        if (bd.getString("symbol").equals("three")) {
                            AdvancedQuery.BUNDLE_DATA.putString("conditionThreeSymbolp", "＜＝");
                            AdvancedQuery.conditionSymbolp[2] = "<="; //小于等于
                        }
                    }
                }
                isFlags();
                Fragment fragment = new AdvancedSettingFrg();
                WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
            }
        });

    }

      /* 
     * 功能:判断是否从自定义进入
     * 参数:
    */
    public void isFlags() {
        // Sets CustomModelFlag to true only when both the CustomModelFlag and isFlags keys are
        // already present; their current values are not checked. Example: with both keys present
        // and CustomModelFlag false, the call flips it to true; if either key is missing the
        // bundle is left unchanged.
        if (AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")) {
            if (AdvancedQuery.BUNDLE_DATA.containsKey("isFlags")) {
                AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackClick() {
        Fragment fragment = new AdvancedSettingFrg();
        WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
    }

    /**
     * Confirm, finish and close actions from the top frame do nothing on this page.
     */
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
