/*
 * Shows an invite message history in a list with three row kinds: invites the user sent, rewards
 * the user received and a fallback system message. getItemViewType maps each Invite's type to 1, 2
 * or 3, and getView inflates the matching layout, caches its views in a holder and passes the row
 * to one bind method per kind. Sent rows name the platform and show the matching installed app's
 * icon, found by package name in AppManager's app list. Received rows parse the content JSON into
 * a reward result to show the phone and the valid days. Sent and received rows show a formatted
 * time, but the system layout has no time view.
 */
package com.veltazo.greatsignal.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.AppManager;
import com.veltazo.greatsignal.app.model.AppInfo;
import com.veltazo.greatsignal.db.model.Invite;
import com.veltazo.greatsignal.net.response.QueryRecvRewardResponse;
import com.veltazo.greatsignal.utils.DateUtil;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The adapter owns this list, and setInvites copies into it.
     */
    private List<Invite> invites;

    public InviteAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.invites = new ArrayList<>();
    }

    /**
     * A null or empty list is ignored: the old rows stay and no redraw happens.
     */
    public void setInvites(List<Invite> invites) {
        if (invites != null && invites.size() > 0) {
            this.invites.clear();
            this.invites.addAll(invites);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return invites.size();
    }

    @Override
    public Object getItem(int i) {
        return invites.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    // 1 = sent invite, 2 = received reward, 3 = system message
    @Override
    public int getItemViewType(int position) {
        Invite invite = (Invite) getItem(position);
        // TYPE_SEND gives 1, TYPE_RECV gives 2, and any other type value falls through to 3.
        return invite.type == Invite.TYPE_SEND ? 1 : (invite.type == Invite.TYPE_RECV ? 2 : 3);
    }


    @Override
    public int getViewTypeCount() {
        // The AdapterView needs view types in the range 0 to count minus one. Because the types
        // here run from 1 to 3, the count must be at least 4, and type 0 is never used.
        return 4;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        int type = getItemViewType(i);

        InviteHolder holder = null;
        // A convertView is handed back only for a row of the same view type, so the holder in its
        // tag matches the layout chosen here.
        if (convertView == null) {
            holder = new InviteHolder();

            if (type == 1) {
                convertView = inflater.inflate(R.layout.view_invite_msg_send, viewGroup, false);
                holder.root = (FrameLayout) convertView.findViewById(R.id.invite_item_root);
                holder.icon = (ImageView) convertView.findViewById(R.id.invit_item_icon);
                holder.text = (TextView) convertView.findViewById(R.id.invit_item_text);
                holder.publishTime = (TextView) convertView.findViewById(R.id.invit_item_publishtime);
            } else if (type == 2) {
                convertView = inflater.inflate(R.layout.view_invite_msg_recv, viewGroup, false);
                holder.root = (FrameLayout) convertView.findViewById(R.id.invite_item_root);
                holder.icon = (ImageView) convertView.findViewById(R.id.invit_item_icon);
                holder.text = (TextView) convertView.findViewById(R.id.invit_item_text);
                holder.publishTime = (TextView) convertView.findViewById(R.id.invit_item_publishtime);
            } else {
                // The system layout is not searched for a publish time view, so holder.publishTime
                // stays null for this kind.
                convertView = inflater.inflate(R.layout.view_invite_msg_system, viewGroup, false);
                holder.root = (FrameLayout) convertView.findViewById(R.id.invite_item_root);
                holder.icon = (ImageView) convertView.findViewById(R.id.invit_item_icon);
                holder.text = (TextView) convertView.findViewById(R.id.invit_item_text);
            }

            convertView.setTag(holder);
        } else {
            holder = (InviteHolder) convertView.getTag();
        }


        Invite invite = (Invite) getItem(i);
        if (type == 1) {
            bindSendItem(i, invite, holder);
        } else if (type == 2) {
            bindRecvItem(i, invite, holder);
        } else {
            bindSystemItem(i, invite, holder);
        }

        return convertView;
    }

    private void bindSendItem(int i, Invite invite, InviteHolder holder) {
        JSONObject content = invite.content;
        // Without invite_platform, the icon stays as the layout or the recycled row left it.
        // setPlatformIcon also leaves it unchanged when no installed app matches.
        if(content.has("invite_platform"))
        {
            String platformPackage = content.optString("invite_platform");
            setPlatformIcon(holder.icon, platformPackage);
        }

        String platform = content.optString("invite_platform_name");
        // An empty or missing platform name falls back to the app's own name.
        platform = TextUtils.isEmpty(platform) ? context.getString(R.string.app_name) : platform;

        // Locale.US keeps number formatting the same whatever the device locale is. The template
        // takes the platform name and the default ping count.
        String text = String.format(Locale.US, context.getString(R.string.text_invit_send),
                platform,
                SignalUtils.getDefaultPingCount());
        ViewUtils.setTextIfNotNull(holder.text, text);

        setPublishTime(holder.publishTime, invite.pubsh_time);
    }

    private void bindRecvItem(int i, Invite invite, InviteHolder holder) {
        JSONObject object = invite.content;

        // If parsing yields null, the phone slot is filled with an empty string and the valid days
        // are still shown.
        QueryRecvRewardResponse.ResultBean rs = JsonUtil.fromJson(object.toString(), QueryRecvRewardResponse.ResultBean.class);
        String text = rs != null ? String.format(Locale.US, context.getString(R.string.text_invit_recv),
                rs.getPhone(),
                invite.content_recv_valid_day)
                : String.format(Locale.US, context.getString(R.string.text_invit_recv),"",
                    invite.content_recv_valid_day);
        holder.text.setText(text);
        holder.icon.setImageResource(R.mipmap.icon_bounds);

        // Prefer the time stored in the content over the publish time
        long time = invite.pubsh_time;
        // If getLong throws, for example for a value that is not a number, time keeps pubsh_time.
        if (object.has("time")) {
            try {
                time = object.getLong("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setPublishTime(holder.publishTime, time);
    }

    private void bindSystemItem(int i, Invite invite, InviteHolder holder) {
        // Both views are null-checked before use.
        if (holder.icon != null) {
            holder.icon.setImageResource(R.drawable.img_robot);
        }

        if (holder.text != null) {
            holder.text.setText(R.string.text_invit_sys);
        }
    }

    private void setPlatformIcon(ImageView icon, String packageName) {
        Drawable d = findAppIcon(packageName);
        if (icon != null && d != null) {
            icon.setImageDrawable(d);
        }
    }

    /**
     * Does nothing for system rows, whose holder has no publish time view.
     */
    private void setPublishTime(TextView publishTime, long time) {
        if (publishTime != null) {
            publishTime.setText(formatTime(time));
        }
    }

    private String formatTime(long time) {
        return DateUtil.formatDate(time, null);
    }

    private Drawable findAppIcon(String packageName) {
        // Scans the app list in order and returns the first icon whose package name matches.
        // TextUtils.equals compares null names without throwing. Null is returned when the list is
        // null or empty or when no app matches.
        List<AppInfo> apps = AppManager.peekInstance().getApps();
        if (apps != null && apps.size() > 0) {
            for (AppInfo app : apps) {
                if (TextUtils.equals(packageName, app.getPackageName())) {
                    return app.getIcon();
                }
            }
        }

        return null;
    }

    private class InviteHolder {
        private FrameLayout root;
        private ImageView icon;
        private TextView text;
        private TextView publishTime;
    }
}
