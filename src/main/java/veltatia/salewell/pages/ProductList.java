package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The product catalogue.
 * Right pane of Main; placeholder until the product module is written.
 */
public class ProductList extends BasicFragment {
}
