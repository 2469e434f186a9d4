-- Schema of the shipped database res/raw/veltatia_snack (built by pom.xml with sqlite3).
-- Tables and columns as the code uses them; every downloaded value is bound as text, so types are affinities.
-- A row downloaded again (a later sign-in, a sync) replaces the row with the same id.
CREATE TABLE DT_AdvanceSales (as_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, as_addtime TEXT, as_advancepay REAL,
	as_freshtime TEXT, as_merchantid INTEGER, as_operuser TEXT, as_orderid TEXT, as_prodcode TEXT,
	as_prodname TEXT, as_sellamount INTEGER, as_state INTEGER, as_storeid INTEGER, as_totalprice REAL,
	as_valid INTEGER);
CREATE TABLE DT_AuthorizationCode (ac_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ac_addtime TEXT,
	ac_freshtime TEXT, ac_merchantid INTEGER, ac_storeid INTEGER, ac_valid INTEGER);
CREATE TABLE DT_BarcodeAttr (ba_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ba_addtime TEXT, ba_freshtime TEXT,
	ba_merchantid INTEGER, ba_storeid INTEGER, ba_valid INTEGER);
CREATE TABLE DT_BarcodeRule (br_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, br_addtime TEXT, br_check INTEGER,
	br_freshtime TEXT, br_key INTEGER, br_length INTEGER, br_merchantid INTEGER, br_name TEXT, br_operuser TEXT,
	br_remark TEXT, br_storeid INTEGER, br_tcid INTEGER DEFAULT 0, br_valid INTEGER);
CREATE TABLE DT_BarcodeSetting (bs_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, bs_addtime TEXT, bs_barcode TEXT,
	bs_freshtime TEXT, bs_merchantid INTEGER, bs_name TEXT, bs_operuser TEXT, bs_remark TEXT,
	bs_rulekey INTEGER, bs_rulename TEXT, bs_storeid INTEGER, bs_tcid INTEGER, bs_valid INTEGER);
CREATE TABLE DT_Barcodes (bc_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, bc_addtime TEXT, bc_barcodecolor TEXT,
	bc_barcodeone TEXT, bc_barcodesize TEXT, bc_barcodestyle TEXT, bc_barcodethree TEXT, bc_barcodetwo TEXT,
	bc_freshtime TEXT, bc_from INTEGER, bc_merchantid INTEGER, bc_namecolor TEXT, bc_nameone TEXT,
	bc_namesize TEXT, bc_namestyle TEXT, bc_namethree TEXT, bc_nametwo TEXT, bc_operuser TEXT, bc_prodcode TEXT,
	bc_prodname TEXT, bc_prodsn TEXT, bc_storeid INTEGER, bc_valid INTEGER);
CREATE TABLE DT_CompanyInfo (ci_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ci_addtime TEXT, ci_freshtime TEXT,
	ci_merchantid INTEGER, ci_storeid INTEGER, ci_valid INTEGER);
CREATE TABLE DT_FeedBacks (fb_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, fb_addtime TEXT, fb_freshtime TEXT,
	fb_merchantid INTEGER, fb_storeid INTEGER, fb_valid INTEGER);
CREATE TABLE DT_GrouponDetail (gd_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, gd_addtime TEXT, gd_freshtime TEXT,
	gd_merchantid INTEGER, gd_storeid INTEGER, gd_valid INTEGER);
CREATE TABLE DT_IntegralWater (iw_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, iw_accumulation INTEGER,
	iw_addtime TEXT, iw_cardno TEXT, iw_freshtime TEXT, iw_integral INTEGER, iw_merchantid INTEGER,
	iw_orderid TEXT, iw_remark TEXT, iw_storeid INTEGER, iw_valid INTEGER, iw_validtime TEXT,
	iw_watertype INTEGER);
