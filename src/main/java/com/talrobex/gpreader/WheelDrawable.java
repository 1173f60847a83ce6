/*
 * Draws 62 tick labels around a circle, one per address index, with the label at the current index
 * in bold blue and the rest in grey. Labels mark 0, 5, 9, A, F, K, P, U, Z and their lower-case
 * forms, with dots in between.
 */
package com.talrobex.gpreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class WheelDrawable extends Drawable {
    private String[] ticks = { "0","•","•","•","•","5","•","•","•","9",
            "A","•","•","•","•","F","•","•","•","•",
            "K","•","•","•","•","P","•","•","•","•",
            "U","•","•","•","•","Z",
            "a","•","•","•","•","f","•","•","•","•",
            "k","•","•","•","•","p","•","•","•","•",
            "u","•","•","•","•","z"};
    private int index = 0;
    Paint textPaintNormal;
    Paint textPaintActive;

    public WheelDrawable() {

        final float scale = MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
        float textSize = 22*scale;

        textPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintNormal.setColor(0xffC0C0C0);
        textPaintNormal.setTextSize(textSize);

        textPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintActive.setColor(0xff0B60FE);
        textPaintActive.setFakeBoldText(true);
        textPaintActive.setTextSize(textSize);
    }

    boolean textSizeReadjusted = false;
    @Override
    public void draw(Canvas canvas) {

        // This check runs only on the first draw. If fewer than 20 text sizes fit across the
        // canvas, the text shrinks to width / 20, so a 400 px canvas gives 20 px text; integer
        // division means 410 px also gives 20.
        if ((!textSizeReadjusted) && (canvas.getWidth()/textPaintNormal.getTextSize() < 20)) {
            float textSize = canvas.getWidth()/20;
            textPaintNormal.setTextSize(textSize);
            textPaintActive.setTextSize(textSize);
        }
        textSizeReadjusted = true;

        float cx = Math.min(canvas.getWidth(), canvas.getHeight()) / 2f;
        // Labels are drawn 60 dp below the top and swept around the pivot (cx, cx) by rotating the
        // canvas rather than by moving the text.
        float cy = 60*MyApplication.getInstance().getResources().getDisplayMetrics().density;
        // 358 degrees, plus 62 steps of 360/62 ≈ 5.80645, plus the closing 2.0001, totals 720
        // degrees, which leaves the canvas rotation where it began.
        canvas.rotate(358f, cx, cx);
        for (int i = 0; i < 62; ++i) {
            if (i == index) canvas.drawText(getTick(i), cx, cy , textPaintActive);
            else canvas.drawText(getTick(i), cx, cy , textPaintNormal);
            canvas.rotate(5.80645f, cx, cx);
        }
        canvas.rotate(2.0001f, cx, cx);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Any index outside 0 to 61 falls back to the first label.
     */
    private String getTick(int index) {
        if (index >= 0 && index < 62) {
            return ticks[index];
        } else return ticks[0];
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static float dpFromPx(final float px) {
        return px / MyApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final float dp) {
        return dp * MyApplication.getInstance().getResources().getDisplayMetrics().density;
    }
}
