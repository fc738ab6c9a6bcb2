package com.veltazo.greatsignal.activity;

import com.veltazo.greatsignal.base.BaseActivity;

/**
 * The feedback form.
 */
public class FeedBackActivity extends BaseActivity {

    // A checked or unchecked issue of the list.
    public interface OnCheckedChangeListener {
        void onIssueChecked(boolean checked, int position, String issueText);
    }
}
