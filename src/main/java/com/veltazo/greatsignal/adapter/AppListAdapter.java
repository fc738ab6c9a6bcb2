/*
 * Shows installed apps in a RecyclerView, each row with an icon, a name and an on/off switch
 * image. The newHolder, bindItem and itemCount overrides hand the base adapter's work to the
 * app-specific create and bind methods here. updateApps replaces the app list as a whole. Each
 * bind reads the package's stored switch through the DAO. A tap on the switch writes the flipped
 * status, logs a statistic, toggles the package in the activity's static selectedApps map and
 * redraws every row, so the new status is read back.
 */
package com.veltazo.greatsignal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.AppListActivity;
import com.veltazo.greatsignal.adapter.base.BaseRecyclerAdapter;
import com.veltazo.greatsignal.adapter.base.BaseRecyclerHolder;
import com.veltazo.greatsignal.app.AppStatReporter;
import com.veltazo.greatsignal.app.model.AppInfo;
import com.veltazo.greatsignal.db.dao.AppSwitchDao;
import com.veltazo.greatsignal.db.model.AppSwitch;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseRecyclerAdapter {

    /**
     * The adapter owns this copy; updateApps replaces its contents instead of keeping the caller's
     * list.
     */
    private List<AppInfo> apps;
    private AppSwitchDao appSwitchDao;

    public AppListAdapter(@NonNull Context context, @Nullable ItemClickListener listener) {
        super(context, listener);

        apps = new ArrayList<>();
        appSwitchDao = new AppSwitchDao(context.getApplicationContext(), null);
    }

    /**
     * A null list leaves the current rows in place but still triggers a full redraw.
     */
    public void updateApps(List<AppInfo> newApps) {
        if (newApps != null) {
            apps.clear();
            apps.addAll(newApps);
        }

        notifyDataSetChanged();
    }

    @Override
    public AppHolder newHolder(ViewGroup parent, int viewType) {
        return createAppHolder(parent, viewType);
    }

    @Override
    public void bindItem(BaseRecyclerHolder holder, int position) {
        bindAppHolder((AppHolder) holder, position);
    }

    @Override
    public int itemCount() {
        return apps.size();
    }

    /*_____________ app _______________*/


    public AppHolder createAppHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.view_app_list_item, parent, false);
        return new AppHolder(v);
    }

    public void bindAppHolder(AppHolder holder, final int position) {
        final AppInfo info = (AppInfo) getItem(position);
        holder.icon.setImageDrawable(info.getIcon());
        holder.name.setText(info.getAppName());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener is optional, and the position passed is the one captured when this
                // row was bound.
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            }
        });

        // No stored switch means the app is switched on
        final AppSwitch appSwitch = appSwitchDao.queryByPackage(info.getPackageName());
        // Status 0 draws the on image and any other value draws the off image.
        if (appSwitch != null) {
            holder.switchView.setImageResource(appSwitch.getStatus() == 0 ? R.drawable.img_notification_switch_on : R.drawable.img_notification_switch_off);
        } else {
            holder.switchView.setImageResource(R.drawable.img_notification_switch_on);
        }

        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the status captured at bind time, treating a missing row as 0 (on), and
                // writes its opposite: a stored 0 writes 1 and a stored 1 writes 0. The statistic
                // receives the old status, not the new one.
                int status = appSwitch != null ? appSwitch.getStatus() : 0;
                appSwitchDao.updateStatus(info.getPackageName(), status == 0 ? 1 : 0);
                AppStatReporter.logVpnSettingPlatform(context, info.getPackageName(), status);
                // The map is toggled by package key, separately from the status value, so two taps
                // add the package and then remove it.
                if (AppListActivity.selectedApps.containsKey(info.getPackageName())) {
                    AppListActivity.selectedApps.remove(info.getPackageName());
                } else {
                    AppListActivity.selectedApps.put(info.getPackageName(), info.getPackageName());
                }
                // The full redraw makes bindAppHolder query the DAO again, so the switch image and
                // the captured appSwitch pick up the status just written.
                notifyDataSetChanged();
            }
        });

    }


    /**
     * Throws IndexOutOfBoundsException for a position outside apps.
     */
    public Object getItem(int index) {
        return apps.get(index);
    }


    public class AppHolder extends BaseRecyclerHolder {

        private RelativeLayout layout;
        private ImageView icon;
        private TextView name;
        private ImageView switchView;

        public AppHolder(View view) {
            super(view);
            this.layout = (RelativeLayout) view.findViewById(R.id.app_view_layout);
            this.icon = (ImageView) view.findViewById(R.id.app_icon);
            this.name = (TextView) view.findViewById(R.id.app_name);
            this.switchView = (ImageView) view.findViewById(R.id.app_switch);
        }
    }
}
