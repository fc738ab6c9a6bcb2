/*
 * Base activity that keeps itself as context, sets started in onStart, and calls the subclass's
 * onWindowReady 200 ms after a runnable posted to the decor view runs. onDestroy first clears
 * every message pending on handler, which drops an onWindowReady still waiting there, and then
 * calls releaseResources before the superclass destroy. The dialog helpers check the given context
 * and the dialog's showing state before acting, and showDialog also checks started.
 */
package com.veltazo.greatsignal.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.veltazo.greatsignal.R;

public abstract class AbsActivity extends AppCompatActivity {
    protected final String className = getClass().getSimpleName();
    protected boolean started = false;

    public Context context;
    protected Handler handler = new Handler();

    public abstract void releaseResources();
    public abstract void onWindowReady();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = AbsActivity.this;

        // Doing the delay through handler lets onDestroy's removeCallbacksAndMessages drop
        // onWindowReady while it is still waiting.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onWindowReady();
                    }
                }, 200);
            }
        });
    }

    @Override
    protected void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        started = false;
        releaseResources();
        super.onDestroy();
    }

    protected void setClickListeners(View.OnClickListener listener, View ... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Needs a layout holding R.id.toolbar to be set already; it shows the up arrow, picks the
     * material back icon from KitKat on, and tints it white.
     */
    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_back_material);
            } else {
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_back);
            }
            // SRC_IN paints the back arrow's shape in white.
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.color_white), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    public void dismissDialog(Context context, Dialog dialog) {
        // Does nothing unless context is an Activity that is not finishing and the dialog is
        // showing; a null context or dialog is simply skipped.
        if (context != null && dialog != null && dialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.dismiss();
        }
    }

    public void showDialog(Context context, Dialog dialog) {
        // Shows the dialog only after onStart has set started, and only while the context Activity
        // is not finishing; a dialog already showing is skipped.
        if (context != null && dialog != null && !dialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing() && started) {
            dialog.show();
        }
    }

    protected boolean isActivityFinishing() {
        return this.isFinishing();
    }
}
