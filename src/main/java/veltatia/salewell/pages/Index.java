/*
 * Builds the home screen. The title bar fragment is added once, and each of the nine module tiles
 * opens its module when tapped: the sales tile goes to SaleCenter and every other tile goes to
 * Main with the module id under Main.MODULE_KEY. Tile visibility is worked out again on every
 * resume from the login bundle's per-module permission values, so a change in permissions shows
 * when the user comes back. New intents are passed on to the title bar fragment.
 */
package veltatia.salewell.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.UpdateApp;

/**
 * 首页：标题栏和登录员工可用的模块入口（销售进收银台，其余进Main的对应模块），无权限的模块隐藏
 */
public class Index extends BasicActivity {
	/**
	 * The order must match vTiles in onCreate: index i pairs a tile view with its module id, and
	 * both the click routing and the visibility rely on that pairing.
	 */
	private static final int[] MODULES = {Main.MODULE_PRODUCT, Main.MODULE_PURCHASE, Main.MODULE_SALES, Main.MODULE_INVENTORY,
			Main.MODULE_BARCODE, Main.MODULE_REPORT, Main.MODULE_CHAIN, Main.MODULE_SETTING, Main.MODULE_MEMBER};
	private View[] vTiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		// This runs only on first creation, because after a recreation the fragment manager
		// restores the TitleBar itself and adding it again would stack a second one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.index_titlebar, new TitleBar()).commit();
		}
		vTiles = new View[]{findViewById(R.id.index_product), findViewById(R.id.index_purchase), findViewById(R.id.index_sales),
				findViewById(R.id.index_inventory), findViewById(R.id.index_barcode), findViewById(R.id.index_report),
				findViewById(R.id.index_chain), findViewById(R.id.index_setting), findViewById(R.id.index_member)};
		for (int i = 0; i < vTiles.length; i++) {
			// The id is copied into a final local so each anonymous listener keeps its own module
			// id rather than reading the loop index.
			final int module = MODULES[i];
			vTiles[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(module == Main.MODULE_SALES ? new Intent(Index.this, SaleCenter.class)
							: new Intent(Index.this, Main.class).putExtra(Main.MODULE_KEY, module));
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
		// 登录返回的最新版本比已安装的新时提示升级，bug 为 1 时必须升级
		Bundle login = UserAuth.getLoginInfo();
		// The savedInstanceState check keeps the update screen from opening again on every
		// rotation or recreation.
		if (savedInstanceState == null && login.getInt("version") > Function.getVersionCode(this)) {
			startActivity(new Intent(this, UpdateApp.class).putExtra("merchantid", login.getInt("merchantid")).putExtra("storeid", login.getInt("storeid"))
					.putExtra("version", Function.getVersionCode(this)).putExtra("bug", login.getInt("bug")));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 会员模块用销售模块的会员权限位
		Bundle b = UserAuth.getLoginInfo();
		for (int i = 0; i < vTiles.length; i++) {
			// Each login-bundle value is keyed by the module id as a string, and a missing key
			// reads as 0, which hides the tile. For example, sales permissions that include
			// SALES_MEMBER give a nonzero AND, so the member tile shows.
			int staff = MODULES[i] == Main.MODULE_MEMBER ? b.getInt(Commission.MODULE_ID_SALES + "") & Commission.SALES_MEMBER : b.getInt(MODULES[i] + "");
			vTiles[i].setVisibility(staff > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() current for later reads, and the TitleBar is refreshed only
		// when it is actually in the container.
		setIntent(intent);
		if (getFragmentManager().findFragmentById(R.id.index_titlebar) instanceof TitleBar) {
			((TitleBar) getFragmentManager().findFragmentById(R.id.index_titlebar)).onNewIntent();
		}
	}
}
