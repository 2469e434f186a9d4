package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 盘点: the stocktakes.
 * Right pane of Main; placeholder until the inventory module is written.
 */
public class ReserveInventory extends BasicFragment {
}
