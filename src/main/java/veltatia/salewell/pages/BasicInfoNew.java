package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Member-type names and discounts ("85%", or "" when unset) that BasicInfoWindow edits. The list
 * of the three levels that opens BasicInfoWindow is an older form of MemberType and
 * MemberTypeSetting (the same views), which nothing opens, so only these fields stand here.
 */
public class BasicInfoNew extends BasicFragment {
	public static String name1 = "", name2 = "", name3 = "";
	public static String off1 = "", off2 = "", off3 = "";
}
