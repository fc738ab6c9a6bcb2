/*
 * Shows the auth layout as an AdDialog whose only handled control is the close view, which
 * dismisses the dialog through dismissDialog.
 */
package com.veltazo.greatsignal.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.widget.ads.AdDialog;

public class AuthDialog extends AdDialog {

    public AuthDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.dialog_auth);
        findViewById(R.id.auth_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AuthDialog.this is needed because, inside the anonymous listener, this refers to
                // the listener and not the dialog.
                dismissDialog(context, AuthDialog.this);
            }
        });
    }

}
