/*
 * Shows one help-step image and two buttons, with the step number taken from the launching
 * intent's flags (3 or 4). onCreate reads that number once into flag, and both setImage and the
 * action button's switch use it. Close returns to First. Action opens Main with a module and class
 * chosen by the step. Button sizes come from the HelpStep helpers and are applied after the
 * listeners are set. onDestroy recycles the background bitmap and then the static decoded bitmap.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import veltatia.salewell.pages.lib.HelpStep;

public class DetailsOfHelp extends Activity
{
    /**
     * Static, so it is shared by every instance of this activity; it holds the last decoded step
     * image until onDestroy recycles it and sets it to null.
     */
    private static Bitmap mBitmap  = null;
    private ImageView     iv       = null;
    private TextView      vClose;
    private TextView      vAction;
    /**
     * Stays -1 until onCreate runs; only 3 and 4 pick an image in setImage and extras in the
     * action handler.
     */
    private int           flag = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showstepdetails);

        // The step number travels in the intent's flags field rather than in an extra, so whoever
        // starts this activity must put 3 or 4 there.
        flag = getIntent().getFlags();

        iv = (ImageView) findViewById(R.id.detailsofhelp);
        // iv has to be found first, because setImage sets the decoded bitmap as iv's background.
        setImage(flag);

        vClose = (TextView)this.findViewById(R.id.close_tv);
        vClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), First.class);
                startActivity(intent);
                finish();

                // Called right after startActivity and finish so the slide-left and slide-right
                // animation replaces the default transition.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        vAction = (TextView)this.findViewById(R.id.close_action);
        vAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mintent = new Intent(DetailsOfHelp.this, Main.class);

                // Flag 3 opens Main at module 0 with the product-purchase class; flag 4 opens
                // module 1 with the sales class; any other flag starts Main with neither extra.
                switch (flag)
                {
                    case 3:
                        mintent.putExtra("veltatia.salewell.pages.Main.module_key", 0);
                        mintent.putExtra("veltatia.salewell.pages.Main.class_key", LeftMenuPurchase.CLASS_PRODUCTPURCHASE);
                        break;
                    case 4:
                        mintent.putExtra("veltatia.salewell.pages.Main.module_key", 1);
                        mintent.putExtra("veltatia.salewell.pages.Main.class_key", LeftMenuSales.CLASS_SALES);
                        break;
                }
                startActivity(mintent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });

        // Runs last because it resizes vClose and vAction, which are only assigned above.
        initBtnSize();
    }

    @SuppressLint("NewApi")
    private void setImage(int flag){
        InputStream is = null;
        if(flag == 3){
            is = getResources().openRawResource(R.drawable.step3);
        }
        else if(flag == 4){
            is = getResources().openRawResource(R.drawable.step4);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // False means the image is decoded in full at its native size, not just measured.
        options.inJustDecodeBounds = false;

        mBitmap = BitmapFactory.decodeStream(is, null, options);

        try
        {
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // View.setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < 16)
        {
            iv.setBackgroundDrawable(new BitmapDrawable(mBitmap));//Image View load Bitmap
        }
        else
        {
            iv.setBackground(new BitmapDrawable(mBitmap));
        }
    }

    private void setTextViewSize(TextView tView, int width, int height)
    {
        tView.setWidth(width);
        tView.setHeight(height);
    }

    /**
     * Copies the view's current layout params into RelativeLayout params, pins the view to the
     * bottom centre with the given bottom margin, and then sets its width and height.
     */
    private void setTextViewLayoutParams(TextView tView, int width, int height, int margin)
    {
        ViewGroup.LayoutParams lps = (ViewGroup.LayoutParams) tView.getLayoutParams();
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(lps);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp.setMargins(0, 0, 0, margin);

        setTextViewSize(tView, width, height);

        tView.setLayoutParams(lp);
    }

    private void initBtnSize()
    {
        HelpStep.CloseButtonFix cbf = new HelpStep.CloseButtonFix(getApplicationContext());
        HelpStep.ActionButtonFix abf = new HelpStep.ActionButtonFix(getApplicationContext());

        // The close button only gets a size; the action button also gets a bottom-centre position
        // with the helper's bottom margin.
        setTextViewSize(vClose, cbf.getWidth(), cbf.getHeight());
        setTextViewLayoutParams(vAction, abf.getWidth(), abf.getHeight(), abf.getMarginBottom());
    }
    /**
     * Recycles the bitmap behind iv's background drawable, unless it is already recycled.
     */
    private void recycleBackground()
    {
        if(iv != null)
        {
            BitmapDrawable bd = (BitmapDrawable) iv.getBackground();
            Bitmap bitmap = bd.getBitmap();
            if (bd != null) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        vClose = null;
        vAction = null;

        // The view's background bitmap is released first, then the static mBitmap, which is nulled
        // so a later instance starts fresh.
        recycleBackground();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;

            System.gc();
        }
        super.onDestroy();
    }
}
