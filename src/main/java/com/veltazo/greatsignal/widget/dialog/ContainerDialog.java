/*
 * Hosts a caller-supplied view inside the frame of the disconnect layout, and each showContent
 * call replaces whatever the frame showed before.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.widget.ads.AdDialog;

public class ContainerDialog extends AdDialog {

    private FrameLayout container;

    public ContainerDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_disconn);
        container = (FrameLayout) findViewById(R.id.dis_container);
    }

    /**
     * Needs initViews to have run so that container is set, and a view that already has a parent
     * makes addView throw.
     */
    public void showContent(View showView) {
        container.removeAllViews();
        container.addView(showView);
    }

}
