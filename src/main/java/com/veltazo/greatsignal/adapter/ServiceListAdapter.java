/*
 * Feeds a ListView of servers taken from a ServiceListResponse. updateServices copies the servers
 * in the order ServerSelector.sortServersByCountry returns and redraws. getView then binds one row
 * per server: a section header, a flag, a localized country name, a signal icon bucketed by best
 * ping, and a highlight for the server VpnConnectionManager currently holds. Vip rows show a
 * premium button instead of the signal icon unless the cached SignalUtils.isDeviceFlagged result
 * is true, and taps on that button go to a RewardClickListener with the row position.
 */
package com.veltazo.greatsignal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.model.Server;
import com.veltazo.greatsignal.app.model.VpnServer;
import com.veltazo.greatsignal.net.response.ServiceListResponse;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.ViewUtils;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 服务器列表
 **/
public class ServiceListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Last response given to updateServices, kept so getBestServer can pick from it; it may be
     * null.
     */
    private ServiceListResponse serviceResponse;
    /**
     * Rows shown by the adapter; the list is refilled in place, so its reference never changes.
     */
    private List<Server> servers;
    /**
     * Cached SignalUtils.isDeviceFlagged result; when true, vip rows show the signal icon instead
     * of the premium button.
     */
    private boolean premiumEnabled = false;

    /**
     * Optional; while null, premium button taps do nothing.
     */
    private RewardClickListener rewardClickListener;

    public ServiceListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        servers = new ArrayList<>();
    }

    public void setRewardClickListener(RewardClickListener listener) {
        this.rewardClickListener = listener;
    }

    /**
     * Stores the response and re-reads the flag, but replaces the rows only when the response and
     * its server list are both non-null. Otherwise the old rows stay while getBestServer already
     * sees the new response. The list is redrawn in both cases.
     */
    public void updateServices(ServiceListResponse response) {
        this.serviceResponse = response;
        premiumEnabled = SignalUtils.isDeviceFlagged(context);
        if(this.serviceResponse != null && this.serviceResponse.getServer() != null) {
            servers.clear();
            servers.addAll(ServerSelector.sortServersByCountry(this.serviceResponse));
        }
        notifyDataSetChanged();
    }

    /**
     * Re-reads the flag without touching the rows, then redraws so vip rows switch between premium
     * button and signal icon.
     */
    public void refreshPremium() {
        premiumEnabled = SignalUtils.isDeviceFlagged(context);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its child views cached in a ServerViewHolder; a recycled row
        // reuses the holder from its tag. Because a recycled row still carries its last server's
        // state, the code below sets every background and visibility explicitly.
        ServerViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_services_item, parent, false);
            holder = new ServerViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.item_layout);
            holder.titleContainer = convertView.findViewById(R.id.server_title_container);
            holder.titleText = convertView.findViewById(R.id.server_title);
            holder.countryFlag =  convertView.findViewById(R.id.img_country);
            holder.countryName = convertView.findViewById(R.id.tv_country);
            holder.signalIcon =  convertView.findViewById(R.id.img_signal);
            holder.premiumIcon = convertView.findViewById(R.id.btn_preium);

            convertView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
        }

        Server server = (Server) getItem(position);
        bindHeader(holder, position, server);

        String countryCode = server.getCountry();
        // Looks up a drawable named flag_ plus the lower-cased code, so country US needs flag_us;
        // Locale.US keeps the lower-casing independent of the device language.
        holder.countryFlag.setImageResource(context.getResources().getIdentifier("flag_" +
                countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName()));

        // A country-only Locale gives the name in the device language; if that throws, the raw
        // code is shown instead.
        try {
            Locale locale = new Locale("", countryCode);
            holder.countryName.setText(locale.getDisplayCountry());
        } catch (Throwable e) {
            holder.countryName.setText(countryCode);
        }

        float bestPing = ServerSelector.getBestPing(server);
        setSignalIcon(holder.signalIcon, bestPing);

        // A new listener is set on every bind so it captures this row's position rather than the
        // one the recycled view had before.
        holder.premiumIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardClickListener != null) {
                    rewardClickListener.onRewardClick(position);
                }
            }
        });

        // Highlights the row only when the manager holds a current server, its protocol is not
        // 102, and that server matches this row by both country and is_vip, so a free and a vip
        // server of one country are told apart.
        if(VpnConnectionManager.getInstance().getCurrentServer() != null &&
                VpnConnectionManager.getInstance().getProtocol() != 102) {
            VpnServer s = VpnConnectionManager.getInstance().getCurrentServer();
            if(s != null) {
                if (TextUtils.equals(s.server.getCountry(), server.getCountry()) &&
                        s.server.is_vip() == server.is_vip()) {
                    holder.itemLayout.setBackgroundResource(R.color.color_divider_light_gray);
                }else{
                    holder.itemLayout.setBackgroundResource(R.color.color_white);
                }
            }else{
                holder.itemLayout.setBackgroundResource(R.color.color_white);
            }
        }else{
            holder.itemLayout.setBackgroundResource(R.color.color_white);
        }

        if (server.is_vip()) {
            if (premiumEnabled) {
                ViewUtils.goneView(holder.premiumIcon);
                ViewUtils.showView(holder.signalIcon);
            } else {
                ViewUtils.showView(holder.premiumIcon);
                ViewUtils.goneView(holder.signalIcon);
            }
        } else {
            ViewUtils.goneView(holder.premiumIcon);
            ViewUtils.showView(holder.signalIcon);
        }

        return convertView;
    }

    /**
     * Maps a ping to five icons: (0,100] gives img_signal05, (100,150] img_signal04, (150,250]
     * img_signal03, (250,500] img_signal02, and anything else, including zero, negatives and
     * values above 500, img_signal01. For example, 120 gives img_signal04.
     */
    private void setSignalIcon(ImageView view, float bestPing) {
        if (bestPing > 0 && bestPing <= 100.0F) {
            view.setImageResource(R.drawable.img_signal05);
        } else if (bestPing > 100.0F && bestPing <= 150.0F) {
            view.setImageResource(R.drawable.img_signal04);
        } else if (bestPing > 150.0F && bestPing <= 250.0F) {
            view.setImageResource(R.drawable.img_signal03);
        } else if (bestPing > 250.0F && bestPing <= 500.0F) {
            view.setImageResource(R.drawable.img_signal02);
        } else if (bestPing > 500.0F && bestPing < 1000.0F) {
            view.setImageResource(R.drawable.img_signal01);
        } else {
            view.setImageResource(R.drawable.img_signal01);
        }
    }

    /**
     * Shows a header on the first row and wherever is_vip differs from the row above, and hides it
     * elsewhere, so each run of free or vip servers gets one header. Because it reads the
     * neighbour through getItem, the result depends on the order of servers.
     */
    private void bindHeader(ServerViewHolder holder, int position, Server item) {
        if (getCount() <= 0 || position < 0 || item == null) {
            return;
        }
        if (position > 0) {
            //如果上一条servers子项是跟现在位置的子项是同样类型，说明这一项不是第一条
            Server previousServer = (Server) getItem(position - 1);
            if (previousServer.is_vip() == item.is_vip()) {
                ViewUtils.goneView(holder.titleContainer);
            } else {
                if (item.is_vip()) {
                    holder.titleContainer.setBackgroundColor(context.getResources().getColor(
                            R.color.color_service_headline_bg));
                    holder.titleText.setText(context.getString(R.string.label_servers_more));
                } else {
                    holder.titleContainer.setBackgroundColor(context.getResources().getColor(R.color.color_server_location_bg));
                    holder.titleText.setText(context.getString(R.string.label_servers_free));
                }
                ViewUtils.showView(holder.titleContainer);
            }
        } else {
            //第一条
            ViewUtils.showView(holder.titleContainer);
            if (!item.is_vip()) {
                holder.titleContainer.setBackgroundColor(context.getResources().getColor(
                        R.color.color_service_headline_bg));
                holder.titleText.setText(context.getString(R.string.label_servers_free));
            } else {
                holder.titleContainer.setBackgroundColor(context.getResources().getColor(R.color.color_service_text_green));
                holder.titleText.setText(context.getString(R.string.label_servers_more));
            }
        }
    }


    /**
     * Passes the last response and a freshly read flag, not the cached premiumEnabled.
     */
    public VpnServer getBestServer() {
        return ServerSelector.pickBestServer(serviceResponse, SignalUtils.isDeviceFlagged(context));
    }

    /**
     * Child views of one row, kept in the row's tag so findViewById runs only when the row is
     * inflated.
     */
    private class ServerViewHolder {
        private RelativeLayout itemLayout;
        private LinearLayout titleContainer;
        private TextView titleText;
        private ImageView countryFlag;
        private TextView countryName;
        private ImageView signalIcon;
        private ImageView premiumIcon;
    }

    public interface RewardClickListener {
        void onRewardClick(int position);
    }

    /**
     * Orders by best ping, ascending, with negative pings last; equal pings put "us" first. A ping
     * of exactly 0 is a known ping and comes before negative ones. A null country throws.
     */
    public static class ServerComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments are cast, so anything other than a Server throws ClassCastException.
            return compareServers((Server) o1, (Server) o2);
        }

        /**
         * Example: pings 80 and 80 with countries us and de give -1; pings -1 and 300 give 1,
         * because the known ping 300 sorts first.
         */
        public int compareServers(Server s1, Server s2) {
            int result = 0;
            float r1 = ServerSelector.getBestPing(s1);
            float r2 = ServerSelector.getBestPing(s2);
            if (r1 < 0 && r2 < 0) {
                result = 0;
            } else if (r1 >= 0 && r2 < 0) {
                result = -1;
            } else if (r1 < 0 && r2 >= 0) {
                result = 1;
            } else if (r1 > r2) {
                result = 1;
            } else if (r1 < r2) {
                result = -1;
            } else if (s1.getCountry().equalsIgnoreCase("us")) {
                result = s2.getCountry().equalsIgnoreCase("us") ? 0 : -1;
            } else if (s2.getCountry().equalsIgnoreCase("us")) {
                result = 1;
            }
            return result;
        }
    }
}