CREATE TABLE DT_MaterialDetail (md_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, md_addtime TEXT,
	md_cheaptype INTEGER, md_describe TEXT, md_discount REAL, md_freshtime TEXT, md_gift INTEGER,
	md_keywords INTEGER, md_materialcode TEXT, md_materialname TEXT, md_materialtype INTEGER, md_memo TEXT,
	md_merchantid INTEGER, md_sales INTEGER, md_sellprice REAL, md_storeid INTEGER, md_unit INTEGER,
	md_valid INTEGER);
CREATE TABLE DT_MaterialType (mt_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, mt_addtime TEXT, mt_freshtime TEXT,
	mt_merchantid INTEGER, mt_name TEXT, mt_storeid INTEGER, mt_typeid INTEGER, mt_valid INTEGER);
CREATE TABLE DT_MemberDiscount (md_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, md_addtime TEXT, md_freshtime TEXT,
	md_item TEXT, md_merchantid INTEGER, md_storeid INTEGER, md_title TEXT, md_type INTEGER, md_valid INTEGER);
CREATE TABLE DT_MemberType (mt_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, mt_addtime TEXT, mt_discount REAL,
	mt_freshtime TEXT, mt_level INTEGER, mt_merchantid INTEGER, mt_miniconsume REAL, mt_name TEXT,
	mt_operuser TEXT, mt_return REAL, mt_storeid INTEGER, mt_valid INTEGER);
CREATE TABLE DT_MerchantMember (mm_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, mm_address TEXT, mm_addtime TEXT,
	mm_birthday TEXT, mm_cardno TEXT, mm_contact TEXT, mm_discount REAL, mm_effective TEXT, mm_email TEXT,
	mm_expiration TEXT, mm_freshtime TEXT, mm_idno TEXT, mm_idtype INTEGER, mm_level INTEGER, mm_levelname TEXT,
	mm_member TEXT, mm_merchantid INTEGER, mm_mobile TEXT, mm_operuser TEXT, mm_phone TEXT, mm_remark TEXT,
	mm_sex INTEGER, mm_storeid INTEGER, mm_totalscore INTEGER, mm_valid INTEGER, mm_validscore INTEGER,
	mm_zipcode TEXT);
CREATE TABLE DT_MerchantStore (ms_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ms_addtime TEXT, ms_freshtime TEXT,
	ms_limit_num INTEGER, ms_merchantid INTEGER, ms_paykey TEXT, ms_paymeshid TEXT, ms_paypass TEXT,
	ms_payuser TEXT, ms_storeid INTEGER, ms_storename TEXT, ms_valid INTEGER);
CREATE TABLE DT_MerchantUser (mu_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, mu_addtime TEXT, mu_contact TEXT,
	mu_freshtime TEXT, mu_merchantid INTEGER, mu_post TEXT, mu_storeid INTEGER, mu_user TEXT, mu_valid INTEGER);
CREATE TABLE DT_MertailSellOrderDetail (ms_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ms_addtime TEXT,
	ms_assid INTEGER, ms_attribute TEXT, ms_authcode TEXT, ms_authdiscount REAL, ms_costprice REAL,
	ms_deviceid TEXT, ms_discount REAL, ms_freshtime TEXT, ms_gift INTEGER, ms_isauthor INTEGER,
	ms_materialcode TEXT, ms_materialname TEXT, ms_materialtype INTEGER, ms_memo TEXT, ms_merchantid INTEGER,
	ms_orderid TEXT, ms_paidprice REAL, ms_push INTEGER, ms_sellamount REAL, ms_sellprice REAL,
	ms_state INTEGER, ms_storeid INTEGER, ms_unit INTEGER, ms_valid INTEGER);
CREATE TABLE DT_PictureInfo (pi_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pi_addtime TEXT, pi_default INTEGER,
	pi_freshtime TEXT, pi_fromid INTEGER, pi_merchantid INTEGER, pi_operuser TEXT, pi_picfrom INTEGER,
	pi_picname TEXT, pi_picsrc TEXT, pi_pictype TEXT, pi_storeid INTEGER, pi_synchronous TEXT,
	pi_valid INTEGER);
