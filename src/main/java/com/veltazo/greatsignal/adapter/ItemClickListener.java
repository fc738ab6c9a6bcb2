/*
 * Click callback that receives the tapped view and its row position.
 */
package com.veltazo.greatsignal.adapter;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View view, int position);
}
