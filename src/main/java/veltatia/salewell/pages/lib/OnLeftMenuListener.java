package veltatia.salewell.pages.lib;

/**
 * Implemented by the activity that hosts a left menu fragment.
 */
public interface OnLeftMenuListener {
	// 左侧菜单界面已生成
	public void onLeftMenuFinish();

	public void onLeftMenuCheckedChange();

	public setMenuOnInterface getLeftMenu();

	/**
	 * Implemented by the left menu fragments: checks the menu item of a page.
	 */
	public interface setMenuOnInterface {
		public void setMenuOn(String className);

		public void setMenuOn(int id);
	}
}
