package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员充值: Main's right pane of the member module. Placeholder until its module writes it.
 */
public class MemberRecharge extends BasicFragment {
}
