package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.MaterialDetail;

/**
 * The material tiles of SaleCenter, shown while materials are added to the selected cart line: the
 * materials on sale of the type chosen in SaleCenter's material menu (0 for all), in the product
 * wall's pages. A tap adds one of the material to that line.
 */
public class SaleCenterMaterialWall extends BasicFragment {

	public interface SaleCenterMaterialWallListener {
		public void onClickMaterial(ContentValues cv);

		public void onLoadMaterialFinish(int pages);

		public void onMaterialPageChange(int on, int pages);
	}

	private ViewPager vPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sale_center_product_wall, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vPager = (ViewPager) getView();
		((SaleCenter) getActivity()).setSaleCenterMaterialTypeChangerListener(new SaleCenter.SaleCenterMaterialTypeChangerListener() {
			@Override
			public void onMaterialTypeChange(int materialTypeId) {
				load(materialTypeId);
			}
		});
		load(0);
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	private void load(final int materialTypeId) {
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dh = DatabaseManager.getInstance(activity);
				final List<ContentValues> materials = new ArrayList<ContentValues>();
				for (ContentValues m : MaterialDetail.queryAllLimit(dh.getDb(), 0, Integer.MAX_VALUE)) {
					if ("1".equals(m.getAsString("md_valid")) && "1".equals(m.getAsString("md_sales"))
							&& (materialTypeId == 0 || ("" + materialTypeId).equals(m.getAsString("md_materialtype")))) {
						materials.add(0, m);
					}
				}
				DatabaseManager.dbDestory();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) {
							return;
						}
						final SaleCenterMaterialWallListener listener = (SaleCenterMaterialWallListener) activity;
						listener.onLoadMaterialFinish(SaleCenterProductWall.showPages(vPager, materials, "md_materialname", "md_",
								new SaleCenterProductWall.OnTileClick() {
									@Override
									public void onClick(ContentValues row) {
										listener.onClickMaterial(row);
									}

									@Override
									public void onPageChange(int on, int pages) {
										listener.onMaterialPageChange(on, pages);
									}
								}));
					}
				});
			}
		}.start();
	}
}
