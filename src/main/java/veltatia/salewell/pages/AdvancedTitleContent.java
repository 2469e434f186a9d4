/*
 * Highlights in red the values inside a condition sentence made of up to three clauses joined by
 * 且. countStr finds each value range, which ends at 且 or, for the last clause, at the first 的
 * after it, and starts just after the last 于 before that end. getLightStyle then paints each range
 * found, and setTitleContent shows the result in the title view inflated by initView.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltatia.salewell.pages.lib.ViewModle;

public class AdvancedTitleContent extends ViewModle {
    private TextView advd_title_content;

    public AdvancedTitleContent(Activity activity) {
        super(activity);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        vLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.advaned_title, null);
        advd_title_content = (TextView) vLayout.findViewById(R.id.advd_title_content);
    }

    public void setTitleContent(String content) {
        advd_title_content.setText(countStr(content));
    }

    /* 
     * 功能:设置标题和样式
     * 参数:content 标题内容
    */
    public SpannableStringBuilder countStr(String content) {
        String str = content;
        int Onestart = -1, Oneend = -1;
        int Twostart = -1, Twoend = -1;
        int Threestart = -1, Threeend = -1;

        // Example: "A大于5且B小于3的C" gives a first range [3,4) over "5"; the remainder "B小于3的C" gives
        // [3,4) locally, which is shifted by Oneend + 1 = 5 to [8,9) over "3".
        if (str.contains("且")) {
            //是否有且
            Oneend = str.indexOf("且");
            // If no 于 precedes the end, lastIndexOf gives -1 and the range starts at 0.
            Onestart = str.substring(0, Oneend).lastIndexOf("于") + 1;//查第一个的起始位置
            str = str.substring(Oneend + 1, str.length());
            if (str.contains("且")) {
                //是否有且有多个,未找末尾的位置
                Twoend = str.indexOf("且");
                Twostart = str.substring(0, Twoend).lastIndexOf("于") + 1;//查第二个的起始位置
                str = str.substring(Twoend + 1, str.length());
                //有且有多个,末尾的位置
                Twostart += Oneend + 1;
                Twoend += Oneend + 1;
                //判断是否有的
                //末尾的位置
                if (str.contains("的")) {
                    Threeend = str.indexOf("的");
                    Threestart = str.substring(0, Threeend).lastIndexOf("于") + 1;//查每一个的起始位置
                    // Twoend is already absolute here, so Twoend + 1 is where the second remainder
                    // starts.
                    Threeend = Threeend + Twoend + 1;
                    Threestart = Threestart + Twoend + 1;
                }
            } else {
                //末尾的位置
                Twoend = str.indexOf("的");
                if (Twoend != -1) {
                    Twostart = str.substring(0, Twoend).lastIndexOf("于") + 1;//查每一个的起始位置
                    Twoend += Oneend + 1;
                    Twostart += Oneend + 1;
                }
            }
        } else {
            Oneend = str.indexOf("的");
            // Without 的, Oneend is -1; Math.max keeps substring valid, and the range is skipped
            // later because Oneend is -1.
            Onestart = str.substring(0, Math.max(Oneend, 0)).lastIndexOf("于") + 1;//查每一个的起始位置
        }

        return getLightStyle(content, Onestart, Oneend, Twostart, Twoend, Threestart, Threeend);
    }

    /* 
     * 功能:给指定位置设置样式
     * 参数:str标题
     *     Onestart第一个指定字符位置
     *     Oneend最后指定字符位置
     *     ...
    */
    private SpannableStringBuilder getLightStyle(String str, int Onestart, int Oneend, int Twostart, int Twoend,
            int Threestart, int Threeend) {
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        // An empty title gets no spans; a range is painted only when both its ends were found.
        if (!str.equals("")) {
            if (Onestart != -1 && Oneend != -1) {
                style.setSpan(new ForegroundColorSpan(0xFFFF0000), Onestart, Oneend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (Twostart != -1 && Twoend != -1) {
                style.setSpan(new ForegroundColorSpan(0xFFFF0000), Twostart, Twoend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (Threestart != -1 && Threeend != -1) {
                style.setSpan(new ForegroundColorSpan(0xFFFF0000), Threestart, Threeend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return style;
    }

}