CREATE TABLE DT_ProductAttr (pa_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pa_addtime TEXT, pa_attrkey TEXT,
	pa_attrvalue TEXT, pa_freshtime TEXT, pa_is_barcode INTEGER, pa_merchantid INTEGER, pa_prodcode TEXT,
	pa_prodname TEXT, pa_prodsn TEXT, pa_storeid INTEGER, pa_valid INTEGER);
CREATE TABLE DT_ProductBaseInfo (pb_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pb_addtime TEXT,
	pb_attrid1 INTEGER, pb_attrid2 INTEGER, pb_attrid3 INTEGER, pb_attrid4 INTEGER, pb_attrid5 INTEGER,
	pb_attrid6 INTEGER, pb_attrkey1 TEXT, pb_attrkey2 TEXT, pb_attrkey3 TEXT, pb_attrkey4 TEXT,
	pb_attrkey5 TEXT, pb_attrkey6 TEXT, pb_attrval1 TEXT, pb_attrval2 TEXT, pb_attrval3 TEXT, pb_attrval4 TEXT,
	pb_attrval5 TEXT, pb_attrval6 TEXT, pb_freshtime TEXT, pb_merchantid INTEGER, pb_prodcode TEXT,
	pb_prodname TEXT, pb_prodsn TEXT, pb_storeid INTEGER, pb_valid INTEGER);
CREATE TABLE DT_ProductDetail (pd_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pd_addtime TEXT,
	pd_cheaptype INTEGER, pd_discount REAL, pd_fixprice INTEGER, pd_fixuser TEXT, pd_freshtime TEXT,
	pd_gift INTEGER, pd_memo TEXT, pd_merchantid INTEGER, pd_pricing TEXT, pd_prodcode TEXT, pd_prodname TEXT,
	pd_prodsn TEXT, pd_prodtype INTEGER, pd_sales INTEGER, pd_sellprice REAL, pd_storeid INTEGER,
	pd_unit INTEGER, pd_valid INTEGER, pd_whole INTEGER, pd_wholeamount REAL, pd_wholeprice REAL);
CREATE TABLE DT_ProductInventory (iv_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, iv_addtime TEXT,
	iv_diffamount INTEGER, iv_freshtime TEXT, iv_inventoryno TEXT, iv_merchantid INTEGER, iv_operuser TEXT,
	iv_prodcount INTEGER, iv_reserve INTEGER, iv_storeid INTEGER, iv_valid INTEGER);
CREATE TABLE DT_ProductInventoryDetail (ie_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ie_addtime TEXT,
	ie_bookamount INTEGER, ie_freshtime TEXT, ie_inventoryno TEXT, ie_merchantid INTEGER, ie_prodcode TEXT,
	ie_prodname TEXT, ie_realamount INTEGER, ie_storeid INTEGER, ie_unit INTEGER, ie_valid INTEGER);
CREATE TABLE DT_ProductPurchase (pp_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pp_addtime TEXT,
	pp_amounttype INTEGER, pp_billimg TEXT, pp_buyamount NUMERIC, pp_buydate TEXT, pp_buyno TEXT,
	pp_buyprice REAL, pp_fixprice INTEGER, pp_fixtime TEXT, pp_fixuser TEXT, pp_floatamount REAL,
	pp_freshtime TEXT, pp_merchantid INTEGER, pp_operuser TEXT, pp_prodcode TEXT, pp_prodname TEXT,
	pp_remark TEXT, pp_storeid INTEGER, pp_supplier TEXT, pp_unit INTEGER, pp_valid INTEGER);
