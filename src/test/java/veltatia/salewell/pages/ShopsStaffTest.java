/*
 * Robolectric tests that drive the chain module's shop and staff screens the way a user would.
 * Each test signs in through TestServer, opens Main from Index and works through the windows a
 * page starts for a result, which are WindowActivity instances whose CLASS_KEY extra names the
 * page. The helpers flatten views to "text|" strings, wait for adapter rows to appear, and hand a
 * saved window's result back to its opener. Checks read the lists, the prompts, and the app's
 * local tables through DatabaseHelper. TestServer.reset after every test clears what one test
 * leaves behind.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.idle;
import static veltatia.salewell.TestServer.waitFor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class ShopsStaffTest {
	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	/**
	 * Walks the tree depth-first and gives each TextView's text followed by "|". ViewGroups join
	 * their children in order, and other views give "". A row holding TextViews "A" and "B" gives
	 * "A|B|". CheckBox and EditText are TextViews too, so their text counts.
	 */
	private static String texts(View root) {
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) b.append(texts(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	/** The row of a list that shows text, as its adapter binds it. */
	private static View find(ListView list, String text) {
		// Each row is built fresh with a null convertView, so this reads what the adapter binds
		// now, not what is laid out on screen. It returns the first row whose flattened text
		// contains text as a substring, or null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) return row;
		}
		return null;
	}

	private static View row(ListView list, String text) throws Exception {
		// Lists fill after asynchronous loads, so this polls until a matching row exists. It then
		// builds that row once more and returns the new view.
		waitFor(() -> find(list, text) != null);
		return find(list, text);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Signs in and opens the chain module from Index; its menu shows the shop list first. */
	private static Main chain(String user) throws Exception {
		// signIn supplies the Index intent, and setup runs it through create, start and resume.
		// The chain button must be visible before it is clicked. Main is then built from the
		// intent that Index started.
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn(user)).setup().get();
		assertEquals(View.VISIBLE, index.findViewById(R.id.index_chain).getVisibility());
		index.findViewById(R.id.index_chain).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	/** The window a page of from started for its result. */
	private static WindowActivity window(Activity from, String page) throws Exception {
		// Peek leaves the started-for-result entry in place. save relies on this, because it takes
		// that entry with getNextStartedActivityForResult to match the result to its request.
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(page, intent.getStringExtra(WindowActivity.CLASS_KEY));
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, intent).setup().get();
		idle();
		return w;
	}

	/** The last popup is the prompt with text (the loading popup shows none). */
	private static boolean shows(String text) {
		// Returns false, rather than failing, while the latest popup is a loading popup without
		// prompt_content. A waitFor on this therefore keeps polling until the real prompt replaces
		// it.
		View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_content);
		return v != null && ((TextView) v).getText().toString().equals(text);
	}

	/** Taps the window's finish button and the prompt's confirm button. */
	private static void finish(WindowActivity w) {
		// The confirm button is looked up in the latest popup, so it must be the prompt that the
		// finish tap just opened.
		w.findViewById(R.id.windowTop_finish).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
	}

	/** Saves a window and hands its result to the page of from that opened it. */
	private static void save(Activity from, WindowActivity w) throws Exception {
		finish(w);
		// Saving completes asynchronously. The result code is read only after the window has
		// called finish.
		waitFor(w::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		// Delivers the window's result intent to the opener's onActivityResult, keyed by the
		// request intent that window left unconsumed.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
	}

	/** Opens a shop's staff from the shop list. */
	private static ListView shopStaff(Main main, String shop) throws Exception {
		// Tapping the row's layout, not its edit button, switches Main to that shop's staff page.
		// The staff list is looked up after idle, once that page is in place.
		row((ListView) main.findViewById(R.id.shops_list), shop).findViewById(R.id.shopsItem_layout).performClick();
		idle();
		return (ListView) main.findViewById(R.id.staff_list);
	}

	/** The new-employee window of the staff list on screen. */
	private static WindowActivity newStaff(Main main) throws Exception {
		main.findViewById(R.id.staff_new).performClick();
		return window(main, "StaffNew1");
	}

	/** Opens a picker of the window with opener, picks the row that shows text and finishes the picker. */
	private static void pick(WindowActivity w, int opener, int list, String text) throws Exception {
		// The picker opens inside the same window, so its list and the finish button are looked up
		// on w. The finish tap closes the picker and returns to the form.
		w.findViewById(opener).performClick();
		idle();
		row((ListView) w.findViewById(list), text).performClick();
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
	}

	/** Taps the form's box named text. */
	private static void tick(WindowActivity w, String text) {
		ViewGroup modules = (ViewGroup) w.findViewById(R.id.staffNew_modules);
		for (int i = 0; i < modules.getChildCount(); i++) {
			// Matches a child only when its whole flattened text is exactly text + "|". "报表模块"
			// therefore matches a lone box labelled "报表模块" but not a group that also holds item
			// boxes. Every exact match is clicked.
			if (texts(modules.getChildAt(i)).equals(text + "|")) modules.getChildAt(i).performClick();
		}
	}

	private static void fill(WindowActivity w, String contact, String user) {
		type(w, R.id.staffNew_contact, contact);
		type(w, R.id.staffNew_user, user);
		// Every employee made here gets the fixed password "123456".
		type(w, R.id.staffNew_pass, "123456");
	}

	private static String local(String sql) {
		// Reads every row and every column, each followed by "|". One row with 100 and 0 gives
		// "100|0|". A NULL column appends "null|".
		Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append("|");
		c.close();
		return b.toString();
	}

	@Test(timeout = 90000)
	public void ownerAddsAShopFromTheListEditsItAndOpensItsStaff() throws Exception {
		Main main = chain("13800000001");
		ListView shops = (ListView) main.findViewById(R.id.shops_list);
		// Waits for the seeded shop, so the list has loaded before a new shop is added.
		row(shops, "中关村分店");

		main.findViewById(R.id.shops_new).performClick();
		WindowActivity add = window(main, "NewStore");
		type(add, R.id.storeNew_name, "五道口分店");
		type(add, R.id.storeNew_address, "北京市海淀区成府路3号");
		type(add, R.id.storeNew_limit, "100");
		save(main, add);
		// The new shop must appear in the list after the result comes back, and its edit button
		// opens StoreEdit.
		row(shops, "五道口分店").findViewById(R.id.shopsItem_edit).performClick();

		WindowActivity edit = window(main, "StoreEdit");
		assertEquals("五道口分店", ((EditText) edit.findViewById(R.id.storeNew_name)).getText().toString());
		assertEquals("100", ((EditText) edit.findViewById(R.id.storeNew_limit)).getText().toString());
		type(edit, R.id.storeNew_phone, "010-62000003");
		((CheckBox) edit.findViewById(R.id.storeNew_valid)).setChecked(false);
		save(main, edit);
		// The row is found by the phone set in the edit. Clearing storeNew_valid shows the row as
		// "已停用".
		assertEquals("五道口分店|北京市海淀区成府路3号|010-62000003|已停用|修改|", texts(row(shops, "010-62000003")));
		// The limit typed as "100" and the cleared valid box are stored as ms_limit_num 100 and
		// ms_valid 0.
		assertEquals("100|0|", local("SELECT ms_limit_num, ms_valid FROM DT_MerchantStore WHERE ms_storename = '五道口分店'"));

		// a row opens the shop's detail menu on its staff
		row(shops, "中关村分店").findViewById(R.id.shopsItem_layout).performClick();
		idle();
		// Opening a shop replaces the left menu with LeftMenuShopDetail and heads the staff page
		// with the shop's name.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_LeftMenu) instanceof LeftMenuShopDetail);
		assertEquals("中关村分店", ((TextView) main.findViewById(R.id.staff_store)).getText().toString());
		row((ListView) main.findViewById(R.id.staff_list), "张强");
		// find is used without waiting, because row(张强) has already shown the list loaded. A
		// chain-wide employee must not be listed under this shop.
		assertTrue(find((ListView) main.findViewById(R.id.staff_list), "王明") == null);
	}

	@Test(timeout = 90000)
	public void ownerAddsAShopFromTheChainMenuOnceNamed() throws Exception {
		Main main = chain("13800000001");
		main.findViewById(R.id.LeftMenu_newshop).performClick();
		idle();
		main.findViewById(R.id.storeNew_save).performClick();
		// Saving with an empty name is refused with this prompt before anything is sent.
		assertEquals("请输入店铺名称", TestServer.prompt());

		type(main, R.id.storeNew_name, "西单分店");
		type(main, R.id.storeNew_mobile, "13900000001");
		main.findViewById(R.id.storeNew_save).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
		// An accepted save clears the name field, which marks the first shop as stored.
		waitFor(() -> text(main, R.id.storeNew_name).isEmpty());
		type(main, R.id.storeNew_name, "西单分店");
		main.findViewById(R.id.storeNew_save).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
		// Saving the same name again is confirmed and then rejected with "店铺名称已存在".
		waitFor(() -> shows("店铺名称已存在"));

		main.findViewById(R.id.LeftMenu_shops).performClick();
		idle();
		// A shop added from the menu starts as open, shown as "营业中".
		assertTrue(texts(row((ListView) main.findViewById(R.id.shops_list), "西单分店")).contains("营业中"));
	}

	@Test(timeout = 120000)
	public void ownerAddsAShopsEmployeeWithPostAndModulesWhoThenSignsIn() throws Exception {
		Main main = chain("13800000001");
		ListView staff = shopStaff(main, "中关村分店");
		WindowActivity w = newStaff(main);
		// When opened from a shop's staff page, the new-employee form arrives with that shop
		// filled in.
		assertEquals("中关村分店", text(w, R.id.staffNew_store));
		fill(w, "孙伟", "13800000011");
		pick(w, R.id.staffNew_post, R.id.selectPosts_list, "店长");
		assertEquals("店长", text(w, R.id.staffNew_post));
		tick(w, "连锁店铺模块"); // ticks its three items
		save(main, w);
		// The row shows the mobile, the picked post and "在职" for a new employee.
		assertTrue(texts(row(staff, "孙伟")).contains("13800000011|店长|在职|"));

		// he signs in with his mobile and reaches the chain's staff, but the post add button is the owner's
		Main his = chain("13800000011");
		// The employee's modules show the chain staff entry but hide picking, which was not
		// ticked.
		assertEquals(View.VISIBLE, his.findViewById(R.id.LeftMenu_chainstaff).getVisibility());
		assertEquals(View.GONE, his.findViewById(R.id.LeftMenu_picking).getVisibility());
		his.findViewById(R.id.LeftMenu_chainstaff).performClick();
		idle();
		row((ListView) his.findViewById(R.id.staff_list), "孙伟");
		WindowActivity hisNew = newStaff(his);
		hisNew.findViewById(R.id.staffNew_post).performClick();
		idle();
		// The same post picker hides the new-post line for this employee. ownerAddsAPostAndPicksIt
		// shows it visible for the owner.
		assertEquals(View.GONE, hisNew.findViewById(R.id.selectPosts_new_line).getVisibility());
	}

	@Test(timeout = 120000)
	public void headOfficePicksANewEmployeesStoreAndEditsHim() throws Exception {
		Main main = chain("13800000001");
		main.findViewById(R.id.LeftMenu_chainstaff).performClick();
		idle();
		ListView staff = (ListView) main.findViewById(R.id.staff_list);
		row(staff, "王明");
		WindowActivity w = newStaff(main);
		fill(w, "周杰", "13800000012");
		w.findViewById(R.id.windowTop_finish).performClick();
		// From the chain-wide staff page no shop is preset, so finishing before picking one is
		// refused.
		assertEquals("请选择所属店铺", TestServer.prompt());
		pick(w, R.id.staffNew_store, R.id.selectShops_list, "望京总店");
		assertEquals("望京总店", text(w, R.id.staffNew_store));
		pick(w, R.id.staffNew_post, R.id.selectPosts_list, "收银员");
		save(main, w);
		row(staff, "周杰");
		// The new employee is stored locally with the picked post and mu_valid 1.
		assertEquals("周杰|收银员|1|", local("SELECT mu_contact, mu_post, mu_valid FROM DT_MerchantUser WHERE mu_user = '13800000012'"));

		row(staff, "周杰").findViewById(R.id.staffItem_layout).performClick();
		WindowActivity edit = window(main, "StaffEdit1");
		// The mobile used as the login cannot be changed in the edit window.
		assertFalse(edit.findViewById(R.id.staffNew_user).isEnabled());
		assertEquals("收银员", text(edit, R.id.staffNew_post));
		type(edit, R.id.staffNew_contact, "周杰伦");
		((CheckBox) edit.findViewById(R.id.staffNew_valid)).setChecked(false);
		save(main, edit);
		assertTrue(texts(row(staff, "周杰伦")).contains("已停用"));
		// Clearing staffNew_valid stores mu_valid 0 and shows the row as "已停用".
		assertEquals("周杰伦|0|", local("SELECT mu_contact, mu_valid FROM DT_MerchantUser WHERE mu_user = '13800000012'"));
	}

	@Test(timeout = 120000)
	public void anEditKeepsTheRightsTheFormDoesNotShow() throws Exception {
		Main main = chain("13800000001");
		row(shopStaff(main, "中关村分店"), "赵丽").findViewById(R.id.staffItem_layout).performClick();
		WindowActivity edit = window(main, "StaffEdit1");
		tick(edit, "报表模块");
		save(main, edit);
		// she signs in with the report module and keeps the member one, a sales right the form does not list
		Index hers = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000004")).setup().get();
		assertEquals(View.VISIBLE, hers.findViewById(R.id.index_report).getVisibility());
		assertEquals(View.VISIBLE, hers.findViewById(R.id.index_member).getVisibility());
	}

	@Test(timeout = 90000)
	public void aMalformedOrTakenStaffMobileGivesTheAppsMessage() throws Exception {
		Main main = chain("13800000001");
		shopStaff(main, "中关村分店");
		WindowActivity w = newStaff(main);
		pick(w, R.id.staffNew_post, R.id.selectPosts_list, "收银员");
		fill(w, "钱七", "1380000001");
		w.findViewById(R.id.windowTop_finish).performClick();
		// A ten-digit mobile is refused locally with this prompt.
		assertEquals("请输入正确的手机号码", TestServer.prompt());

		type(w, R.id.staffNew_user, "13800000002");
		finish(w);
		// A well-formed mobile that already exists is rejected after confirmation.
		waitFor(() -> shows("该手机号已被注册"));
		// After the rejection the window stays open, so the form can be corrected.
		assertFalse(w.isFinishing());
	}

	@Test(timeout = 90000)
	public void ownerAddsAPostAndPicksIt() throws Exception {
		Main main = chain("13800000001");
		shopStaff(main, "中关村分店");
		WindowActivity w = newStaff(main);
		w.findViewById(R.id.staffNew_post).performClick();
		idle();
		// The owner sees the new-post line in the picker.
		assertEquals(View.VISIBLE, w.findViewById(R.id.selectPosts_new_line).getVisibility());
		w.findViewById(R.id.selectPosts_new).performClick();
		// Adding a post with an empty name is refused.
		assertEquals("请输入职位名称", TestServer.prompt());
		type(w, R.id.selectPosts_name, "导购");
		w.findViewById(R.id.selectPosts_new).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
		// A cleared name field marks the post as added, and the new post then appears in the
		// picker's list.
		waitFor(() -> text(w, R.id.selectPosts_name).isEmpty());
		row((ListView) w.findViewById(R.id.selectPosts_list), "导购").performClick();
		w.findViewById(R.id.windowTop_finish).performClick();
		idle();
		assertEquals("导购", text(w, R.id.staffNew_post));
		// the shop keeps the post: a new list from the server shows it
		pick(w, R.id.staffNew_post, R.id.selectPosts_list, "导购");
	}
}
