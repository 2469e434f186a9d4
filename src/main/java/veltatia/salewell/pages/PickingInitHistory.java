package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The history of initial distribution orders.
 * Right pane of Main; placeholder until the chain module is written.
 */
public class PickingInitHistory extends BasicFragment {
}
