/*
 * Prepares the game through CacheReader.prepare when the activity is created and, if that returns
 * error text, shows it in a dialog that back and outside taps cannot close, whose OK button
 * finishes the activity. Otherwise a full-window SurfaceView is shown with this activity as its
 * holder callback. Surface changes, resume and pause, and touches are forwarded as static calls to
 * CacheReader and VideoSurface, so the activity holds no state of its own.
 */
package com.solrovik.grimfandangoremastered;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Starts the game: runs the preflight, then hands the game surface and input to the engine. */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String error = CacheReader.prepare(this);
        if (error != null) {
            new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                    .setMessage(error)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .show();
            // Returning here means no SurfaceView exists, so no surface callbacks ever reach
            // CacheReader after a failed preparation.
            return;
        }
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CacheReader.configureSurface(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CacheReader.configureSurface(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CacheReader.configureWindow(this);
        VideoSurface.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CacheReader.pauseQa();
        CacheReader.resetInput();
        VideoSurface.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CacheReader.detachQa(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every pointer in the event is sent with the event's single masked action, so a second
        // finger going down also resends the first finger's position with that action.
        for (int i = 0; i < event.getPointerCount(); i++) {
            CacheReader.onTouch(event.getButtonState(), event.getActionMasked(),
                    event.getPointerId(i), event.getX(i), event.getY(i), event.getPressure(i));
        }
        return true;
    }
}