CREATE TABLE DT_ProductSellOrder (so_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, so_addtime TEXT,
	so_apporderid TEXT, so_authcode TEXT, so_authdiscount REAL, so_cashprice REAL, so_costprice REAL,
	so_fraction REAL, so_freshtime TEXT, so_level INTEGER, so_member TEXT, so_memberdiscount REAL, so_memo TEXT,
	so_merchantid INTEGER, so_operuser TEXT, so_orderfrom INTEGER, so_orderid TEXT, so_ordertype INTEGER,
	so_paidprice REAL, so_paytime TEXT, so_paytype INTEGER, so_push INTEGER, so_remark TEXT,
	so_salesperson TEXT, so_sellamount REAL, so_sellprice REAL, so_state INTEGER, so_storeid INTEGER,
	so_suctime TEXT, so_title TEXT, so_totalprice REAL, so_valid INTEGER);
CREATE TABLE DT_ProductSellOrderDetail (sd_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, sd_addtime TEXT,
	sd_amount INTEGER, sd_apporderid TEXT, sd_attribute TEXT, sd_authcode TEXT, sd_authdiscount REAL,
	sd_buyno TEXT, sd_costprice REAL, sd_discount REAL, sd_freshtime TEXT, sd_gift INTEGER, sd_isauthor INTEGER,
	sd_memo TEXT, sd_merchantid INTEGER, sd_orderid TEXT, sd_paidprice REAL, sd_prodcode TEXT, sd_prodname TEXT,
	sd_prodsn TEXT, sd_prodtype INTEGER, sd_push INTEGER, sd_sellamount REAL, sd_sellprice REAL,
	sd_state INTEGER, sd_storeid INTEGER, sd_unit INTEGER, sd_valid INTEGER, sd_wholeamount REAL,
	sd_wholeprice REAL);
CREATE TABLE DT_ProductSellOrderPay (sp_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, sp_addtime TEXT,
	sp_apporderid TEXT, sp_balance REAL, sp_cardprice REAL, sp_cashchange REAL, sp_cashprice REAL,
	sp_channeltype INTEGER, sp_checked INTEGER, sp_content TEXT, sp_coupon REAL, sp_couponid TEXT,
	sp_deviceid TEXT, sp_filed1 TEXT, sp_fraction REAL, sp_freshtime TEXT, sp_integralprice REAL,
	sp_merchantid INTEGER, sp_operuser TEXT, sp_orderid TEXT, sp_paidprice REAL, sp_payorder TEXT,
	sp_paysubtype INTEGER, sp_paysuctime TEXT, sp_paytype INTEGER, sp_push INTEGER, sp_state INTEGER,
	sp_storeid INTEGER, sp_thirdmerchantid TEXT, sp_title TEXT, sp_totalprice REAL, sp_usedintegral INTEGER,
	sp_valid INTEGER);
CREATE TABLE DT_ProductType (pt_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pt_addtime TEXT, pt_childs INTEGER,
	pt_freshtime TEXT, pt_level INTEGER, pt_merchantid INTEGER, pt_name TEXT, pt_operuser TEXT,
	pt_parentid INTEGER, pt_storeid INTEGER, pt_typeid INTEGER, pt_valid INTEGER);
CREATE TABLE DT_PushMessage (pm_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, pm_addtime TEXT, pm_count REAL,
	pm_freshtime TEXT, pm_merchantid INTEGER, pm_msgtitle TEXT, pm_msgtypeid INTEGER, pm_storeid INTEGER,
	pm_valid INTEGER);
CREATE TABLE DT_ReserveAdjust (ra_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ra_addtime TEXT,
	ra_adjustaccount INTEGER, ra_amount INTEGER, ra_freshtime TEXT, ra_inventoryno TEXT, ra_issale INTEGER,
	ra_merchantid INTEGER, ra_operuser TEXT, ra_orderid TEXT, ra_prodcode TEXT, ra_prodname TEXT, ra_realamount INTEGER,
	ra_remark TEXT, ra_reserve INTEGER, ra_reserveamount INTEGER, ra_storeid INTEGER, ra_unit INTEGER, ra_valid INTEGER);
