package veltatia.salewell.pages;

/**
 * Left menu of the member module: members, member types, and the entry to the member report menu.
 * Like the report menus it has no permission bits; Index gates the module.
 */
public class LeftMenuMenbershipManagement extends LeftMenuBase {
	public static String CLASS_MEMBERMANAGER = "MemberManager";
	public static String CLASS_MEMBERTYPE = "MemberType";

	public LeftMenuMenbershipManagement() {
		super(R.layout.left_menu_menbership, 0,
				new int[]{R.id.LeftMenu_membership_management, R.id.LeftMenu_menbership_type, R.id.LeftMenu_menbership_report},
				null, new String[]{CLASS_MEMBERMANAGER, CLASS_MEMBERTYPE, null});
	}
}
