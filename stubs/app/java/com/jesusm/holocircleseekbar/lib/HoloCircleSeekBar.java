/*
 * Stand-in for the circular seek-bar widget com.jesusm.holocircleseekbar.lib.HoloCircleSeekBar,
 * which no package registry serves. A small working View with only what the app uses: a value
 * from 0 to MAX_VALUE set by dragging around the centre (0 at the top, clockwise), and a listener.
 */
package com.jesusm.holocircleseekbar.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HoloCircleSeekBar extends View {
    public static final int MAX_VALUE = 62;

    public interface OnCircleSeekBarChangeListener {
        void onProgressChanged(HoloCircleSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(HoloCircleSeekBar seekBar);

        void onStopTrackingTouch(HoloCircleSeekBar seekBar);
    }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCircleSeekBarChangeListener listener;
    private int value;

    public HoloCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(8);
        ring.setColor(Color.GRAY);
        thumb.setColor(Color.rgb(0, 120, 215));
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setOnSeekBarChangeListener(OnCircleSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touch point sets the value too
            case MotionEvent.ACTION_MOVE:
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                if (angle < 0) angle += 360;
                value = (int) Math.round(angle * MAX_VALUE / 360);
                invalidate();
                if (listener != null) listener.onProgressChanged(this, value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - 12;
        canvas.drawCircle(cx, cy, r, ring);
        double a = Math.toRadians(value * 360.0 / MAX_VALUE);
        canvas.drawCircle(cx + (float) (r * Math.sin(a)), cy - (float) (r * Math.cos(a)), 12, thumb);
    }
}
