/*
 * Shows a full-window transparent dialog with a spinning icon and tracks a busy flag that show()
 * sets and hide() clears. show() raises the flag, displays the dialog and starts a background
 * thread that polls the flag every 100 ms and dismisses the dialog once it drops. hide() therefore
 * never dismisses directly. A show() while already busy does nothing.
 */
package com.talrobex.gpreader;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class TransparentBusyDialog extends Dialog {
    private ImageView iv;
    /**
     * volatile because the polling thread reads this flag while the UI thread writes it.
     */
    private volatile boolean flagBusy = false;

    public TransparentBusyDialog(Context context) {
        super(context, R.style.Theme_AppCompat);
        this.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_transparent_busy, null);
        iv = (ImageView) v.findViewById(R.id.busy_icon);
        setContentView(v);
    }

    @Override
    public void show() {
        if (flagBusy) return;

        flagBusy = true;
        showMe();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (flagBusy) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                TransparentBusyDialog.this.dismiss();
            }
        }).start();
    }

    private void showMe() {
        super.show();

        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        // The icon spins endlessly, one full turn every 3000 ms, until the dialog goes away.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(3000);
        iv.setAnimation(rotate);
        iv.startAnimation(rotate);
    }

    @Override
    public void hide() {
        // Only clears the flag; the dismissal happens up to about 100 ms later on the polling
        // thread.
        flagBusy = false;
    }

    public boolean isBusy() {
        return flagBusy;
    }
}
