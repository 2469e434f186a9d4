/*
 * Orders strings with the Collator for Locale.CHINA. The Collator belongs to the comparator
 * instance.
 */
package veltatia.salewell.libs;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 中文按拼音排序
 */
public class LanguageComparator_CN implements Comparator<String> {
	private Collator mCollator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(String ostr1, String ostr2) {
		return mCollator.compare(ostr1, ostr2);
	}
}
