/*
 * Common ViewHolder type that BaseRecyclerAdapter's T must extend; it adds nothing to
 * RecyclerView.ViewHolder.
 */
package com.veltazo.greatsignal.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseRecyclerHolder extends RecyclerView.ViewHolder {

    public BaseRecyclerHolder(View itemView) {
        super(itemView);
    }
}
