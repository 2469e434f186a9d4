package veltatia.salewell.pages;

/**
 * Left menu of the member reports: recharges, consumption and member statistics, with no
 * permission bits like the other report menus.
 */
public class LeftMenuMemberReport extends LeftMenuBase {
	public static String CLASS_RECHARGE = "MemberRecharge";
	public static String CLASS_CONSUMPTION = "MemberConsumption";
	public static String CLASS_STATISTICS = "MemberCount";

	public LeftMenuMemberReport() {
		super(R.layout.left_menu_member_report, 0,
				new int[]{R.id.LeftMenu_member_recharge, R.id.LeftMenu_member_consumption, R.id.LeftMenu_member_statistics},
				null, new String[]{CLASS_RECHARGE, CLASS_CONSUMPTION, CLASS_STATISTICS});
	}
}
