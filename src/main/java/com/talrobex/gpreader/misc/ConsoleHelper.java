/*
 * Shows text in a TextView inside a ScrollView and lets a pinch gesture resize its font. print
 * either appends or replaces text by option, and remembers whether the last message was a
 * measurement so that a run of measurements builds up while the first one replaces earlier output.
 * Each print then queues a scroll to the bottom. Scaling only works while the owner forwards touch
 * events through onTouchEvent.
 */
package com.talrobex.gpreader.misc;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Helper class used to show output on the console
 */
public class ConsoleHelper {

    public enum FormatOption
    {
        APPEND, CLEAR, MEASUREMENT
    }

    private float mScale = 1f;
    /**
     * Text size in pixels taken once at construction; each zoom step divides it by mScale rather
     * than compounding the current size.
     */
    private float fontSize;

    private boolean isPrevMsgMeasurement = false;

    protected TextView mConsole;
    private ScrollView mConsoleScrollView;

    GestureDetector gestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public ConsoleHelper(Context context, View console, View consoleScrollView)
    {
        mConsole = (TextView) console;
        mConsoleScrollView = (ScrollView) consoleScrollView;
        fontSize = mConsole.getTextSize();
        gestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.d("onScale", "" + detector.getScaleFactor());
                // Spreading fingers gives a factor above 1, so mScale drops and text grows: a
                // factor of 1.1 lowers mScale by 0.1, and with fontSize 40px and mScale 0.8 the
                // text becomes 50px.
                float delta =(1 - detector.getScaleFactor());
                mScale += delta;

                // Clamping keeps text between 2.5 times and about a tenth of its starting size.
                if(mScale < 0.4f)
                    mScale = 0.4f;

                if(mScale > 9.5f)
                    mScale = 9.5f;

                mConsole.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize / mScale);
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event){
        // The scale detector sees every event, but only the gesture detector's result is returned.
        mScaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep receiving the rest of the gesture,
            // which double-tap detection needs.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Handles the double tap
            return true;
        }
    }

    public void print(String text, FormatOption option)
    {
        if(option == FormatOption.APPEND)
        {
            mConsole.append(text);
            isPrevMsgMeasurement = false;
        }
        else if(option == FormatOption.CLEAR)
        {
            mConsole.setText(text);
            isPrevMsgMeasurement = false;
        }
        else
        {
            if(!isPrevMsgMeasurement)
                mConsole.setText(text);
            else
                mConsole.append(text);

            isPrevMsgMeasurement = true;
        }
        scrollToBottom();
    }

    public void clear()
    {
        // The measurement flag is left as is, so a measurement after clear still appends if the
        // previous message was one.
        mConsole.setText("");
    }

    private void scrollToBottom()
    {
        // this allows to wait to complete
        mConsoleScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Run via post so that getBottom reflects the layout after the new text is
                // applied.
                mConsoleScrollView.smoothScrollTo(0, mConsole.getBottom());
            }
        });
    }


}
