/*
 * Runs a started service that puts a floating icon over other apps; a tap opens a screen and stops
 * the service. screen() and icon() are hooks that subclasses override to pick another screen and
 * image. onCreate adds the view to the window manager and keeps it in widget so onDestroy can
 * remove that same view.
 */
package com.calvedex.hearing.applicationlivepro.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.activities.MainUsage;

/**
 * The floating widget over other apps: tapping it opens the screen that it stands for and removes
 * the widget.
 */
public class MicWidgetService extends Service {
    private WindowManager windowManager;
    private View widget;

    /** The screen that a tap on the widget opens. */
    protected Class<?> screen() {
        return MainUsage.class;
    }

    protected int icon() {
        return R.drawable.agon;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageView image = new ImageView(this);
        image.setImageResource(icon());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
                // stopSelf then leads to onDestroy, which removes the widget.
                startActivity(new Intent(MicWidgetService.this, screen())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                stopSelf();
            }
        });
        // From Android O windows over other apps must use TYPE_APPLICATION_OVERLAY; older versions
        // use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath; adding this window needs
        // the overlay permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(image, params);
        widget = image;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        windowManager.removeView(widget);
    }
}
