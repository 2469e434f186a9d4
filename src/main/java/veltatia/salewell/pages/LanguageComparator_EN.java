/*
 * Sorts strings alphabetically, ignoring case.
 */
package veltatia.salewell.pages;

import java.util.Comparator;

public class LanguageComparator_EN implements Comparator<String> {
	/**
	 * 为输入的字符排序
	 *
	 */
	@Override
	public int compare(String ostr1, String ostr2) {
		// 忽略大小写排序
		return ostr1.compareToIgnoreCase(ostr2);
	}
}
