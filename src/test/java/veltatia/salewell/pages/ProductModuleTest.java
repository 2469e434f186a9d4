package veltatia.salewell.pages;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.sql.PictureInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.waitFor;

/** The product module from the app's start: products, categories, attributes, materials, photos, price tags, download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class ProductModuleTest {
	/** A prompt another test class left up belongs to a finished looper and cannot be dismissed here. */

	@After
	public void close() throws Exception {
		OPENED.clear();
		TestServer.reset();
		// with external storage the database lives there, and the one the open helper also made stays behind
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TestServer.dropDb();
	}

	/** Runs the looper past WindowActivity's one-second page gate and the pages' load delays. */
	static void idle() throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** Signs in as the manager of store 1 and opens the product module, which shows the product list. */
	static Main products() throws Exception {
		Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
		index.findViewById(R.id.index_product).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(index).getNextStartedActivity()).setup().get();
		idle();
		waitFor(() -> !rows(main, R.id.products_list).isEmpty());
		return main;
	}

	private static final Map<Activity, Intent> OPENED = new HashMap<Activity, Intent>();

	/** The activity that from started for a result last, created and shown. */
	static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(type, intent).setup().get();
		OPENED.put(opened, intent);
		idle();
		return opened;
	}

	/** Waits for an opened activity to finish and hands its result back to the one that opened it. */
	static void result(Activity from, Activity opened) throws Exception {
		waitFor(opened::isFinishing);
		shadowOf(from).receiveResult(OPENED.get(opened), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		idle();
	}

	static String text(View root) {
		if (root instanceof TextView) return ((TextView) root).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) b.append(text(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	static AbsListView list(Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (AbsListView) v;
	}

	static ListAdapter adapter(AbsListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The texts of every row, one row a line. */
	static String rows(Activity a, int id) {
		AbsListView list = list(a, id);
		StringBuilder b = new StringBuilder();
		try {
			for (int i = 0; adapter(list) != null && i < adapter(list).getCount(); i++) b.append(text(adapter(list).getView(i, null, list))).append('\n');
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			return ""; // the page is loading its list anew (rows not yet counted lack pt_childs)
		}
		return b.toString();
	}

	/** The row that shows text, as the list's adapter binds it (its listeners included), in a parent of its own. */
	static View row(Activity a, int id, String text) throws Exception {
		AbsListView list = list(a, id);
		waitFor(() -> rows(a, id).contains(text));
		for (int i = 0;; i++) {
			View row = adapter(list).getView(i, null, list);
			if (text(row).contains(text)) {
				new FrameLayout(a).addView(row);
				return row;
			}
		}
	}

	/** Whether the prompt shown last says text (a loading window may be up instead). */
	static boolean prompted(String text) {
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return content.findViewById(R.id.prompt_content) != null && TestServer.prompt().equals(text);
	}

	/** Picks a unit in SelectUnit's grouped list. */
	static void unit(Activity a, String name) throws Exception {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.selectUnit_list);
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter units = list.getExpandableListAdapter();
		for (int g = 0; g < units.getGroupCount(); g++) {
			for (int c = 0; c < units.getChildrenCount(g); c++) {
				View row = units.getChildView(g, c, false, null, list);
				if (text(row).startsWith(name + "|")) ((View) row.findViewById(R.id.listItemRadio_name).getParent()).performClick();
			}
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Confirms the prompt shown last. */
	static void sure() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.prompt_sure).performClick();
	}

	static String query(String sql, String... args) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Cursor c = dh.getDb().rawQuery(sql, args);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : ",").append(c.getString(i));
			b.append('\n');
		}
		c.close();
		dh.dbDestory();
		dh.close();
		return b.toString();
	}

	@Test(timeout = 120000)
	public void managerAddsAProductWithCategoryUnitAttributeAndPriceAndTheServerIssuesItsCode() throws Exception {
		Main main = products();
		assertTrue(rows(main, R.id.products_list), rows(main, R.id.products_list).contains("6901234560039|薯片|零食|包|¥ 6.50|"));
		main.findViewById(R.id.products_new).performClick();
		WindowActivity w = open(main, WindowActivity.class);

		type(w, R.id.productNew_prodname, "草莓奶茶");
		w.findViewById(R.id.productNew_producttype).performClick();
		idle();
		row(w, R.id.list_list, "饮品").performClick(); // 饮品 has subcategories: level two opens
		idle();
		row(w, R.id.selectCategoryTwo_list, "奶茶").performClick(); // so has 奶茶: level three
		idle();
		row(w, R.id.selectList_list, "珍珠系列").performClick();
		w.onFinishClick();
		idle();
		assertEquals("饮品  奶茶  珍珠系列", ((TextView) w.findViewById(R.id.productNew_producttype)).getText().toString());

		w.findViewById(R.id.productNew_unit).performClick();
		idle();
		// a unit search runs while the shown list is laid out
		ExpandableListView units = (ExpandableListView) w.findViewById(R.id.selectUnit_list);
		waitFor(() -> units.getExpandableListAdapter() != null);
		int groups = units.getExpandableListAdapter().getGroupCount();
		type(w, R.id.et_selectUnit_search, "杯");
		for (int i = 0; i < 10 && units.getExpandableListAdapter().getGroupCount() == groups; i++) Thread.sleep(100);
		units.layout(0, 0, units.getWidth(), units.getHeight() + 1);
		idle();
		unit(w, "杯");
		w.onFinishClick();
		idle();
		assertEquals("杯", ((TextView) w.findViewById(R.id.productNew_unit)).getText().toString());

		w.findViewById(R.id.productNew_attr).performClick();
		idle();
		row(w, R.id.selectList_list, "口味").performClick();
		w.onFinishClick(); // the rule's values follow
		idle();
		row(w, R.id.selectBarcodeValue_list, "草莓").performClick();
		w.onFinishClick();
		idle();
		assertEquals("口味:草莓", ((TextView) w.findViewById(R.id.productNew_attr)).getText().toString());

		type(w, R.id.fixprice_price, "15");
		w.onFinishClick();
		sure();
		result(main, w);

		String top = rows(main, R.id.products_list).split("\n")[0];
		assertTrue(top, top.matches("20\\d{11}\\|草莓奶茶\\|珍珠系列\\|杯\\|¥ 15.00\\|"));
		String code = top.substring(0, 13);
		assertEquals("口味,草莓\n", query("SELECT pa_attrkey, pa_attrvalue FROM DT_ProductAttr WHERE pa_prodcode = ?", code));
		assertEquals("4,1,1,1,1\n", query("SELECT pd_prodtype, pd_unit, pd_fixprice, pd_sales, pd_valid FROM DT_ProductDetail WHERE pd_prodcode = ?", code));
	}

	/** Opens a product of the list in ProductEdit. */
	static WindowActivity edit(Main main, String name) throws Exception {
		row(main, R.id.products_list, name).performClick();
		WindowActivity w = open(main, WindowActivity.class);
		waitFor(() -> ((TextView) w.findViewById(R.id.productEdit_prodname)).getText().toString().equals(name));
		return w;
	}

	@Test(timeout = 120000)
	public void listSearchesByCodeOrNameAndFiltersByPrice() throws Exception {
		Main main = products();
		type(main, R.id.products_search, "奶茶");
		main.findViewById(R.id.products_search_btn).performClick();
		waitFor(() -> !rows(main, R.id.products_list).contains("薯片"));
		assertTrue(rows(main, R.id.products_list).contains("6901234560015|珍珠奶茶|奶茶|杯|¥ 12.00|"));
		type(main, R.id.products_search, "6901234560039");
		main.findViewById(R.id.products_search_btn).performClick();
		waitFor(() -> rows(main, R.id.products_list).equals("6901234560039|薯片|零食|包|¥ 6.50|\n"));
		type(main, R.id.products_search, ""); // an emptied search shows everything again
		waitFor(() -> rows(main, R.id.products_list).contains("柠檬红茶") && rows(main, R.id.products_list).contains("薯片"));

		// a product saved without a price
		main.findViewById(R.id.products_new).performClick();
		WindowActivity w = open(main, WindowActivity.class);
		type(w, R.id.productNew_prodname, "散装糖果");
		w.onFinishClick();
		sure();
		result(main, w);
		waitFor(() -> rows(main, R.id.products_list).contains("|散装糖果|||未定价|"));

		main.findViewById(R.id.products_filter).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.productList_filter_product_unfix).performClick();
		waitFor(() -> !rows(main, R.id.products_list).contains("薯片"));
		assertTrue(rows(main, R.id.products_list).contains("散装糖果"));
		assertEquals("未定价", ((TextView) main.findViewById(R.id.products_filter)).getText().toString());
		main.findViewById(R.id.products_filter).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.productList_filter_product_fix).performClick();
		waitFor(() -> rows(main, R.id.products_list).contains("薯片") && !rows(main, R.id.products_list).contains("散装糖果"));
	}

	@Test(timeout = 120000)
	public void newProductRefusesAnEmptyOrDuplicateName() throws Exception {
		Main main = products();
		main.findViewById(R.id.products_new).performClick();
		WindowActivity w = open(main, WindowActivity.class);
		w.onFinishClick();
		assertEquals("请输入商品名称", TestServer.prompt());
		type(w, R.id.productNew_prodname, "柠檬红茶"); // the seeded product, with no attributes either
		w.onFinishClick();
		sure();
		waitFor(() -> prompted("商品名称已存在"));
		assertTrue(!w.isFinishing());
		assertEquals("", query("SELECT pd_id FROM DT_ProductDetail WHERE pd_prodname = '柠檬红茶' AND pd_id > 3"));
	}

	@Test(timeout = 120000)
	public void managerEditsPriceCategoryAndSaleFlags() throws Exception {
		Main main = products();
		// a product of its own, with its barcode typed, as the server keeps the changes for the other tests
		main.findViewById(R.id.products_new).performClick();
		WindowActivity w = open(main, WindowActivity.class);
		type(w, R.id.productNew_productcode, "6909999000017");
		type(w, R.id.productNew_prodname, "鲜榨果汁");
		type(w, R.id.fixprice_price, "8");
		w.onFinishClick();
		sure();
		result(main, w);

		w = edit(main, "鲜榨果汁");
		assertEquals("", ((TextView) w.findViewById(R.id.productEdit_producttype)).getText().toString());
		type(w, R.id.fixprice_price, "9.5");
		w.findViewById(R.id.productEdit_producttype).performClick();
		idle();
		row(w, R.id.list_list, "零食").performClick();
		w.onFinishClick();
		idle();
		assertEquals("零食", ((TextView) w.findViewById(R.id.productEdit_producttype)).getText().toString());
		((android.widget.CheckBox) w.findViewById(R.id.saleWhole_sale)).setChecked(false);
		((android.widget.CheckBox) w.findViewById(R.id.btn_gift)).setChecked(true);
		w.onFinishClick();
		sure();
		result(main, w);
		waitFor(() -> rows(main, R.id.products_list).contains("6909999000017|鲜榨果汁|零食||¥ 9.50|"));
		assertEquals("2,9.5,1,0,1\n", query("SELECT pd_prodtype, pd_sellprice, pd_fixprice, pd_sales, pd_gift FROM DT_ProductDetail WHERE pd_prodcode = '6909999000017'"));
	}

	@Test(timeout = 120000)
	public void categoriesAreAddedAndDeletedInTheCategoryPicker() throws Exception {
		Main main = products();
		main.findViewById(R.id.products_new).performClick();
		WindowActivity w = open(main, WindowActivity.class);
		w.findViewById(R.id.productNew_producttype).performClick();
		idle();
		waitFor(() -> rows(w, R.id.list_list).contains("零食"));
		w.findViewById(R.id.list_new).performClick();
		assertEquals("新增失败，请输入类别名称。", TestServer.prompt());
		type(w, R.id.list_new_name, "水果");
		w.findViewById(R.id.list_new).performClick();
		sure();
		row(w, R.id.list_list, "水果");
		assertEquals("0,0,1\n", query("SELECT pt_parentid, pt_level, pt_valid FROM DT_ProductType WHERE pt_name = '水果'"));

		row(w, R.id.list_list, "饮品").performLongClick();
		sure();
		waitFor(() -> prompted("删除失败：请先把子类别全部删除。"));
		row(w, R.id.list_list, "水果").performClick(); // picked, then deleted: the pick goes with it
		row(w, R.id.list_list, "水果").performLongClick();
		sure();
		waitFor(() -> rows(w, R.id.list_list).contains("饮品") && !rows(w, R.id.list_list).contains("水果"));
		assertEquals("", query("SELECT pt_id FROM DT_ProductType WHERE pt_name = '水果'"));
		w.onFinishClick();
		assertEquals("请先选择类别", TestServer.prompt());

		// a device signing in afresh gets the deleted category as such, and lists it no more
		TestServer.dropDb();
		main = products();
		main.findViewById(R.id.products_new).performClick();
		WindowActivity again = open(main, WindowActivity.class);
		again.findViewById(R.id.productNew_producttype).performClick();
		idle();
		waitFor(() -> rows(again, R.id.list_list).contains("零食"));
		assertTrue(!rows(again, R.id.list_list).contains("水果"));
		assertEquals("0\n", query("SELECT pt_valid FROM DT_ProductType WHERE pt_name = '水果'"));
	}

	@Test(timeout = 120000)
	public void materialsAreAddedEditedAndDeletedWithTheirCategory() throws Exception {
		Main main = products();
		main.findViewById(R.id.LeftMenu_productcategory).performClick();
		idle();
		row(main, R.id.productList_list, "打包袋");
		main.findViewById(R.id.productList_new).performClick();
		WindowActivity w = open(main, WindowActivity.class);
		w.onFinishClick();
		assertEquals("请输入原料名称", TestServer.prompt());
		type(w, R.id.materialNew_prodname, "芋圆");
		type(w, R.id.materialNew_Price, "2");
		w.findViewById(R.id.materialNew_producttype).performClick();
		idle();
		row(w, R.id.selectList_list, "配料").performClick();
		w.onFinishClick();
		idle();
		assertEquals("配料", ((TextView) w.findViewById(R.id.materialNew_producttype)).getText().toString());
		w.findViewById(R.id.materialNew_unit).performClick();
		idle();
		unit(w, "个");
		w.onFinishClick();
		idle();
		w.onFinishClick();
		sure();
		result(main, w);
		View added = row(main, R.id.productList_list, "芋圆");
		assertTrue(text(added), text(added).matches(".*\\|21\\d{11}\\|芋圆\\|¥ 2.00\\|个\\|配料\\|.*"));

		added.findViewById(R.id.materialList_main).performClick();
		w = open(main, WindowActivity.class);
		w.findViewById(R.id.productEdit_producttype).performClick();
		idle();
		row(w, R.id.selectList_list, "包装").performClick();
		w.onFinishClick();
		idle();
		w.onFinishClick();
		sure();
		result(main, w);
		waitFor(() -> rows(main, R.id.productList_list).contains("|芋圆|¥ 2.00|个|包装|"));

		row(main, R.id.productList_list, "芋圆").findViewById(R.id.materialList_main).performLongClick();
		sure();
		waitFor(() -> !rows(main, R.id.productList_list).contains("芋圆"));
		assertEquals("", query("SELECT md_id FROM DT_MaterialDetail WHERE md_materialname = '芋圆'"));

		// a device signing in afresh gets the deleted material as such, and lists it no more
		TestServer.dropDb();
		Main again = products();
		again.findViewById(R.id.LeftMenu_productcategory).performClick();
		idle();
		row(again, R.id.productList_list, "打包袋");
		assertTrue(!rows(again, R.id.productList_list).contains("芋圆"));
		assertEquals("0\n", query("SELECT md_valid FROM DT_MaterialDetail WHERE md_materialname = '芋圆'"));
	}

	/** The camera or gallery GetPhoto asked for hands back a picture. */
	static void photo(GetPhoto get, Bitmap picture) throws Exception {
		Intent asked = shadowOf(get).getNextStartedActivityForResult().intent;
		Intent answer = new Intent().putExtra("data", picture);
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
			File file = File.createTempFile("picked", ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			answer = new Intent().setData(Uri.fromFile(file));
		}
		shadowOf(get).receiveResult(asked, Activity.RESULT_OK, answer);
	}

	@Test(timeout = 120000)
	public void productPhotoIsTakenOrPickedAndViewed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the picture directory lives there
		Main main = products();
		WindowActivity w = edit(main, "柠檬红茶");
		w.findViewById(R.id.productEdit_takephoto).performClick();
		SelectPhoto select = open(w, SelectPhoto.class);
		select.findViewById(R.id.selectPhoto_camera).performClick();
		GetPhoto get = open(select, GetPhoto.class);
		photo(get, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		result(select, get);
		result(w, select);
		String taken = query("SELECT pi_picname FROM DT_PictureInfo WHERE pi_picfrom = 10001 AND pi_fromid = 2 AND pi_default = 1").trim();
		assertTrue(taken, taken.matches("10001_\\d{14}\\.jpg"));

		w.findViewById(R.id.productEdit_img).performClick();
		Intent view = shadowOf(w).getNextStartedActivity();
		assertEquals(PictureInfo.getPictureSrc() + "/" + taken, view.getStringExtra(GetPhoto.PHOTO_PATH));
		ViewPhoto viewer = Robolectric.buildActivity(ViewPhoto.class, view).setup().get();
		assertEquals(40, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.viewPhoto_img)).getDrawable()).getBitmap().getWidth());

		// a picture from the gallery replaces it as the product's picture
		Thread.sleep(1000); // a new file name
		w.findViewById(R.id.productEdit_takephoto).performClick();
		select = open(w, SelectPhoto.class);
		select.findViewById(R.id.selectPhoto_album).performClick();
		get = open(select, GetPhoto.class);
		photo(get, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		result(select, get);
		result(w, select);
		String picked = query("SELECT pi_picname FROM DT_PictureInfo WHERE pi_fromid = 2 AND pi_default = 1").trim();
		assertTrue(picked, !picked.equals(taken) && new File(PictureInfo.getPictureSrc(), picked).length() > 0);
		assertEquals("2\n", query("SELECT count(*) FROM DT_PictureInfo WHERE pi_fromid = 2"));

		// nothing taken: nothing changes
		w.findViewById(R.id.productEdit_takephoto).performClick();
		select = open(w, SelectPhoto.class);
		select.findViewById(R.id.selectPhoto_camera).performClick();
		get = open(select, GetPhoto.class);
		shadowOf(get).receiveResult(shadowOf(get).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		result(select, get);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
	}

	@Test(timeout = 120000)
	public void priceTagPrintsOnTheSavedBluetoothPrinter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Main main = products();
		String address = "00:11:22:33:44:55";
		new SharedPreferenceUtil(app).insert("_SHARED_PRINTER_SETTING_10001", address + "_蓝牙_SalewellPrinter");
		InputStream printer = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();

		WindowActivity w = edit(main, "珍珠奶茶");
		w.findViewById(R.id.productEdit_printtag).performClick();
		idle();
		assertEquals("售价:12.00/杯\n口味:原味\n规格:大杯", ((TextView) w.findViewById(R.id.printTag_lines)).getText().toString());
		assertEquals(View.GONE, w.findViewById(R.id.windowTop_finish).getVisibility());
		type(w, R.id.printTag_count, "0");
		w.onCloseClick();
		assertEquals(w.getString(R.string.printTag_count_error), TestServer.prompt());
		type(w, R.id.printTag_count, "2");
		w.onCloseClick();

		byte[] cut = { 0x1D, 0x56, 0x42, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int cuts = 0; cuts < 2;) {
			out.write(printer.read());
			byte[] b = out.toByteArray();
			if (b.length >= 4 && Arrays.equals(cut, Arrays.copyOfRange(b, b.length - 4, b.length))) cuts++;
		}
		String tags = new String(out.toByteArray(), "GBK");
		String one = "珍珠奶茶\n\u001D!\u0000\u001Ba\u0000售价:12.00/杯\n口味:原味\n规格:大杯\n\u001Ba\u0001\u001Dh" + (char) 80
				+ "\u001Dw\u0002\u001DH\u0002\u001DkI\u000F{B6901234560015";
		assertTrue(tags, tags.indexOf(one) >= 0 && tags.indexOf(one) != tags.lastIndexOf(one));

		w.onBackClick();
		idle();
		assertEquals(View.VISIBLE, w.findViewById(R.id.windowTop_finish).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.windowTop_close).getVisibility());
	}

	@Test(timeout = 120000)
	public void productDataIsDownloadedByItsCode() throws Exception {
		Main main = products();
		String product = "SELECT pd_prodname, pd_sellprice, pd_fixprice, pd_prodsn FROM DT_ProductDetail WHERE pd_prodcode = '6901234560022'";
		String before = query(product);
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		dh.getDb().delete("DT_ProductDetail", "pd_prodcode = ?", new String[] { "6901234560022" });
		dh.dbDestory();
		main.findViewById(R.id.TitleBar_plus_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.poup_pro_download).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		ProdDetialDownLoad download = Robolectric.buildActivity(ProdDetialDownLoad.class, started).setup().get();

		type(download, R.id.pro_search_code, "6901234560099"); // no such product
		download.findViewById(R.id.sure).performClick();
		waitFor(() -> toast().equals("下载商品数据失败"));
		type(download, R.id.pro_search_code, "6901234560022");
		download.findViewById(R.id.sure).performClick();
		waitFor(() -> ((TextView) download.findViewById(R.id.pro_search_code)).getText().length() == 0); // cleared when done
		assertEquals("下载商品数据完成", toast());
		assertTrue(before, before.startsWith("柠檬红茶,"));
		assertEquals(before, query(product));
	}

	/** The text of the app's toast shown last. */
	static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		ViewGroup v = t == null ? null : (ViewGroup) t.getView();
		return v == null || v.getChildCount() < 2 ? "" : ((TextView) v.getChildAt(1)).getText().toString();
	}
}
