package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 基本信息: Main's right pane of the setting module (store basic information). Placeholder until its module writes it.
 */
public class BasicInfoStore extends BasicFragment {
}
