package jp.co.velsafen.htbapp.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * 角丸の背景つきで文字を描くSpan（天気の警報・注意報ラベル）
 * Argument order is (background colour, text colour): on the coloured alarm panels the labels are
 * white pills with coloured text, and with warnings only they are a coloured fill with black text
 * (TopWeatherFragment).
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int mBackgroundColor;
    private final int mTextColor;
    private final float mCornerRadius;
    private final float mPadding;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, float cornerRadius) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mCornerRadius = cornerRadius;
        // 左右の余白は角丸の半径の半分
        mPadding = cornerRadius / 2;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end) + mPadding * 2);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        int oldColor = paint.getColor();
        float width = paint.measureText(text, start, end) + mPadding * 2;
        RectF rect = new RectF(x, top, x + width, bottom);
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x + mPadding, y, paint);
        paint.setColor(oldColor);
    }
}
