package veltatia.salewell.pages;

import java.util.Comparator;

/**
 * Sorts strings by the number after the first comma, largest first, so "a,5" comes before "b,2".
 * Strings with no comma after their first character come after those that have one.
 */
public class CustomComparator implements Comparator<String> {
	@Override
	public int compare(String o1, String o2) {
		int j = 0;
		String temp = ",";

		int obj1 = o1.indexOf(temp);
		int obj2 = o2.indexOf(temp);
		if ((obj1 > 0) && obj2 > 0) {
			String str1 = o1.substring(obj1 + temp.length(), o1.length());
			String str2 = o2.substring(obj2 + temp.length(), o2.length());

			if (Double.valueOf(str1) > Double.valueOf(str2) ? true : false) {
				j = -1;
			} else {
				j = Double.valueOf(str2) > Double.valueOf(str1) ? 1 : 0;
			}
		} else if (obj1 > 0) {
			j = -1;
		} else if (obj2 > 0) {
			j = 1;
		}
		return j;
	}
}
