/*
 * Caches a name label and one radio button for a row view.
 */
package veltatia.salewell.pages;

import android.widget.RadioButton;
import android.widget.TextView;

class ViewHolder {
	public TextView vName;
	public RadioButton vRadio;
}
