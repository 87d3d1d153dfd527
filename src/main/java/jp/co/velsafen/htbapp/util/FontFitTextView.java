package jp.co.velsafen.htbapp.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView
        extends AppCompatTextView {
    /**
     * The lower limit is in pixels, because the size is applied with COMPLEX_UNIT_PX.
     */
    private static final float MIN_TEXT_SIZE = 10F;  // minimize text size
    public FontFitTextView(Context context) {
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout pass. Calling setTextSize can request another layout, but once
        // the text fits the loop makes no change.
        resize();
    }

    private void resize() {
        // A copy of this view's Paint, so the text is measured with the typeface it is drawn with.
        final Paint paint = new Paint(getPaint());
        final int width = getWidth() - getPaddingLeft() - getPaddingRight(); // width inside the padding
        float text_size = getTextSize();
        // set text size to Paint object
        paint.setTextSize(text_size);
        // get text width with current text size
        float text_width = paint.measureText(getText().toString());
        // Shrinks by 1 px at a time until the text fits or reaches MIN_TEXT_SIZE. Text is only
        // ever made smaller here, never larger.
        while ( width < text_width ) {
            if (MIN_TEXT_SIZE >= text_size)
            {
                text_size = MIN_TEXT_SIZE;
                break;
            }
            // decrease text size by 1
            text_size--;

            // set new text size to Paint obj
            paint.setTextSize(text_size);
            // measure text width again
            text_width = paint.measureText(getText().toString());
        }
        // set new text size to TextView
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text_size);
    }
}
