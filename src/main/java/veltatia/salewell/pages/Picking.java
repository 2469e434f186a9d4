package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 拣货: the chain distribution orders.
 * Right pane of Main; placeholder until the chain module is written.
 */
public class Picking extends BasicFragment {
}
