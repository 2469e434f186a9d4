package veltatia.salewell.pages.lib;

/**
 * Implemented by the activity that hosts the category and product list fragments.
 */
public interface OnItemListviewListener {
	public void onItemListener();

	/**
	 * @param id       分类级别(2-4)，5为选中商品
	 * @param name     分类或商品名称
	 * @param flagName 点击的是否为名称
	 * @param ptId     分类pt_id，选中商品时为商品编码
	 */
	public void onItemListeners(int id, String name, boolean flagName, String ptId);
}
