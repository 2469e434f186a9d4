package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 调货申请: transfer requests to other stores.
 * Right pane of Main; placeholder until the chain module is written.
 */
public class Transfer extends BasicFragment {
}