CREATE TABLE DT_ReserveAllocation (ra_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ra_addtime TEXT,
	ra_allocationtime TEXT, ra_amount INTEGER, ra_buyno TEXT, ra_buyprice REAL, ra_freshtime TEXT,
	ra_fromid TEXT, ra_inreserve INTEGER, ra_merchantid INTEGER, ra_operuser TEXT, ra_orderid TEXT,
	ra_prodcode TEXT, ra_prodname TEXT, ra_reserve INTEGER, ra_storeid INTEGER, ra_type INTEGER,
	ra_unit INTEGER, ra_valid INTEGER);
CREATE TABLE DT_RoleModule (rm_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, rm_addtime TEXT, rm_freshtime TEXT,
	rm_merchantid INTEGER, rm_storeid INTEGER, rm_valid INTEGER);
CREATE TABLE DT_RolesConfig (rc_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, rc_addtime TEXT, rc_freshtime TEXT,
	rc_merchantid INTEGER, rc_remark TEXT, rc_role TEXT, rc_roleid INTEGER, rc_storeid INTEGER,
	rc_valid INTEGER);
CREATE TABLE DT_Shift (sf_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, sf_addtime TEXT, sf_allamount REAL,
	sf_bankamount REAL, sf_cashamount REAL, sf_curamount REAL, sf_currmount REAL, sf_curtime TEXT,
	sf_disamount REAL, sf_freshtime TEXT, sf_giftamount REAL, sf_invoice INTEGER, sf_machine TEXT,
	sf_merchantid INTEGER, sf_nextuser TEXT, sf_operuser TEXT, sf_shiftno TEXT, sf_shifttime TEXT,
	sf_status INTEGER, sf_storeid INTEGER, sf_valid INTEGER);
CREATE TABLE DT_StoreElebalance (se_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, se_addtime TEXT, se_flag TEXT,
	se_format TEXT, se_freshtime TEXT, se_merchantid INTEGER, se_storeid INTEGER, se_valid INTEGER);
CREATE TABLE DT_SupplierDetail (sd_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, sd_address TEXT, sd_addtime TEXT,
	sd_bank TEXT, sd_bankno TEXT, sd_bankown TEXT, sd_contact TEXT, sd_freshtime TEXT, sd_merchantid INTEGER,
	sd_mobile TEXT, sd_qqmsn TEXT, sd_remark TEXT, sd_storeid INTEGER, sd_supplier TEXT, sd_valid INTEGER,
	sd_webchat TEXT, sd_wechat TEXT, sd_zipcode TEXT);
CREATE TABLE DT_TableConfig (tc_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tc_addtime TEXT, tc_freshtime TEXT,
	tc_merchantid INTEGER, tc_storeid INTEGER, tc_tablename TEXT, tc_valid INTEGER);
CREATE TABLE DT_TotalAdvanceSale (ta_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ta_addtime TEXT,
	ta_freshtime TEXT, ta_merchantid INTEGER, ta_statdate TEXT, ta_storeid INTEGER, ta_totalamount2 REAL,
	ta_totalprice REAL, ta_valid INTEGER);
CREATE TABLE DT_TotalAllot (tl_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tl_addtime TEXT, tl_freshtime TEXT,
	tl_merchantid INTEGER, tl_statdate TEXT, tl_storeid INTEGER, tl_totalamount2 REAL, tl_totalprice REAL,
	tl_valid INTEGER);
CREATE TABLE DT_TotalBatch (tb_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tb_addtime TEXT, tb_freshtime TEXT,
	tb_merchantid INTEGER, tb_statdate TEXT, tb_storeid INTEGER, tb_totalamount2 REAL, tb_totalprice REAL,
	tb_valid INTEGER);
CREATE TABLE DT_TotalExchange (te_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, te_addtime TEXT, te_freshtime TEXT,
	te_merchantid INTEGER, te_statdate TEXT, te_storeid INTEGER, te_totalamount2 REAL, te_totalprice REAL,
	te_valid INTEGER);
