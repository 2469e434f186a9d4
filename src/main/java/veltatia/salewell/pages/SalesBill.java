package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The sales orders.
 * Right pane of Main; placeholder until the sales module is written.
 */
public class SalesBill extends BasicFragment {
}
