/*
 * Drives the member module end to end with Robolectric against the stub TestServer. A test signs
 * in, reaches Main from Index or from the sales menu, and switches the right-hand fragment with
 * menu. It opens child screens with child and feeds their results back with returnResult, since
 * started activities are only recorded, not launched. Helpers read lists through their adapters,
 * fill fields directly, answer the date, age and level pickers and read the latest toast. Each
 * change is checked on screen, and where it matters also in the app's own database through row,
 * with waitFor polling until lists show what is expected.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.idle;
import static veltatia.salewell.TestServer.waitFor;

/**
 * The member module from the app's start. Tests that change a member use 孙伟 (88000003), whom the
 * other tests leave alone; the stub server lives as long as the test JVM, so figures are compared
 * with what the screen showed before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class MemberModuleTest {
	/**
	 * The member list of MemberManager, the fragment Main shows first after memberModule.
	 */
	private static final int MEMBERS = R.id.member_manager_list;

	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	/** Signs in, opens the member module from Index and waits for its first page. */
	private static Main memberModule(String user) throws Exception {
		// Robolectric only records the intent the click starts, so Main is built by hand from that
		// intent.
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		index.findViewById(R.id.index_member).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	private static Fragment menu(Main main, int item) throws Exception {
		main.findViewById(item).performClick();
		idle();
		// The pane is looked up by tag after the click, so callers can check which fragment class
		// the menu item put there.
		return main.getFragmentManager().findFragmentByTag("main_RightMain");
	}

	private static int rows(Activity a, int list) {
		// Counts through the adapter rather than laid-out child views, so rows off screen are
		// counted too.
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	/** A column of a row of the lists that show maps (members, recharges, consumption, levels). */
	private static Object item(Activity a, int list, int row, String column) {
		// Throws ClassCastException if the list's items are not maps; an absent column gives null.
		return ((Map<?, ?>) ((ListView) a.findViewById(list)).getAdapter().getItem(row)).get(column);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		// Takes the second child of the latest toast's view as its text, so it relies on that view
		// being a ViewGroup with a TextView at index 1, and throws if no toast was shown.
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
	}

	private static void search(Main main, int field, int button, String text) {
		type(main, field, text);
		// The field is filled before the click so the search reads the new text.
		main.findViewById(button).performClick();
	}

	/** Builds the activity that a started last, which must be of the given class. */
	private static <T extends Activity> T child(Activity a, Class<T> type) throws Exception {
		// Takes the next recorded start off the queue, so calls must follow the order in which the
		// screens were started.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T t = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return t;
	}

	private static void returnResult(Activity a, Activity child) {
		// Delivers the child's result code and data to a as a result for the child's own starting
		// intent, as the framework would on finish.
		shadowOf(a).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void pickDate(Activity a, int field, int year, int month, int day) throws Exception {
		a.findViewById(field).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so 1992, 2, 7 sets 7 March and the field reads
		// 1992年03月07日.
		date.updateDate(year, month, day);
		// Only the positive button hands the picked date to the screen.
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pickAge(Activity a, int row) throws Exception {
		a.findViewById(R.id.member_preference_ll_age).performClick();
		MemberPreferenceAge age = child(a, MemberPreferenceAge.class);
		ListView ages = (ListView) age.findViewById(R.id.member_age_listview);
		// Clicks the child view at row, so row must be among the rows laid out; in these tests row
		// 1 saves the 20-40 range and row 2 the 40-60 range.
		ages.performItemClick(ages.getChildAt(row), row, 0);
		assertTrue(age.isFinishing());
	}

	/** Picks a level on MemberIncreaseType (0 to 2) for the screen a. */
	private static void pickLevel(Activity a, int field, int level) throws Exception {
		a.findViewById(field).performClick();
		MemberIncreaseType type = child(a, MemberIncreaseType.class);
		// Indexes the three buttons, so a level outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException; index 1 is saved as mm_level 2 and index 2 as mm_level
		// 3.
		type.findViewById(new int[]{R.id.member_increase_type_normal, R.id.member_increase_type_silver, R.id.member_increase_type_gold}[level]).performClick();
		type.findViewById(R.id.pur_window_save).performClick();
		// The saved level reaches a only when the result is handed back.
		returnResult(a, type);
	}

	/** The first row of a query on the app's database, its columns joined with commas. */
	private static String row(String sql, String... args) {
		Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, args);
		// Fails with the query as its message when no row matches.
		assertTrue(sql, c.moveToFirst());
		String[] s = new String[c.getColumnCount()];
		// Every column is read as a string; String.join writes a null column as null.
		for (int i = 0; i < s.length; i++) s[i] = c.getString(i);
		c.close();
		DatabaseManager.dbDestory();
		return String.join(",", s);
	}

	/** Opens 孙伟 from the member list on MemberUpdate. */
	private static MemberUpdate editSunWei(Main main) throws Exception {
		search(main, R.id.member_manager_search, R.id.member_manager_search_btn, "88000003");
		// Waits until the search has narrowed to his single row, so the click cannot land on a row
		// of the earlier list.
		waitFor(() -> rows(main, MEMBERS) == 1 && "88000003".equals(item(main, MEMBERS, 0, "mm_cardno")));
		ListView list = (ListView) main.findViewById(MEMBERS);
		// Only position 0 is given, with no view; the assertion checks that the click stored his
		// phone in MemberManager.MEMBER_PHONE.
		list.performItemClick(null, 0, 0);
		assertEquals("13700000003", MemberManager.MEMBER_PHONE);
		return child(main, MemberUpdate.class);
	}

	@Test(timeout = 180000)
	public void membersAreSearchedAndOneIsAddedWithLevelBirthdayAndPreferenceButNotWithATakenPhone() throws Exception {
		final Main main = memberModule("13800000002");
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof MemberManager);
		// The count is read, not assumed, because the server keeps members added earlier in the
		// same JVM.
		waitFor(() -> rows(main, MEMBERS) >= 3);
		final int members = rows(main, MEMBERS);
		search(main, R.id.member_manager_search, R.id.member_manager_search_btn, "13700000002");
		waitFor(() -> rows(main, MEMBERS) == 1 && "陈静".equals(item(main, MEMBERS, 0, "mm_member")));
		// A surname alone finds the same member a card or phone search would.
		search(main, R.id.member_manager_search, R.id.member_manager_search_btn, "孙");
		waitFor(() -> rows(main, MEMBERS) == 1 && "88000003".equals(item(main, MEMBERS, 0, "mm_cardno")));
		// An empty search is sent before adding, so the list that is checked after the add is
		// unfiltered.
		search(main, R.id.member_manager_search, R.id.member_manager_search_btn, "");

		main.findViewById(R.id.member_manager_new).performClick();
		final MemberIncrease add = child(main, MemberIncrease.class);
		// The card number appears after this click and is kept to find the new row in the
		// database.
		add.findViewById(R.id.member_add_get).performClick();
		String card = text(add, R.id.member_add_card);
		type(add, R.id.member_add_name, "周敏");
		type(add, R.id.member_add_phone, "13700000009");
		pickLevel(add, R.id.member_add_ll_type, 1);
		assertEquals("VIP会员", text(add, R.id.member_add_type));
		pickDate(add, R.id.member_add_ll_birth, 1992, 2, 7);
		assertEquals("1992年03月07日", text(add, R.id.member_add_birth));
		pickAge(add, 1);
		add.findViewById(R.id.windowTop_finish).performClick();
		// Polled rather than asserted at once, because the screen finishes only after the save has
		// gone through.
		waitFor(add::isFinishing);
		assertEquals("添加会员成功!", toast());
		returnResult(main, add);
		// The new member is expected at row 0, with the count one above the one read before the
		// add.
		waitFor(() -> rows(main, MEMBERS) == members + 1 && "周敏".equals(item(main, MEMBERS, 0, "mm_member")));
		assertEquals("VIP会员", item(main, MEMBERS, 0, "levelname"));
		String added = row("SELECT mm_level, mm_birthday, mm_remark FROM DT_MerchantMember WHERE mm_cardno = ?", card);
		// 1992, 2, 7 is stored as 1992-03-07 and level index 1 as 2; the age pick is matched as a
		// fragment of the remark.
		assertTrue(added, added.startsWith("2,1992-03-07,") && added.contains("[\"5\",\"age\",\"20-40\"]"));

		main.findViewById(R.id.member_manager_new).performClick();
		MemberIncrease again = child(main, MemberIncrease.class);
		again.findViewById(R.id.member_add_get).performClick();
		type(again, R.id.member_add_name, "王五");
		// 13700000001 already belongs to a member, so the save is refused with a toast and the
		// screen stays open.
		type(again, R.id.member_add_phone, "13700000001");
		pickLevel(again, R.id.member_add_ll_type, 0);
		pickDate(again, R.id.member_add_ll_birth, 1990, 0, 1);
		again.findViewById(R.id.windowTop_finish).performClick();
		assertEquals("手机号已经存在!", toast());
		assertFalse(again.isFinishing());
	}

	@Test(timeout = 180000)
	public void theSalesMenusMemberItemOpensTheMemberList() throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000002")).setup().get();
		index.findViewById(R.id.index_sales).performClick();
		SaleCenter sale = Robolectric.buildActivity(SaleCenter.class, shadowOf(index).getNextStartedActivity()).setup().get();
		// A shift is started before the sales menu's member item is used.
		ShiftsTest.startShift(sale, "0");
		idle();
		sale.findViewById(R.id.LeftMenu_saleCenter_member).performClick();
		Intent intent;
		while (!(intent = shadowOf(sale).getNextStartedActivity()).getComponent().getClassName().equals(Main.class.getName())) ;
		final Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		idle();
		assertTrue(main.getFragmentManager().findFragmentByTag("main_RightMain") instanceof MemberManager);
		waitFor(() -> rows(main, MEMBERS) >= 3);
	}

	@Test(timeout = 180000)
	public void aMemberIsEditedWithLevelBirthdayAndPreferenceAfterARefusedSaveButNotToAnotherMembersPhone() throws Exception {
		final Main main = memberModule("13800000002");
		final MemberUpdate edit = editSunWei(main);
		assertEquals("孙伟", text(edit, R.id.member_update_name));
		// Another member's phone, so this first save is refused.
		type(edit, R.id.member_update_phone, "13700000001");
		edit.findViewById(R.id.windowTop_finish).performClick();
		assertEquals("会员手机号已经存在!", toast());

		type(edit, R.id.member_update_phone, "13700000003");
		// a save refused for the empty name leaves the member's own phone free for the next save
		type(edit, R.id.member_update_name, "");
		edit.findViewById(R.id.windowTop_finish).performClick();
		assertEquals("会员名称不能为空", toast());
		type(edit, R.id.member_update_name, "孙伟");
		// Index 2 is saved as mm_level 3, and 1988, 11, 1, with months from zero, as 1988-12-01,
		// as the query below checks.
		pickLevel(edit, R.id.member_update_ll_type, 2);
		assertEquals("贵宾", text(edit, R.id.member_update_type));
		pickDate(edit, R.id.member_update_ll_birth, 1988, 11, 1);
		pickAge(edit, 2);
		edit.findViewById(R.id.windowTop_finish).performClick();
		waitFor(edit::isFinishing);
		assertEquals("修改会员成功!", toast());
		returnResult(main, edit);
		waitFor(() -> "贵宾".equals(item(main, MEMBERS, 0, "levelname")));
		String edited = row("SELECT mm_level, mm_birthday, mm_remark FROM DT_MerchantMember WHERE mm_cardno = '88000003'");
		assertTrue(edited, edited.startsWith("3,1988-12-01,") && edited.contains("[\"5\",\"age\",\"40-60\"]"));
	}

	@Test(timeout = 180000)
	public void theOwnerAdjustsAMembersPointsAndACashierMayNot() throws Exception {
		// The same edit screen is first opened as 13800000002, whose adjust click is refused, and
		// then as 13800000001, who may adjust.
		MemberUpdate byCashier = editSunWei(memberModule("13800000002"));
		while (shadowOf(byCashier).getNextStartedActivity() != null) ;
		byCashier.findViewById(R.id.member_update_adjust).performClick();
		assertEquals("调整失败，权限不够！", toast());
		assertNull(shadowOf(byCashier).getNextStartedActivity());
		TestServer.dropDb();

		Main main = memberModule("13800000001");
		final MemberUpdate edit = editSunWei(main);
		// Points are read from the screen before the change; with 120, for example, -121 is
		// refused and +50 leaves 170.
		int points = Integer.parseInt(text(edit, R.id.member_update_score));
		edit.findViewById(R.id.member_update_adjust).performClick();
		MemberScoreManage score = child(edit, MemberScoreManage.class);
		assertEquals("" + points, text(score, R.id.member_score_ajust_score));
		// Taking one more than the balance would go below zero, which the save refuses with a
		// toast.
		type(score, R.id.member_score_newScore, "-" + (points + 1));
		score.findViewById(R.id.pur_window_save).performClick();
		assertEquals("相减后，积分不能小于0", toast());
		type(score, R.id.member_score_newScore, "+50");
		type(score, R.id.member_score_ajust_note, "活动赠送");
		score.findViewById(R.id.pur_window_save).performClick();
		assertTrue(score.isFinishing());
		returnResult(edit, score);
		// The new total shows on MemberUpdate as soon as the result returns, before the member
		// itself is saved.
		assertEquals("" + (points + 50), text(edit, R.id.member_update_score));
		edit.findViewById(R.id.windowTop_finish).performClick();
		waitFor(edit::isFinishing);
		assertEquals("" + (points + 50), row("SELECT mm_validscore FROM DT_MerchantMember WHERE mm_cardno = '88000003'"));
		// The first integral record for his card must hold 50, the new total, type 4 and the note
		// typed above.
		assertEquals("50," + (points + 50) + ",4,活动赠送", row("SELECT iw_integral, iw_accumulation, iw_watertype, iw_remark FROM DT_IntegralWater WHERE iw_cardno = '88000003'"));
	}

	/** Opens a member type on MemberTypeSetting, which caches the levels, once the type page has loaded (which drops them and hides its progress). */
	private static WindowActivity typeWindow(Main main, View clicked) throws Exception {
		// The page must have finished loading, with CATEGORY cleared, before the click; the wait
		// after the click confirms the window filled CATEGORY again.
		waitFor(() -> veltatia.salewell.pages.sql.MemberType.CATEGORY == null && main.findViewById(R.id.member_progress).getVisibility() == View.GONE);
		clicked.performClick();
		WindowActivity window = child(main, WindowActivity.class);
		waitFor(() -> veltatia.salewell.pages.sql.MemberType.CATEGORY != null);
		assertEquals(View.VISIBLE, window.findViewById(R.id.windowTop_finish).getVisibility());
		return window;
	}

	private static String typeRow(Main main, int row) {
		ListView list = (ListView) main.findViewById(R.id.membertype_list);
		// A fresh row view is built from the adapter, so any row can be read; the five fields
		// joined give strings such as 金卡|85%|9|2000.00元|3%|.
		View v = list.getAdapter().getView(row, null, list);
		StringBuilder b = new StringBuilder();
		for (int id : new int[]{R.id.basic_name, R.id.basic_discount, R.id.basic_level, R.id.basic_zuidixiaofei, R.id.basic_return})
			b.append(((TextView) v.findViewById(id)).getText()).append('|');
		return b.toString();
	}

	private static View typeItem(Main main, int row) {
		ListView list = (ListView) main.findViewById(R.id.membertype_list);
		// The click and long-click targets come from a freshly built row view, so the tests rely
		// on the adapter wiring them on every view it builds.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.basic_item_layout);
	}

	@Test(timeout = 180000)
	public void aMemberTypeIsAddedAndDeletedButNotWithAFractionalDiscountOrATakenLevel() throws Exception {
		final Main main = memberModule("13800000001");
		assertTrue(menu(main, R.id.LeftMenu_menbership_type) instanceof MemberType);
		waitFor(() -> rows(main, R.id.membertype_list) >= 3);
		// The new type is expected at index types, after the existing rows.
		final int types = rows(main, R.id.membertype_list);

		final WindowActivity window = typeWindow(main, main.findViewById(R.id.membertype_new));
		assertEquals(main.getString(R.string.member_lv_type_add), text(window, R.id.windowTop_center));
		type(window, R.id.basic_window_name, "金卡");
		type(window, R.id.basicinfo_et_level, "2");
		// The fractional 9.5 is refused; 85 then passes, but level 2 is already taken, so a second
		// save is refused before level 9 is accepted.
		type(window, R.id.basicinfo_et_off, "9.5");
		window.findViewById(R.id.windowTop_finish).performClick();
		assertEquals("请输入正确的折扣，1~100之间的整数", toast());
		type(window, R.id.basicinfo_et_off, "85");
		window.findViewById(R.id.windowTop_finish).performClick();
		assertEquals("该会员级别已存在!", toast());
		type(window, R.id.basicinfo_et_level, "9");
		type(window, R.id.basicinfo_et_consumption, "2000");
		type(window, R.id.basicinfo_et_rebate, "3");
		window.findViewById(R.id.windowTop_finish).performClick();
		waitFor(window::isFinishing);
		assertEquals("新增会员类型成功", toast());
		returnResult(main, window);
		waitFor(() -> rows(main, R.id.membertype_list) == types + 1);
		// 85 shows as 85%, the minimum spend 2000 as 2000.00元 and the rebate 3 as 3%.
		assertEquals("金卡|85%|9|2000.00元|3%|", typeRow(main, types));

		// The long click opens a confirmation popup; pressing prompt_sure in it deletes the type
		// and the list shrinks back to types rows.
		typeItem(main, types).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
		waitFor(() -> rows(main, R.id.membertype_list) == types);
		assertEquals("删除会员类型成功", toast());
	}

	private static void editLevel(final Main main, int row, String name, String percent) throws Exception {
		// row is the list position of the type to update; clicking it opens the window in update
		// mode.
		final WindowActivity window = typeWindow(main, typeItem(main, row));
		assertEquals(main.getString(R.string.member_lv_type_update), text(window, R.id.windowTop_center));
		type(window, R.id.basic_window_name, name);
		type(window, R.id.basicinfo_et_off, percent);
		window.findViewById(R.id.windowTop_finish).performClick();
		waitFor(window::isFinishing);
		assertEquals("修改会员类型成功", toast());
		returnResult(main, window);
	}

	@Test(timeout = 180000)
	public void aLevelsNameAndDiscountAreSet() throws Exception {
		final Main main = memberModule("13800000001");
		menu(main, R.id.LeftMenu_menbership_type);
		waitFor(() -> rows(main, R.id.membertype_list) >= 3);
		// Row 2 is level 3 at 80%; it is renamed at 75% and then set back, so later tests again
		// find 贵宾 at 80%.
		assertTrue(typeRow(main, 2), typeRow(main, 2).startsWith("贵宾|80%|3|"));
		editLevel(main, 2, "钻石会员", "75");
		waitFor(() -> typeRow(main, 2).startsWith("钻石会员|75%|3|"));
		// The 75 typed as a percentage is stored as the fraction 0.75.
		assertEquals("0.75", row("SELECT mt_discount FROM DT_MemberType WHERE mt_level = 3"));
		editLevel(main, 2, "贵宾", "80");
		waitFor(() -> typeRow(main, 2).startsWith("贵宾|80%|3|"));
	}

	@Test(timeout = 180000)
	public void aMembersCardIsRechargedAndShowsTheNewBalance() throws Exception {
		final Main main = memberModule("13800000002");
		assertTrue(menu(main, R.id.LeftMenu_menbership_report) instanceof MemberRecharge);
		waitFor(() -> rows(main, R.id.member_recharge_list) >= 1);
		main.findViewById(R.id.member_recharge_submit).performClick();
		// Submitting before any member is found is refused with a toast.
		assertEquals(main.getString(R.string.member_find_first), toast());
		search(main, R.id.member_recharge_search, R.id.member_recharge_search_btn, "13700000003");
		waitFor(() -> text(main, R.id.member_recharge_balance).length() > 0);
		assertEquals("88000003孙伟", text(main, R.id.member_recharge_card) + text(main, R.id.member_recharge_name));
		// The balance before the recharge; with 200, for example, it must read 300.50 after adding
		// 100.5.
		final double balance = Double.parseDouble(text(main, R.id.member_recharge_balance));
		final int records = rows(main, R.id.member_recharge_list);

		main.findViewById(R.id.member_recharge_submit).performClick();
		final WindowActivity window = child(main, WindowActivity.class);
		assertEquals(main.getString(R.string.member_recharge_title), text(window, R.id.windowTop_center));
		assertEquals("88000003", text(window, R.id.member_operate_card));
		window.findViewById(R.id.windowTop_finish).performClick();
		// Saving with no amount is refused and the window stays open.
		assertEquals(main.getString(R.string.member_recharge_amount_error), toast());
		type(window, R.id.member_operate_amount, "100.5");
		window.findViewById(R.id.windowTop_finish).performClick();
		waitFor(window::isFinishing);
		returnResult(main, window);
		final String now = String.format("%.2f", balance + 100.5);
		waitFor(() -> text(main, R.id.member_recharge_balance).equals(now) && rows(main, R.id.member_recharge_list) == records + 1);
		// mr_balance is parsed and formatted to two decimals, so it compares with the on-screen
		// string whatever form the row holds.
		assertEquals("88000003,100.5," + now, item(main, R.id.member_recharge_list, 0, "mr_cardno") + ","
				+ item(main, R.id.member_recharge_list, 0, "mr_amount") + "," + String.format("%.2f", Double.parseDouble("" + item(main, R.id.member_recharge_list, 0, "mr_balance"))));
	}

	@Test(timeout = 180000)
	public void memberConsumptionAndStatisticsAreShown() throws Exception {
		final Main main = memberModule("13800000002");
		menu(main, R.id.LeftMenu_menbership_report);
		assertTrue(menu(main, R.id.LeftMenu_member_consumption) instanceof MemberConsumption);
		final int list = R.id.member_consumption_list;
		search(main, R.id.member_consumption_search, R.id.member_consumption_search_btn, "13700000003");
		// The search for 13700000003 must find no orders, and the total line then reads zero
		// orders and 0.00 paid.
		waitFor(() -> rows(main, list) == 0 && text(main, R.id.member_consumption_total).equals("共0单，实付 0.00"));
		search(main, R.id.member_consumption_search, R.id.member_consumption_search_btn, "88000001");
		waitFor(() -> rows(main, list) > 0);
		// The seeded order is expected in the last row.
		int seeded = rows(main, list) - 1;
		assertEquals("2024010112000001,刘洋,32", item(main, list, seeded, "so_orderid") + "," + item(main, list, seeded, "mm_member") + ","
				+ item(main, list, seeded, "so_paidprice"));
		// The total line must begin with an order count equal to the rows shown.
		assertTrue(text(main, R.id.member_consumption_total), text(main, R.id.member_consumption_total).startsWith("共" + rows(main, list) + "单，实付 "));

		assertTrue(menu(main, R.id.LeftMenu_member_statistics) instanceof MemberCount);
		// The totals are compared with counts taken straight from the database over members with
		// mm_valid = 1.
		assertEquals(main.getString(R.string.member_count_total, Integer.parseInt(row("SELECT count(*) FROM DT_MerchantMember WHERE mm_valid = 1"))),
				text(main, R.id.member_count_total));
		assertEquals(main.getString(R.string.member_count_score, Integer.parseInt(row("SELECT sum(mm_validscore) FROM DT_MerchantMember WHERE mm_valid = 1"))),
				text(main, R.id.member_count_score));
		assertEquals(main.getString(R.string.member_count_new, 0), text(main, R.id.member_count_new)); // the seeded members joined in 2024
		int counted = 0;
		// Sums each level row's total; the next line requires the level rows together to add up to
		// the overall member total.
		for (int i = 0; i < rows(main, R.id.member_count_levels); i++) counted += Integer.parseInt("" + item(main, R.id.member_count_levels, i, "total"));
		assertEquals(main.getString(R.string.member_count_total, counted), text(main, R.id.member_count_total));
		// The first level row must be 普通会员.
		assertEquals("普通会员", item(main, R.id.member_count_levels, 0, "levelname"));
	}
}
