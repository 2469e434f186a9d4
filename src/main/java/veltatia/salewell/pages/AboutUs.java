package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 关于我们: Main's right pane of the setting module. Placeholder until its module writes it.
 */
public class AboutUs extends BasicFragment {
}
