/*
 * Drops any click that comes less than 800 ms after the last handled one and passes the rest to
 * onClicked; dropped clicks do not restart that window.
 */
package com.veltazo.greatsignal.animation;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    public long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();

        // 두 번 연속 클릭 방지 기준 시간(ms)
        if (currentTime - lastClickTime < 800L) {
            return;
        }

        onClicked(v);
        lastClickTime = currentTime;
    }

    //터치 이벤트
    public abstract void onClicked(View v);
}
