package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The chain branch stores.
 * Right pane of Main; placeholder until the chain module is written.
 */
public class Shops extends BasicFragment {
}
