package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.sql.MaterialDetail;

/**
 * The material tiles of SaleCenter, shown while materials are added to the selected cart line: the
 * materials on sale of the type chosen in SaleCenter's material menu (0 for all), in the product
 * wall's pages. A tap adds one of the material to that line.
 */
public class SaleCenterMaterialWall extends SaleCenterProductWall {

	public interface SaleCenterMaterialWallListener {
		public void onClickMaterial(ContentValues cv);

		public void onLoadMaterialFinish(int pages);

		public void onMaterialPageChange(int on, int pages);
	}

	@Override
	void listenToTypes(SaleCenter sale) {
		sale.setSaleCenterMaterialTypeChangerListener(new SaleCenter.SaleCenterMaterialTypeChangerListener() {
			@Override
			public void onMaterialTypeChange(int materialTypeId) {
				load(materialTypeId);
			}
		});
	}

	@Override
	List<ContentValues> query(DatabaseHelper dh, int type) {
		List<ContentValues> materials = new ArrayList<ContentValues>();
		for (ContentValues m : MaterialDetail.queryAllLimit(dh.getDb(), 0, Integer.MAX_VALUE)) {
			if ("1".equals(m.getAsString("md_valid")) && "1".equals(m.getAsString("md_sales"))
					&& (type == 0 || ("" + type).equals(m.getAsString("md_materialtype")))) {
				materials.add(0, m);
			}
		}
		return materials;
	}

	@Override
	void show(Activity activity, ViewPager pager, List<ContentValues> rows) {
		final SaleCenterMaterialWallListener listener = (SaleCenterMaterialWallListener) activity;
		listener.onLoadMaterialFinish(showPages(pager, rows, "md_materialname", "md_", new OnTileClick() {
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
}
