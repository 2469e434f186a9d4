/*
 * Opens every module from a signed-in Index and walks every page of its left menus, failing on any
 * exception thrown on any thread meanwhile. Each tile's click must start Main with that module's
 * id, or SaleCenter for sales, which is only built and run. showEveryPage then clicks through
 * Main's menus, following any menu a button switches to. The page a menu shows is read from the
 * RadioGroup's tag, which Main sets. TestServer.reset runs after each test.
 */
package veltatia.salewell.pages;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltatia.salewell.TestServer.idle;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TestServer.TextToast.class)
public class ModuleHostsTest {
	@After
	public void close() throws Exception {
		TestServer.reset();
	}

	/**
	 * The menu is the root view of whatever fragment sits in main_LeftMenu; a button that switches
	 * menus replaces it, so callers compare groups by identity.
	 */
	private static RadioGroup menu(Main main) {
		return (RadioGroup) main.getFragmentManager().findFragmentById(R.id.main_LeftMenu).getView();
	}

	/** Clicks every visible button of the menu, and of each menu a button switches to; each must show its page (Main tags the group with it). */
	private static void showEveryPage(Main main) throws Exception {
		// Repeats while the menu differs from the one last walked: a pass that opened another menu
		// walks that one too, and the loop ends after a pass that leaves the menu as it found it.
		for (RadioGroup done = null, group; (group = menu(main)) != done; done = group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				View button = group.getChildAt(i);
				// Hidden buttons belong to pages the staff may not use and are skipped.
				if (button.getVisibility() != View.VISIBLE) continue;
				button.performClick();
				idle();
				// a page that asks before it is left (the barcode steps' reminders) is answered yes;
				// a prompt the page shows once loaded can take the question's place, then it asks again
				for (int k = 0; k < 3 && menu(main) == group && !Integer.valueOf(button.getId()).equals(group.getTag()); k++) {
					// Every window is searched, since a prompt is shown in a window of its own,
					// apart from the activity.
					for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
						View sure = window.findViewById(R.id.prompt_sure);
						if (sure != null && sure.isShown()) sure.performClick();
					}
					idle();
					// Re-clicks only while the page still has not been shown; the loop gives up
					// after three tries.
					if (menu(main) == group && !Integer.valueOf(button.getId()).equals(group.getTag())) {
						button.performClick();
						idle();
					}
				}
				RadioGroup now = menu(main);
				// Staying in the menu means the tag must be this button's id; after a switch, the
				// new menu's tag must match its own checked button.
				assertEquals(button.toString(), now == group ? button.getId() : now.getCheckedRadioButtonId(), now.getTag());
			}
		}
	}

	@Test
	public void everyModuleOpensFromIndexAndShowsEveryLeftMenuPage() throws Exception {
		final List<Throwable> thrown = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions from any thread instead of letting them go unseen; the list must be
		// empty once every module is done.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			Index index = Robolectric.buildActivity(Index.class, TestServer.signIn("13800000001")).setup().get();
			// Pairs of a tile id and the module constant that the started intent must carry.
			int[] tiles = {R.id.index_product, Main.MODULE_PRODUCT, R.id.index_purchase, Main.MODULE_PURCHASE, R.id.index_sales, Main.MODULE_SALES,
					R.id.index_inventory, Main.MODULE_INVENTORY, R.id.index_barcode, Main.MODULE_BARCODE, R.id.index_report, Main.MODULE_REPORT,
					R.id.index_chain, Main.MODULE_CHAIN, R.id.index_setting, Main.MODULE_SETTING, R.id.index_member, Main.MODULE_MEMBER};
			for (int i = 0; i < tiles.length; i += 2) {
				assertEquals(View.VISIBLE, index.findViewById(tiles[i]).getVisibility());
				index.findViewById(tiles[i]).performClick();
				Intent intent = shadowOf(index).getNextStartedActivity();
				assertEquals((tiles[i + 1] == Main.MODULE_SALES ? SaleCenter.class : Main.class).getName(), intent.getComponent().getClassName());
				// SaleCenter has no left menu here, so it is only built and its looper run.
				if (tiles[i + 1] == Main.MODULE_SALES) {
					Robolectric.buildActivity(SaleCenter.class, intent).setup();
					idle();
					continue;
				}
				assertEquals(tiles[i + 1], intent.getIntExtra(Main.MODULE_KEY, 0));
				Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
				idle();
				showEveryPage(main);
			}
			assertTrue(thrown.toString(), thrown.isEmpty());
		} finally {
			// Restores the previous handler even on failure, so later tests do not record into
			// this list.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
