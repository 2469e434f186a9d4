package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

/**
 * Package: veltatia.salewell.pages.lib
 * Describe: 收银主页面的结算选项页面类
 *
 */
public class SaleAccount {
    private Activity mActivity;
    private SaleClass mSaleClass;
    private Boolean isWhole = false;
    private String mCardno = "";
    private Boolean mIsOpenMoneyBox = false;
    private ContentValues mUpdateMember = new ContentValues();
    private ContentValues mSubmit = new ContentValues();
    private String payOrderid = "";
    private Boolean mOrderSave = false;
    private PopupWindow mAccountWindow = null;
    private String mAppOrderid;
    private String mOrderid;
    private Button vAccountBtn;
    private double vmanyYhx;
    /**
     * Created on the first payment attempt and kept for later ones.
     */
    private ContentValues mSuccessData;

    /**
     * 结算界面的元素控件缓存类
     */
    public final class ViewHolder {
        public RadioGroup vManyBanks;
        public RadioGroup vAlipayPay;
        public RadioGroup vPaytypeNew;
        public Button vWipinyzero;
        public EditText vPayprice;
        public EditText vGetprice;
        public EditText vReturnprice;
        public EditText vScore;
        public EditText vYuan;
        public EditText vCashprice;
        public CheckBox vCashCheckBox;
        public RadioGroup vBankCardPay;
        public EditText vBankprice;
        public CheckBox vBankCheckBox;

        public EditText vBalancePrice;
        public CheckBox vBalanceCheckBox;
        public EditText vAuthCode;
        
        public RadioGroup vWechatPay;
        public Button vScoreUse;
        public CheckBox vScoreCheckBox;
        public EditText vSalespersion;
        public TextView vIntegral;
        public TextView vMemberName;
        public Button vCashUse;
        public Button vBankUse;
        public Button vBalanceUse;
        public Button vSubmit;
        public Button vBack;
    }

    /**
     * 点击去结算
     */
    private void onClickGoPayment() {
        if(mActivity == null || mActivity.getApplicationContext() == null)
            return;

        String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);

