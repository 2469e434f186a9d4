package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicActivity;

/**
 * Shows a purchase photo full screen.
 * Placeholder until the purchase module is written.
 */
public class ViewPhoto extends BasicActivity {
}
