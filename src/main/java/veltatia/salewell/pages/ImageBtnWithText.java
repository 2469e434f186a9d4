/*
 * A horizontal LinearLayout-based widget that puts an ImageButton before a TextView. It fills both
 * from the ImageBtnWithText styled attributes given in layout XML.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class ImageBtnWithText extends LinearLayout
{
	private TextView tv;
	private ImageButton ib;

	public ImageBtnWithText( Context context )
	{
		super( context );
	}

	public ImageBtnWithText( Context context , AttributeSet attrs ,
			int defStyle )
	{
		super( context , attrs , defStyle );
	}

	public ImageBtnWithText( Context context , AttributeSet attrs )
	{
		super( context , attrs );

		// Both children get the same attribute set as this layout, so layout attributes from the
		// XML also apply to the button and the text.
		tv = new TextView( context , attrs );
		ib = new ImageButton( context , attrs );

		// The drawable and the text are read by index from the ImageBtnWithText styleable. A
		// missing attribute returns null and leaves that child unset.
		TypedArray a = context.obtainStyledAttributes( attrs , R.styleable.ImageBtnWithText );

		Drawable drawable = a.getDrawable( 4 );
		if ( drawable != null )
			ib.setImageDrawable( drawable );

		CharSequence txt = a.getText( 5 );
		if ( txt != null )
			tv.setText( txt );

		// The TypedArray must be recycled once read, and before the children are added.
		a.recycle();
		
		addView( ib );
		addView( tv );
	}

	public void setButtonImageResource( int resID )
	{
		ib.setImageResource( resID );
	}

	public void setTextViewText( String text )
	{
		tv.setText( text );
	}

}