        int paysubtype = 0;
        int payChannel = 0;
        int paytype = 0;
        try {
            resetPayInit();

            Bundle loginInfo = UserAuth.getLoginInfo();

            //构建支付需要提交的数据,包括基本信息、单据明细、整单折扣、结算方式。
            if(mSuccessData == null)
                mSuccessData = new ContentValues();

            //订单号
            mSubmit.put("orderid", mOrderid);
            //商户名称
            mSubmit.put("storename", loginInfo.getString("storename")+"");
            // 联系人,电话,地址
            mSubmit.put("contact", loginInfo.getString("contact")+"");
            mSubmit.put("mobile", loginInfo.getString("storeMobile")+"");
            mSubmit.put("phone", loginInfo.getString("storePhone")+"");
            mSubmit.put("address", loginInfo.getString("storeAddress")+"");

            //订单类型
            int ordertype = isWhole ? ProductSellOrder.VALUE_ORDERTYPE_WHOLE
                    : ProductSellOrder.VALUE_ORDERTYPE_DEFAULT;
            mSubmit.put("ordertype", ordertype);

            if(mActivity == null || mAccountWindow == null || mSaleClass == null)
                throw new Exception(mActivity.getResources()
                        .getString(R.string.sales_system_error));

            //基本价格信息
            Bundle totalAccount = mSaleClass.getTotalAccount();

            Bundle orderDiscount = mSaleClass.getOrderDiscount();
            //商品总价
            mSubmit.put("sellamount", totalAccount.getDouble("amount"));
            //非会员折扣总价
            mSubmit.put("noMemDiscPrice", totalAccount.getDouble("noMemDiscPrice"));
            //整单折扣
            if(null != orderDiscount && orderDiscount.containsKey("authdiscount")){
                mSubmit.put("authdiscount", orderDiscount.getDouble("authdiscount"));
                mSubmit.put("authcode", orderDiscount.getString("authcode"));
            }

            //初始化
            int score = 0;//积分余额
            int allScore = 0;//总积分
            int dhScore = 0;//兑换扣除的积分
            int payBalance = 0;//按应收金额计的积分
            String salespersion = "";//经办人
            int buyerAllScore = 0;

            double payprice = 0;//应收
            double fraction = 0;//免零
            double getprice =0;//实收
            double fracPrice = 0;//找零
            double xjPrice = 0;//现金
            double dhPrice = 0;//营业款
            double balancePrice = 0;//余额
            double couponPrice = 0;//折扣券

            String couponid = "";//折扣券ID

            //选项窗口
            LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
            // Input views are cached as the popup content's tag. Without them nothing can be read.
            if(lAccount.getTag() == null)
                throw new Exception(mActivity.getResources().getString(R.string.sales_system_error));
            ViewHolder holder = (ViewHolder) lAccount.getTag();

            //会员信息
            Bundle memberInfo = mSaleClass.getMemberInfo();
            logE("SaleAcount", "onClickGoPayment member = "+memberInfo);
            // Card number and scores are set only for a non-empty member bundle. Without one,
            // score and allScore stay 0.
            if(memberInfo != null && memberInfo.size() > 0){
                //卡号
                mCardno = memberInfo.getString("mm_cardno");
                score = memberInfo.getInt("mm_validscore");
                allScore = memberInfo.getInt("mm_totalscore");

                mSubmit.put("member", memberInfo.getString("mm_member"));

            }

            //经办人
            salespersion = holder.vSalespersion.getText().toString().trim();
            mSubmit.put("salespersion", salespersion);

            //=======获取结算信息
            //应收金额
            payprice = (holder.vPayprice.getTag() != null) ? (Double)holder.vPayprice.getTag() : 0;
            // The formatted string is what gets validated, so a value that formats badly is
            // rejected along with a negative one.
            String payric ="" + ((SaleCenter)mActivity).formatDouble(payprice);
            if(!ValidData.validPrice(payric) || payprice < 0)
                throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_error));
            mSubmit.put("payprice", payprice);
            mSuccessData.put("payprice", payprice);

            //免零金额
            fraction = (holder.vWipinyzero.getTag() != null) ? (Double)holder.vWipinyzero.getTag(): 0;
            mSubmit.put("fraction", fraction);

            //实收金额
            String getPriceStr = holder.vGetprice.getText().toString().trim();
            getprice = (ValidData.validPrice(getPriceStr)) ? Double.valueOf(getPriceStr)
                    : 0;
            mSubmit.put("getprice", getprice);
            mSuccessData.put("getprice", getprice);

            //找零金额
            fracPrice = (holder.vReturnprice.getTag() != null) ? (Double)holder.vReturnprice.getTag(): 0;
            mSubmit.put("fracPrice", fracPrice);
            mSuccessData.put("fracPrice", fracPrice);

            //各支付方式对应的金额和子类型
            double yhkPrice = 0;//银行卡金额

            //支付方式类型
            paytype = (Integer)holder.vPaytypeNew.getTag();

            mSubmit.put("paytype", paytype);
            mSuccessData.put("paytype", paytype);

            //==============结算处理
            if(DoubleMethod.add(payprice,fraction) != totalAccount.getDouble("payprice"))
                throw new Exception("应收金额错误");

            String wechatAuthcode = "";
            if (paytype == 0) {
                //现金支付
                if(getprice != (payprice+fracPrice))
                    throw new Exception(mActivity.getResources().getString(R.string.sales_returnprice_error));

                xjPrice = payprice;
                mIsOpenMoneyBox = true;
            }else if (paytype == 3) {
                //刷卡支付
                payChannel = holder.vBankCardPay.getCheckedRadioButtonId();
                // Only the submitted paytype changes to 5 or 2 here. The local paytype stays 3, so
                // the later branching has to use payChannel to tell other card and balance apart
                // from a plain bank card.
                if (payChannel == R.id.sales_account_paytype_othercard) {
                    mSubmit.put("paytype", 5);
                    mSuccessData.put("paytype", 5);
                }else if(payChannel == R.id.balance_payment){
                    mSubmit.put("paytype", 2);
                    mSuccessData.put("paytype", 2);
                    // Balance pay takes the whole amount due from the member balance, and the same
                    // amount is recorded as yhkPrice.
                    balancePrice = payprice;
                }

                yhkPrice = payprice;
                mIsOpenMoneyBox = false;
            } else if (paytype == 4) {
                //组合支付
                double manyGroupFee = 0;

                //积分抵扣的积分数
                String dhScoreStr = holder.vScore.getText().toString().trim();
                dhScore = (ValidData.validInt(dhScoreStr)) ? Integer.valueOf(dhScoreStr) : 0;
                //营业款
                String dhPriceStr = holder.vYuan.getText().toString().trim();
                dhPrice = (ValidData.validPrice(dhPriceStr)) ? Double.valueOf(dhPriceStr)
                        : 0;
                if (holder.vScoreCheckBox.isChecked()) {
                    // Subtypes are summed here but tested later with bitwise AND. Each constant
                    // must be a distinct bit, and each checkbox adds its flag at most once.
                    paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_SCORE;
                    if(mCardno.isEmpty())
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_morepaytype_member_nouse_error));
                    // This reads as (non-empty and not an int) or dhScore <= 0. Invalid text
                    // already made dhScore 0, so the last test alone rejects it.
                    if(!dhScoreStr.equals("") && !ValidData.validInt(dhScoreStr) || dhScore <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_scoreinput_error));
                    if(dhPrice <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_scorefee_error));
                    // Redeemed points may not exceed the member's valid points. The message
                    // appends how many are available.
                    if(dhScore > score)
                        throw new Exception(mActivity.getResources().getString(R.string.sales_validscore_error)
                                +"("+score+"可用)");

                    manyGroupFee = DoubleMethod.add(manyGroupFee, dhPrice);
                } else {
                    dhPrice = 0;
                    dhScore = 0;
                }

                //现金金额
                String xjPriceStr = holder.vCashprice.getText().toString().trim();
                // Either validator accepts the text, otherwise the amount is 0. The checkbox below
                // decides whether it counts at all.
                if (!ValidData.validPrice(xjPriceStr)) {
                    if (ValidData.validPriceTwo(xjPriceStr))
                        xjPrice = Double.valueOf(xjPriceStr);
                    else
                        xjPrice = 0;
                } else
                    xjPrice = Double.valueOf(xjPriceStr);
                if (holder.vCashCheckBox.isChecked()){
                    paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_CASH;

                    if(xjPrice <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_payprice_cashprice_error));
                    manyGroupFee = DoubleMethod.add(manyGroupFee, xjPrice);
                } else
                    xjPrice = 0;

                //银行卡金额
                String yhkPriceStr = holder.vBankprice.getText().toString().trim();
                if (!ValidData.validPrice(yhkPriceStr)) {
                    if (ValidData.validPriceTwo(yhkPriceStr))
                        yhkPrice = Double.valueOf(yhkPriceStr);
                    else
                        yhkPrice = 0;
                } else
                    yhkPrice = Double.valueOf(yhkPriceStr);
                if (holder.vBankCheckBox.isChecked()) {
                    // The yeahka bank choice sets a different flag than any other card. Only that
                    // flag routes the payment through Leshua later.
                    if (holder.vManyBanks.getCheckedRadioButtonId() == R.id.sales_account_banks_yeahka) {
                        paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK;
                    } else {
                        paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD;
                    }

                    if(yhkPrice <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_payprice_bankprice_error));
                    manyGroupFee = DoubleMethod.add(manyGroupFee, yhkPrice);
                } else
                    yhkPrice = 0;

                //乐刷组合时银行卡对应金额记录
                vmanyYhx = yhkPrice;

                //余额
                String balancePriceStr = holder.vBalancePrice.getText().toString().trim();
                if (!ValidData.validPrice(balancePriceStr)) {
                    if (ValidData.validPriceTwo(balancePriceStr))
                        balancePrice = Double.valueOf(balancePriceStr);
                    else
                        balancePrice = 0;
                } else
                    balancePrice = Double.valueOf(balancePriceStr);
                if (holder.vBalanceCheckBox.isChecked()) {
                    paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE;
                    if(mCardno.isEmpty())
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_morepaytype_member_nouse_balance_error));

                    if (balancePrice <= 0)
                        throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_balanceprice_error));
                    manyGroupFee = DoubleMethod.add(manyGroupFee, balancePrice);
                } else
                    balancePrice = 0;

                //必须是两项的组合
                if(2 != getManyTypeNum(holder))
                    throw new Exception(mActivity.getResources().getString(R.string.sales_morepaytype_group_error));

                //组合支付的总数与应收相等
                if (payprice != manyGroupFee) {
                    throw new Exception(mActivity.getResources().getString(R.string.sales_manypaytype_fee_error));
                }

                // The cash drawer opens only when part of a combined payment is cash.
                if(xjPrice > 0)
                    mIsOpenMoneyBox = true;
                else
                    mIsOpenMoneyBox = false;
            }else if (paytype == 6) { // 微信收款
                payChannel = holder.vWechatPay.getCheckedRadioButtonId();
                if (payChannel == R.id.sales_account_paytype_wechat_card) {
                    mSubmit.put("paytype", 8);
                    mSuccessData.put("paytype", 8);
                    //刷卡并输入授权碼
                    wechatAuthcode = holder.vAuthCode.getText().toString().trim();
                    if (wechatAuthcode.equals("")) {
                        throw new Exception("请输入刷卡授权码！");
                    }
                    // A WeChat card payment needs an 18-character authorization code.
                    if (wechatAuthcode.length() != 18) {
                        throw new Exception("请输入正确的刷卡授权码！");
                    }
                }

                yhkPrice = payprice;
                mIsOpenMoneyBox = false;
            }else if (paytype == 7) { //支付宝收款
                payChannel = holder.vAlipayPay.getCheckedRadioButtonId();
                if (payChannel == R.id.sales_account_paytype_alipay_scanner) {
                    mSubmit.put("paytype", 7);
                    mSuccessData.put("paytype", 7);
                }
                yhkPrice = payprice;
                mIsOpenMoneyBox = false;
            }

            mSubmit.put("xjPrice", xjPrice);
            mSubmit.put("yhkPrice", yhkPrice);
            mSubmit.put("dhScore", dhScore);
            mSubmit.put("dhPrice", dhPrice);
            mSubmit.put("balancePrice", balancePrice);
            mSubmit.put("couponPrice", couponPrice);
            mSubmit.put("couponid", couponid);
            mSubmit.put("paysubtype", paysubtype);

            mSubmit.put("cardno", mCardno);

            mSubmit.put("memdiscount", mSaleClass.getMemberDiscount());

            mSubmit.put("wechatAuthcode", wechatAuthcode);

            mSuccessData.put("xjPrice", xjPrice);
            mSuccessData.put("yhkPrice", yhkPrice);
            mSuccessData.put("dhScore", dhScore);
            mSuccessData.put("dhPrice", dhPrice);
            mSuccessData.put("balancePrice", balancePrice);
            mSuccessData.put("couponPrice", couponPrice);
            mSuccessData.put("paysubtype", paysubtype);

            // Member points apply only with a card number. Points earned are the due amount
            // truncated to an int. For example, due 99.8 with 50 valid points and 20 redeemed
            // gives 99 earned, valid 50+99-20=129, and total raised by 99.
            if(!mCardno.isEmpty()){
                payBalance = (int)payprice;
                buyerAllScore = allScore;
                mUpdateMember.put("mm_totalscore", buyerAllScore+payBalance);
                mUpdateMember.put("mm_validscore", payBalance+score-dhScore);
            }

            //初始化完成

            if(mActivity == null || mActivity.getApplicationContext() == null || mSubmit.size() == 0)
                return;

            // A fresh client order id is made on every attempt and kept in both fields.
            payOrderid = Function.getOrderNo();
            mAppOrderid = payOrderid;

            //乐刷专用
            if(mSubmit != null)
                mSubmit.put("client_order_id", payOrderid);
            // match_id is sent only when Leshua info is valid.
            if(UserAuth.validLeShuaInfo()) {
                Bundle ber = UserAuth.getLeshuaInfo();
                mSubmit.put("match_id", ber.getString("paymeshid"));
            }
            //支付之前保存订单
            Boolean updateRs = update_order(mSubmit, 0);
            if (updateRs) {
                mOrderSave = true;
            }else{
                throw new Exception("数据库操作异常，请重试！");
            }
        }catch (Exception e){
            showSalesResult(payFail+"："+e.getMessage());

            return;
        }

        if(mActivity == null || mActivity.getApplicationContext() == null ||  mSubmit.size() == 0)
            return;

        // Captured as finals so the UI runnable sees this attempt's choices.
        final Boolean isCardPay = paytype == 3;
        final Boolean isOtherCard = isCardPay && payChannel == R.id.sales_account_paytype_othercard;
        final Boolean isBalancePay = isCardPay && payChannel == R.id.balance_payment;
        final Boolean isManyPay = paytype == 4;
        final Boolean isWechatPay = paytype == 6;
        final Boolean isWechatCard = isWechatPay && payChannel == R.id.sales_account_paytype_wechat_card;
        final Boolean isAlipayPay = paytype == 7;

        //支付卡支付，注意如果是组合且有余额支付，但没有银行支付，单独处理余额！！！
        if(isCardPay && isBalancePay){
            BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
            if (null == rc || !rc.result) {
                showSalesResult(payFail+"："+(null != rc ? rc.mesg : "扣除余额失败"));

                return;
            }
        }else if(isManyPay && mSubmit.containsKey("paysubtype")
                && (mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0){
            // Combined pay with balance deducts the balance now only when the yeahka bank flag is
            // absent. Balance combined with another card is deducted here.
            if ((mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) <= 0) {
                BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
                if (null == rc || !rc.result) {
                    showSalesResult(payFail+"："+(null != rc ? rc.mesg : "扣除余额失败"));

                    return;
                }
            }
        }else if(isWechatPay && isWechatCard) { //微信刷卡
            BasicActivity.ResultClass rc = wechatCardPay(mSubmit);
            if (null != rc && rc.result) {

                // If WeChat answers with a different trade number, it replaces the client order
                // id, and the saved order is written again with it.
                if(mSubmit.containsKey("out_trade_no") && !mSubmit.getAsString("out_trade_no").equals(mSubmit.getAsString("client_order_id"))) {
                    payOrderid = mSubmit.getAsString("out_trade_no");
                    mAppOrderid = payOrderid;
                    if (mSubmit != null)
                        mSubmit.put("client_order_id", payOrderid);
                    update_order(mSubmit, 0);
                }
            }else{
                showSalesResult(payFail+"："+(null != rc ? rc.mesg : "微信刷卡失败"));

                return;
            }
        }

        // Dialogs and views are touched, so the last step is posted to the UI thread. The activity
        // is checked again because it may be gone by then.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mActivity == null || mActivity.getApplicationContext() == null)
                    return;
                if(isCardPay || isManyPay
                        || isWechatPay || isAlipayPay) {
                    if (isCardPay) {
                        // For other cards the cashier must confirm the swipe. Cancel just closes
                        // the prompt without completing the order.
                        if (isOtherCard) {
                            ((SaleCenter)mActivity).removeLoading();
                            ((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn)
                                    .setSureButton(mActivity.getResources().getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            updateOrderAndSetResult("", "", "", true);
                                        }
                                    }).setCloseButton(mActivity.getResources().getString(R.string.cancel), null)
                                    .setText("请确认是否已经刷卡付款完成？")
                                    .show();
                        }else if(isBalancePay){
                            updateOrderAndSetResult("", "", "", false);
                        }else {
                            goLeshuaPay(mSubmit);
                        }
                    } else if (isManyPay) {
                        // Combined pay goes to Leshua only when the bank part is positive and the
                        // yeahka bank flag is set. Score, cash, balance or other-card mixes
                        // complete directly.
                        if(mSubmit.getAsDouble("yhkPrice") > 0
                                && (mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0){

                            goLeshuaPay(mSubmit);
                        }else {
                            updateOrderAndSetResult("", "", "", false);
                        }
                    } else if (isWechatPay) {
                        if (isWechatCard) {
                            // WeChat card payment is already done. The order is finished with the
                            // ids carried in mSubmit, using empty strings when absent.
                            String match_id = (mSubmit.containsKey("match_id")) ? mSubmit.getAsString("match_id") : "";
                            String match_order_id = (mSubmit.containsKey("match_order_id")) ? mSubmit.getAsString("match_order_id") : "";
                            String client_order_id = (mSubmit.containsKey("client_order_id")) ? mSubmit.getAsString("client_order_id") : "";
                            updateOrderAndSetResult(match_id, match_order_id, client_order_id, false);
                        } else {
                            goLeshuaPay(mSubmit);
                        }
                    } else if (isAlipayPay) {
                        goLeshuaPay(mSubmit);
                    }
                } else {
                    //现金支付直接完成订单
                    updateOrderAndSetResult("", "", "", false);
                }
            }
        });
    }

}
