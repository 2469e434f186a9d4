/*
 * Groups strings under a one-letter key taken from their first character. An ASCII letter is
 * upper-cased and used as is. A character that encodes to two GB2312 bytes is placed by comparing
 * its code with the code of each letter's first hanzi, and anything else falls under "#". HashList
 * keeps the keys in first-seen order, which sortKeyComparator can re-sort, plus a value list per
 * key, so groups and their items can be read by index.
 */
package veltatia.salewell.libs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按拼音首字母(A-Z, 其他为#)分组的字符串列表
 */
public class AssortPinyinList {
	// GB2312一级汉字按拼音排列，各字母的第一个字
	private static final String FIRST_HANZI = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
	/**
	 * LETTERS[i] pairs with FIRST_HANZI[i]. Both hold 23 characters, and I, U and V have no entry.
	 */
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
	private static final int LAST_HANZI = 0xD7F9;

	private HashList mHashList = new HashList();

	public HashList getHashList() {
		return mHashList;
	}

	/**
	 * Returns the two GB2312 bytes as one big-endian unsigned value, or -1 when the character does
	 * not encode to exactly two bytes, as with ASCII.
	 */
	private static int gbCode(char c) throws UnsupportedEncodingException {
		byte[] b = String.valueOf(c).getBytes("GB2312");
		return b.length == 2 ? (b[0] & 0xff) << 8 | (b[1] & 0xff) : -1;
	}

	public String getFirstChar(String value) {
		if (value == null || value.length() == 0) {
			return "#";
		}
		char c = Character.toUpperCase(value.charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		try {
			int code = gbCode(c);
			// Scans from Z downwards and returns the first letter whose start code is at or below
			// the character's code, so each letter covers the codes up to the next start. A code
			// above LAST_HANZI skips the loop, and -1 is below every start, so both end as "#".
			for (int i = LETTERS.length() - 1; code <= LAST_HANZI && i >= 0; i--) {
				if (code >= gbCode(FIRST_HANZI.charAt(i))) {
					return String.valueOf(LETTERS.charAt(i));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "#";
	}

	public class HashList {
		private List<String> mKeys = new ArrayList<String>();
		private Map<String, List<String>> mValues = new HashMap<String, List<String>>();

		/**
		 * Values with the same key share one list, and a new key is appended to mKeys, so groups
		 * stay in insertion order until sortKeyComparator runs.
		 */
		public void add(String value) {
			String key = getFirstChar(value);
			if (!mValues.containsKey(key)) {
				mKeys.add(key);
				mValues.put(key, new ArrayList<String>());
			}
			mValues.get(key).add(value);
		}

		public void sortKeyComparator(Comparator<String> comparator) {
			Collections.sort(mKeys, comparator);
		}

		public int size() {
			return mKeys.size();
		}

		/**
		 * group indexes mKeys, so an index out of range throws IndexOutOfBoundsException.
		 */
		public List<String> getValueListIndex(int group) {
			return mValues.get(mKeys.get(group));
		}

		public String getValueIndex(int group, int child) {
			return getValueListIndex(group).get(child);
		}

		public int indexOfKey(String key) {
			return mKeys.indexOf(key);
		}
	}
}
