package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 会员管理: Main's right pane of the member module. Placeholder until its module writes it.
 */
public class MemberManager extends BasicFragment {
	/** Phone of the member being edited; MemberUpdate treats it as not taken. */
	public static String MEMBER_PHONE = "";
}
