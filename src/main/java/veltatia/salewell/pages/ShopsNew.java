package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Adds or edits a branch store.
 * Right pane of Main; placeholder until the chain module is written.
 */
public class ShopsNew extends BasicFragment {
}
