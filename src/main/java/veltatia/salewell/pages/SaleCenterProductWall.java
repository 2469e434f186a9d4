/*
 * Loads SaleCenter's wall off the main thread and lays it out in a ViewPager of PAGE_SIZE buttons
 * in rows of COLUMNS. onActivityCreated hooks the type menu through listenToTypes and loads type
 * 0; each load then runs query on a worker thread and show back on the UI thread, which hands the
 * rows to showPages and reports the page count. listenToTypes, query and show are the hooks
 * SaleCenterMaterialWall overrides to do the same for materials, and isDestroy keeps a late query
 * from touching a view that is gone.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductType;

/**
 * The product tiles of SaleCenter: the products on sale of the category chosen in SaleCenter's
 * menu (0 for all; a category takes in its subcategories), PAGE_SIZE tiles of name and price a
 * page. A tap puts the product in the cart; the page count and the page shown go to SaleCenter
 * for its dots.
 */
public class SaleCenterProductWall extends BasicFragment {
	/**
	 * Kept a multiple of COLUMNS, so every page in showPages starts on a new row.
	 */
	static final int PAGE_SIZE = 12;
	private static final int COLUMNS = 4;

	public interface SaleCenterProductWallListener {
		public void onClickProduct(ContentValues cv);

		public void onLoadProductFinish(int pages);

		public void onPageChange(int on, int pages);
	}

	/** A tapped tile of a wall. */
	interface OnTileClick {
		void onClick(ContentValues row);

		void onPageChange(int on, int pages);
	}

	private ViewPager vPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sale_center_product_wall, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// isDestroy is cleared once the view exists and set again before it goes; load's UI
		// callback reads it.
		isDestroy = false;
		// The layout's root is the pager itself.
		vPager = (ViewPager) getView();
		listenToTypes((SaleCenter) getActivity());
		load(0);
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	/** Follows the type menu of sale. */
	void listenToTypes(SaleCenter sale) {
		sale.setSaleCenterProductTypeChangerListener(new SaleCenter.SaleCenterProductTypeChangerListener() {
			@Override
			public void onProductTypeChange(int productTypeId) {
				load(productTypeId);
			}
		});
	}

	/** Reads the tiles of type off the main thread and shows them. */
	void load(final int type) {
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dh = DatabaseManager.getInstance(activity);
				final List<ContentValues> rows = query(dh, type);
				// The database is released as soon as the rows are read, before anything is shown.
				DatabaseManager.dbDestory();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The fragment may have lost its view while the query ran; the rows are
						// then dropped.
						if (!isDestroy) {
							show(activity, vPager, rows);
						}
					}
				});
			}
		}.start();
	}

	/** The products on sale of category type and its subcategories, all for 0. */
	List<ContentValues> query(DatabaseHelper dh, int type) {
		Set<String> types = new HashSet<String>();
		List<String> parents = new ArrayList<String>();
		parents.add("" + type);
		// Walks the category tree breadth first: type 3 with children 5 and 7, and 5 with child 9,
		// gives types {3, 5, 7, 9}.
		while (!parents.isEmpty()) {
			String parent = parents.remove(0);
			types.add(parent);
			for (ContentValues child : ProductType.queryIdByParentid(dh.getDb(), Integer.parseInt(parent))) {
				parents.add(child.getAsString("pt_typeid"));
			}
		}
		List<ContentValues> products = new ArrayList<ContentValues>();
		for (ContentValues p : ProductDetail.queryAll(dh.getDb())) {
			// A product needs pd_valid, pd_sales and pd_fixprice all "1"; for type 0 the category
			// set is not consulted at all.
			if ("1".equals(p.getAsString("pd_valid")) && "1".equals(p.getAsString("pd_sales")) && "1".equals(p.getAsString("pd_fixprice"))
					&& (type == 0 || types.contains(p.getAsString("pd_prodtype")))) {
				products.add(p);
			}
		}
		return products;
	}

	void show(Activity activity, ViewPager pager, List<ContentValues> rows) {
		final SaleCenterProductWallListener listener = (SaleCenterProductWallListener) activity;
		listener.onLoadProductFinish(showPages(pager, rows, "pd_prodname", "pd_", new OnTileClick() {
			@Override
			public void onClick(ContentValues row) {
				listener.onClickProduct(row);
			}

			@Override
			public void onPageChange(int on, int pages) {
				listener.onPageChange(on, pages);
			}
		}));
	}

	/**
	 * Shows rows in pages of PAGE_SIZE tiles, each the row's name and its price (prefix sellprice
	 * times prefix discount); returns the page count.
	 */
	static int showPages(ViewPager pager, final List<ContentValues> rows, final String nameKey, final String prefix, final OnTileClick click) {
		// Rounds up: 25 rows give (25 + 11) / 12 = 3 pages, the last holding 1 tile; no rows give
		// 0 pages.
		final int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				LinearLayout page = new LinearLayout(container.getContext());
				page.setOrientation(LinearLayout.VERTICAL);
				LinearLayout row = null;
				for (int i = position * PAGE_SIZE; i < Math.min(rows.size(), (position + 1) * PAGE_SIZE); i++) {
					// A page begins at a multiple of PAGE_SIZE, hence of COLUMNS, so its first
					// tile always opens a row and row is never null when a tile is added.
					if (i % COLUMNS == 0) {
						row = new LinearLayout(container.getContext());
						page.addView(row);
					}
					final ContentValues cv = rows.get(i);
					// A missing price counts as 0 and a missing discount as 1, so a row without a
					// discount shows its full sell price.
					Double price = cv.getAsDouble(prefix + "sellprice"), discount = cv.getAsDouble(prefix + "discount");
					Button tile = new Button(container.getContext());
					tile.setText(cv.getAsString(nameKey) + "\n"
							+ Function.getFormatPrice("" + DoubleMethod.mul(price == null ? 0 : price, discount == null ? 1 : discount)));
					tile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener gets a copy, so what the cart writes into it never
							// reaches the wall's rows.
							click.onClick(new ContentValues(cv));
						}
					});
					// Width 0 with weight 1 shares a row's width evenly among its tiles.
					row.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Each selected page is reported with the page count, which stays fixed until the next
		// load.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				click.onPageChange(position, pages);
			}
		});
		return pages;
	}
}
