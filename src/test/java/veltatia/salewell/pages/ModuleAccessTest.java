/*
 * Checks under Robolectric that the permission values UserAuth.setLogin receives decide what the
 * Index tiles and the left-menu fragments show. Each case signs in through login and then builds a
 * fresh activity: either Index, or the bare Host, into which show attaches one menu fragment. For
 * each menu, MENUS supplies the buttons, their permission bits and their page class names. The
 * menu test checks which buttons are visible, then which radio button setMenuOn checks for an
 * unknown name, for another button's name and for the button's own name.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.OnLeftMenuListener;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModuleAccessTest {
	/**
	 * Minimal host whose listener callbacks do nothing and whose getLeftMenu returns null, so a
	 * menu fragment can be attached without Main.
	 */
	public static class Host extends Activity implements OnLeftMenuListener {
		public void onLeftMenuFinish() {
		}

		public void onLeftMenuCheckedChange() {
		}

		public setMenuOnInterface getLeftMenu() {
			return null;
		}
	}

	/**
	 * Signs in as a fixed user of merchant 10001, store 1. The perms come in pairs of a module key
	 * and its value, so login("1", "0") stores int 0 under "1". An odd count throws
	 * ArrayIndexOutOfBoundsException, and a value that is not an integer throws
	 * NumberFormatException.
	 */
	private static void login(String... perms) {
		Bundle b = new Bundle();
		b.putString("user", "13800000001");
		b.putInt("merchantid", 10001);
		b.putInt("storeid", 1);
		b.putString("storename", "store");
		for (int i = 0; i < perms.length; i += 2) b.putInt(perms[i], Integer.parseInt(perms[i + 1]));
		UserAuth.setLogin(b);
	}

	@Test
	public void indexHidesTheModulesTheStaffMayNotUse() {
		// Module 1 gets 0 while modules 3 and 4 get nonzero values; the product and member tiles
		// must be hidden and the sales and inventory tiles shown.
		login("1", "0", "3", "1", "4", "2");
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		assertEquals(View.GONE, index.findViewById(R.id.index_product).getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.index_member).getVisibility());
		assertEquals(View.VISIBLE, index.findViewById(R.id.index_sales).getVisibility());
		assertEquals(View.VISIBLE, index.findViewById(R.id.index_inventory).getVisibility());
	}

	/** Per menu: module id (0: no bits), button ids, their bits, their class names. */
	private static final Object[][] MENUS = {
		{LeftMenuProduct.class, 1, new int[]{R.id.LeftMenu_productlist, R.id.LeftMenu_productcategory}, new int[]{2, 1},
			new String[]{LeftMenuProduct.CLASS_PRODUCTLIST, LeftMenuProduct.CLASS_PRODUCTCATEGORY}},
		{LeftMenuPurchase.class, 2, new int[]{R.id.LeftMenu_purchase, R.id.LeftMenu_supplier}, new int[]{1, 2},
			new String[]{LeftMenuPurchase.CLASS_PRODUCTPURCHASE, LeftMenuPurchase.CLASS_SUPPLIER}},
		{LeftMenuBarcode.class, 5, new int[]{R.id.LeftMenu_custom_barcode, R.id.LeftMenu_generate_barcode, R.id.LeftMenu_print_baecode}, new int[]{1, 2, 4},
			new String[]{LeftMenuBarcode.CLASS_CUSTOMBARCODE, LeftMenuBarcode.CLASS_GENERATEBARCODE, LeftMenuBarcode.CLASS_PRINTBARCODE}},
		{LeftMenuChain.class, 7, new int[]{R.id.LeftMenu_shops, R.id.LeftMenu_newshop, R.id.LeftMenu_chainstaff, R.id.LeftMenu_picking,
			R.id.LeftMenu_transfer, R.id.LeftMenu_transferDelivery}, new int[]{1, 2, 4, 8, 16, 16},
			new String[]{LeftMenuChain.CLASS_SHOPS, LeftMenuChain.CLASS_NEWSHOP, LeftMenuChain.CLASS_STAFF, LeftMenuChain.CLASS_PICKING,
				LeftMenuChain.CLASS_TRANSFER, LeftMenuChain.CLASS_TRANSFERDELIVERY}},
		{LeftMenuMenbershipManagement.class, 0, new int[]{R.id.LeftMenu_membership_management, R.id.LeftMenu_menbership_type}, null,
			new String[]{LeftMenuMenbershipManagement.CLASS_MEMBERMANAGER, LeftMenuMenbershipManagement.CLASS_MEMBERTYPE}},
		{LeftMenuMemberReport.class, 0, new int[]{R.id.LeftMenu_member_recharge, R.id.LeftMenu_member_consumption, R.id.LeftMenu_member_statistics}, null,
			new String[]{LeftMenuMemberReport.CLASS_RECHARGE, LeftMenuMemberReport.CLASS_CONSUMPTION, LeftMenuMemberReport.CLASS_STATISTICS}},
	};

	/**
	 * Puts a new instance of menu as the host's only content; the class needs a public no-argument
	 * constructor and must implement setMenuOnInterface.
	 */
	private static OnLeftMenuListener.setMenuOnInterface show(Host host, Class<?> menu) throws Exception {
		Fragment f = (Fragment) menu.newInstance();
		FrameLayout box = new FrameLayout(host);
		box.setId(View.generateViewId());
		host.setContentView(box);
		// commitNow runs the transaction before returning, so the caller can look up the
		// fragment's buttons at once.
		host.getFragmentManager().beginTransaction().add(box.getId(), f).commitNow();
		return (OnLeftMenuListener.setMenuOnInterface) f;
	}

	/** Each button shows only with its bit; its name checks it only with its bit, else (or unknown) the first permitted one. */
	@Test
	public void leftMenusFollowTheirPermissionBits() throws Exception {
		for (Object[] m : MENUS) {
			int module = (Integer) m[1];
			int[] ids = (int[]) m[2], bits = (int[]) m[3];
			String[] names = (String[]) m[4];
			for (int k = 0; k < ids.length; k++) {
				// Each pass signs in with exactly button k's bit, so button k must show; menus
				// without bits get 0 and show every button.
				int staff = bits == null ? 0 : bits[k];
				login(module + "", staff + "");
				Host host = Robolectric.buildActivity(Host.class).setup().get();
				OnLeftMenuListener.setMenuOnInterface menu = show(host, (Class<?>) m[0]);
				// The button setMenuOn falls back to is the first allowed one; since button k's
				// own bit is always set, -1 never survives.
				int first = -1;
				for (int j = 0; j < ids.length; j++) {
					// Example: in LeftMenuChain with staff 16, only transfer and transferDelivery
					// carry that bit, so both show and first is transfer.
					boolean allowed = bits == null || (bits[j] & staff) > 0;
					if (allowed && first < 0) first = ids[j];
					assertEquals(m[0] + " " + j, allowed ? View.VISIBLE : View.GONE, host.findViewById(ids[j]).getVisibility());
				}
				RadioGroup group = (RadioGroup) host.findViewById(R.id.LeftMenu_radiogroup);
				// A name that matches no page must check the first allowed button.
				menu.setMenuOn("NoSuchPage");
				assertEquals(first, group.getCheckedRadioButtonId());
				// The next button, wrapping to 0 after the last. For LeftMenuChain at k = 5 that
				// is shops, and 1 & 16 is 0, so first stays checked.
				int other = (k + 1) % ids.length;
				menu.setMenuOn(names[other]);
				assertEquals(bits == null || (bits[other] & staff) > 0 ? ids[other] : first, group.getCheckedRadioButtonId());
				menu.setMenuOn(names[k]);
				assertEquals(ids[k], group.getCheckedRadioButtonId());
			}
		}
	}
}
