/*
 * Feeds an AdapterView with a list of apps, one row per app showing its icon and name.
 * setPlatforms copies the given apps into an internal list and asks the view to redraw. getView
 * reuses recycled rows through a holder kept in the row's tag, so the view lookups run once per
 * inflated row.
 */
package com.veltazo.greatsignal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppPlatformAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<AppInfo> platforms;

    public AppPlatformAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.platforms = new ArrayList<>();
    }

    /**
     * Null is ignored and causes no redraw; any other list, even an empty one, replaces the
     * current rows.
     */
    public void setPlatforms(List<AppInfo> platforms) {
        if (platforms != null) {
            this.platforms.clear();
            this.platforms.addAll(platforms);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return platforms == null ? 0 : platforms.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null only when the list is empty, a case getView does not reach because getCount
        // is then 0.
        return platforms != null && platforms.size() > 0 ? platforms.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        PlatformHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_invite_platofrm_item, viewGroup, false);
            holder = new PlatformHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.platform_icon);
            holder.name = (TextView) convertView.findViewById(R.id.platform_name);

            // The tag carries the holder, so a recycled convertView skips the lookups and takes
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (PlatformHolder) convertView.getTag();
        }

        AppInfo platform = (AppInfo) getItem(i);
        holder.icon.setImageDrawable(platform.getIcon());
        holder.name.setText(platform.getAppName());

        return convertView;
    }

    private class PlatformHolder {
        private ImageView icon;
        private TextView name;
    }
}
