package com.veltazo.greatsignal.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selbelix.library.ad.AdConfigManager;
import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.adapter.FaqAdapter;
import com.veltazo.greatsignal.adapter.FeedBackAdapter;
import com.veltazo.greatsignal.app.task.BackgroundTask;
import com.veltazo.greatsignal.base.BaseActivity;
import com.veltazo.greatsignal.net.check.FeedbackTask;
import com.veltazo.greatsignal.net.request.FeedBackRequest;
import com.veltazo.greatsignal.net.response.FeedBackResponse;
import com.veltazo.greatsignal.utils.DeviceInfo;
import com.veltazo.greatsignal.utils.SignalUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The feedback form.
 */
public class FeedBackActivity extends BaseActivity {

    private EditText emailInput;
    private EditText commentInput;
    // Checked issue texts by row position.
    private SparseArray<String> checkedIssues = new SparseArray<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupToolbar();

        RecyclerView faqList = findViewById(R.id.faq_list);
        faqList.setLayoutManager(new LinearLayoutManager(this));
        faqList.setAdapter(new FaqAdapter(this, null, AdConfigManager.getInstance().getFaq()));

        FeedBackAdapter fbAdapter = new FeedBackAdapter(this, null, AdConfigManager.getInstance().getFeedback());
        fbAdapter.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onIssueChecked(boolean checked, int position, String issueText) {
                if (checked) {
                    checkedIssues.put(position, issueText);
                } else {
                    checkedIssues.remove(position);
                }
            }
        });
        RecyclerView fbList = findViewById(R.id.fb_list);
        fbList.setLayoutManager(new LinearLayoutManager(this));
        fbList.setAdapter(fbAdapter);

        emailInput = findViewById(R.id.fb_email);
        commentInput = findViewById(R.id.fb_comment);
        findViewById(R.id.fb_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A form with no checked issue and no comment, or with a bad e-mail, is refused with a toast.
     */
    private void submitFeedback() {
        String email = emailInput.getText().toString().trim();
        String comment = commentInput.getText().toString();
        if (checkedIssues.size() == 0 && TextUtils.isEmpty(comment)) {
            Toast.makeText(context, R.string.tip_fb_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SignalUtils.isValidEmail(email)) {
            Toast.makeText(context, R.string.tip_fb_email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        FeedBackRequest request = new FeedBackRequest();
        request.setDev_id(SignalUtils.getDeviceId(context));
        request.setDev_model(DeviceInfo.getModel());
        request.setDev_manufacturer(DeviceInfo.getManufacturer());
        request.setDev_lang(DeviceInfo.getLanguage());
        request.setDev_os(DeviceInfo.getOsVersion());
        request.setDev_country(DeviceInfo.getCountry());

        request.setApp_package(getPackageName());
        request.setApp_ver_name(DeviceInfo.getVersionName(context));
        request.setApp_ver_code(DeviceInfo.getVersionCode(context));
        request.setUser_network(getNetworkHelper().getNetworkType());

        request.setUser_email(email);
        request.setComment(comment);
        List<String> issues = new ArrayList<>();
        for (int i = 0; i < checkedIssues.size(); i++) {
            issues.add(checkedIssues.valueAt(i));
        }
        request.setIssues(issues);

        try {
            BackgroundTask task = new FeedbackTask(context, new JSONObject(request.toString()));
            task.setListener(new BackgroundTask.TaskListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object result) {
                    if (result instanceof FeedBackResponse) {
                        Toast.makeText(context, R.string.tip_fb_succ, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        onError();
                    }
                }

                @Override
                public void onError() {
                    Toast.makeText(context, R.string.tip_fb_fail, Toast.LENGTH_SHORT).show();
                }
            });
            task.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A checked or unchecked issue of the list.
    public interface OnCheckedChangeListener {
        void onIssueChecked(boolean checked, int position, String issueText);
    }
}
