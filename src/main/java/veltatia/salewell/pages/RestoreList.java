package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The store stock list.
 * Right pane of Main; placeholder until the inventory module is written.
 */
public class RestoreList extends BasicFragment {
}
