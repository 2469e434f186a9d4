package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员统计: Main's right pane of the member report module. Placeholder until its module writes it.
 */
public class MemberCount extends BasicFragment {
}
