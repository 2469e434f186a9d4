package veltatia.salewell.pages.lib;

import android.content.ContentValues;

import java.util.List;

/**
 * Reads label-scale barcodes by the store's enabled scales (DT_StoreElebalance): se_flag is the
 * digits a label starts with, se_format gives one letter per digit, F for the flag and W for the
 * product code; the other letters (price, weight, check digit) are not read.
 */
public class ParseStoreElebalance {
	private List<ContentValues> mScales;
	private String mF, mW;

	public ParseStoreElebalance(List<ContentValues> enabledScales) {
		mScales = enabledScales;
	}

	/** The format of the first scale whose flag and length the code fits, or null. */
	private String format(String code) {
		if (mScales == null || code == null || !code.matches("\\d+")) {
			return null;
		}
		for (ContentValues scale : mScales) {
			String flag = scale.getAsString("se_flag"), format = scale.getAsString("se_format");
			if (flag != null && !flag.equals("") && format != null && format.length() == code.length() && code.startsWith(flag)) {
				return format;
			}
		}
		return null;
	}

	public boolean isBalanceBarcode(String code) {
		return format(code) != null;
	}

	/** Splits code into flag and product code; false when it is no scale barcode. */
	public boolean parse(String code) {
		String format = format(code);
		if (format == null || format.indexOf('W') < 0) {
			return false;
		}
		StringBuilder f = new StringBuilder(), w = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			if (format.charAt(i) == 'F') {
				f.append(code.charAt(i));
			} else if (format.charAt(i) == 'W') {
				w.append(code.charAt(i));
			}
		}
		mF = f.toString();
		mW = w.toString();
		return true;
	}

	public String getF() {
		return mF;
	}

	public String getW() {
		return mW;
	}
}