CREATE TABLE DT_TotalGroupon (tg_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tg_addtime TEXT, tg_freshtime TEXT,
	tg_merchantid INTEGER, tg_statdate TEXT, tg_storeid INTEGER, tg_totalamount2 REAL, tg_totalprice REAL,
	tg_valid INTEGER);
CREATE TABLE DT_TotalPrepare (tp_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tp_addtime TEXT, tp_freshtime TEXT,
	tp_io INTEGER, tp_merchantid INTEGER, tp_statdate TEXT, tp_storeid INTEGER, tp_totalamount2 REAL,
	tp_totalprice REAL, tp_valid INTEGER);
CREATE TABLE DT_TotalProduct (tp_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tp_addtime TEXT, tp_freshtime TEXT,
	tp_merchantid INTEGER, tp_statdate TEXT, tp_storeid INTEGER, tp_totalamount INTEGER, tp_valid INTEGER);
CREATE TABLE DT_TotalPurchase (tu_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tu_addtime TEXT, tu_freshtime TEXT,
	tu_merchantid INTEGER, tu_statdate TEXT, tu_storeid INTEGER, tu_totalamount2 REAL, tu_totalprice REAL,
	tu_valid INTEGER);
CREATE TABLE DT_TotalReturn (tr_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tr_addtime TEXT, tr_freshtime TEXT,
	tr_merchantid INTEGER, tr_statdate TEXT, tr_storeid INTEGER, tr_totalamount2 REAL, tr_totalprice REAL,
	tr_valid INTEGER);
CREATE TABLE DT_TotalSale (ts_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ts_addtime TEXT, ts_freshtime TEXT,
	ts_merchantid INTEGER, ts_statdate TEXT, ts_storeid INTEGER, ts_totalamount2 REAL, ts_totalprice REAL,
	ts_valid INTEGER);
CREATE TABLE DT_TotalSellProd (tsp_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tsp_addtime TEXT,
	tsp_freshtime TEXT, tsp_merchantid INTEGER, tsp_statdate TEXT, tsp_storeid INTEGER, tsp_totalamount2 REAL,
	tsp_totalprice REAL, tsp_valid INTEGER);
CREATE TABLE DT_TotalWarehouse (tw_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, tw_addtime TEXT, tw_freshtime TEXT,
	tw_merchantid INTEGER, tw_statdate TEXT, tw_storeid INTEGER, tw_totalamount2 REAL, tw_valid INTEGER);
CREATE TABLE DT_TradeConfig (td_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, td_addtime TEXT, td_freshtime TEXT,
	td_merchantid INTEGER, td_storeid INTEGER, td_valid INTEGER);
CREATE TABLE DT_VirtualDevice (vd_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, vd_addtime TEXT, vd_bindtime TEXT,
	vd_bindtype INTEGER, vd_deviceid TEXT, vd_freshtime TEXT, vd_merchantid INTEGER, vd_storeid INTEGER,
	vd_valid INTEGER);
CREATE TABLE DT_Warehouse (wh_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, wh_addtime TEXT, wh_amounttype INTEGER,
	wh_buyno TEXT, wh_buyprice REAL, wh_floatfreserve REAL, wh_floatreserve REAL, wh_floatrreserve REAL,
	wh_freserve INTEGER, wh_freshtime TEXT, wh_memo TEXT, wh_merchantid INTEGER, wh_operuser TEXT,
	wh_prodcode TEXT, wh_prodname TEXT, wh_reserve INTEGER, wh_rreserve INTEGER, wh_storeid INTEGER,
	wh_unit INTEGER, wh_valid INTEGER);
CREATE TABLE ST_CheapType (ct_id INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, ct_addtime TEXT, ct_freshtime TEXT,
	ct_merchantid INTEGER, ct_name TEXT, ct_storeid INTEGER, ct_type INTEGER, ct_valid INTEGER,
	ct_value INTEGER);
PRAGMA user_version=5;
