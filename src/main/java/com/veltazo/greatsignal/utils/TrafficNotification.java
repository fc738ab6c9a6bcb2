/*
 * Keeps one app-wide notification showing download and upload bytes since the previous refresh,
 * with a switch icon reflecting whether the VPN is up. getInstance builds it once: the constructor
 * records a traffic baseline, builds the notification and its RemoteViews, and registers a
 * receiver for the broadcasts its buttons send. Each update call checks VPN state, swaps the
 * switch icon on transitions, and redraws the speed text through refreshTraffic and
 * showNotification. The receiver opens MainActivity or stops monitoring, then collapses the
 * notification shade.
 */
package com.veltazo.greatsignal.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.MainActivity;
import com.veltazo.greatsignal.app.AppContext;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.service.AppService;
import com.veltazo.greatsignal.utils.server.ServerSelector;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;

public class TrafficNotification{

	/**
	 * Set from AppContext in the constructor and shared with formatSpeedText and the receiver.
	 */
	private static Context context;
	private static final String TAG = TrafficNotification.class.getSimpleName();
	private static TrafficNotification instance;

	private NotificationCompat.Builder builder;
	private RemoteViews remoteViews;
	private NotificationReceiver receiver;

	/**
	 * Byte totals at the previous refresh, the baseline for the next difference.
	 */
	private long lastRxBytes = 0;
	private long lastTxBytes = 0;
	private Notification notification;
	/**
	 * Together with isSwitchOffShown, this makes the icon and ongoing changes happen once per
	 * transition instead of on every update.
	 */
	private boolean isConnected = false;
	private boolean isSwitchOffShown = false;
	private NotificationManagerCompat notificationManager;
	public TrafficNotification() {
		context = AppContext.getInstance();
		notificationManager = NotificationManagerCompat.from(context);
		// The first speed counts from now, not from boot.
		updateTrafficStats();

		buildNotification(context, R.mipmap.icon_notification, R.string.app_name);

		if (receiver == null) {
			receiver = new NotificationReceiver();
		}
		// The filter's action is this class's simple name, which is also the action
		// createPendingIntent sets on every button intent.
		IntentFilter filter = new IntentFilter(TAG);
		context.registerReceiver(receiver, filter);
	}
	
    public static TrafficNotification getInstance() {
        if (instance == null) {
            synchronized (TrafficNotification.class) {
                if (instance == null) {
                	instance = new TrafficNotification();
                }
            }
        }
        return instance;
    }

	private boolean updateTrafficStats(){
		boolean result = false;
		try{
			lastRxBytes = TrafficStats.getTotalRxBytes();
			lastTxBytes = TrafficStats.getTotalTxBytes();
			// Without support both totals stay at UNSUPPORTED, so later differences come out as
			// zero.
			if (lastRxBytes != TrafficStats.UNSUPPORTED && lastTxBytes != TrafficStats.UNSUPPORTED) {
				result = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	private PendingIntent createPendingIntent(Context context, String action, int id, int flag) {
		Intent intent = new Intent();
		intent.setAction(TAG);
		// Intents differing only by extras map to the same PendingIntent, so each button gets its
		// own request code (1001, 1002, 1003) to keep them apart.
		intent.putExtra("green_key_action", action);
		return PendingIntent.getBroadcast(context, id, intent, flag);
	}

	public void update() {
		// 更新前,校验vpn连接是否关闭了
		ConnectionState state = VpnConnectionManager.getInstance().getState();
		boolean isVpnConnected = ServerSelector.isVpnConnected();

		try{
			// All three states still need ServerSelector to report the VPN connected.
			if ((state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING || state == ConnectionState.IDLE) && isVpnConnected){
				// Clearing this lets the next disconnect switch the icon off again.
				isSwitchOffShown = false;
				if (!isConnected) {
					isConnected = true;
					remoteViews.setImageViewResource(R.id.vpn_switch,R.drawable.img_notification_switch_on);
					builder.setOngoing(true);
				}
				refreshTraffic();
			}else{
				// With the speed preference on, the notification stays after disconnect, shows the
				// off icon and becomes dismissible. Swiping it away sends "green_delete", which
				// stops monitoring.
				if (PreferenceStore.isShowNetSpeedNotification(context)) {
					isConnected = false;
					if (!isSwitchOffShown) {
						isSwitchOffShown = true;
						remoteViews.setImageViewResource(R.id.vpn_switch, R.drawable.img_notification_switch_off);
						builder.setOngoing(false);
						builder.setDeleteIntent(createPendingIntent(context, "green_delete", 1003, PendingIntent.FLAG_CANCEL_CURRENT));
					}
					refreshTraffic();
				}
				// This is still true only when the preference is off. For example, if the VPN
				// drops with the preference off, isConnected is still true here and cancel removes
				// the notification.
				if (isConnected) {
					isConnected = false;
					cancel();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void showNotification(long downloadSpeed, long uploadSpeed) {
		// The text goes on a copy, so the kept RemoteViews does not gain an action every update.
		RemoteViews views = remoteViews.clone();
		views.setTextViewText(R.id.net_speed, formatSpeedText(downloadSpeed, uploadSpeed));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setCustomBigContentView(views);
		} else {
			builder.setCustomContentView(views);
		}
		notification = builder.build();
		// The id -1 must match the one in cancel, which removes this same notification.
		notificationManager.notify(-1, notification);
	}

	private void refreshTraffic(){
		try{
			// This counts bytes since the previous refresh, so it is a per-second rate only if
			// update runs once a second.
			long downloadSpeed = TrafficStats.getTotalRxBytes() - lastRxBytes;
			// Example: baseline 5000 and current total 8000 give 3000 bytes. If totals drop below
			// the baseline, as when counters reset, the difference is clamped to zero below.
			long uploadSpeed = TrafficStats.getTotalTxBytes() - lastTxBytes;

			//差值为负时按0处理
			if(downloadSpeed <0){
				downloadSpeed = 0;
			}

			if(uploadSpeed < 0){
				uploadSpeed = 0;
			}

			//更新当前的流量数据
			showNotification(downloadSpeed,uploadSpeed);
			// Resetting the baseline after drawing makes the next call count only bytes since this
			// one.
			updateTrafficStats();

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void buildNotification(Context context, @DrawableRes int resId, @StringRes int appNameId) {
		int apiVersion = Build.VERSION.SDK_INT;
		builder = new NotificationCompat.Builder(context);

		//加载自定义不能提供Android版本兼容
		if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(resId);
		} else {
			// Below Lollipop the launcher icon is used instead of the given resId.
			builder.setSmallIcon(R.mipmap.ic_launcher);
		}

		//设置标题
		builder.setContentTitle(context.getString(appNameId));

		//设置时间不可见
		builder.setShowWhen(false);

		//设置自定义消息
		if (apiVersion >= Build.VERSION_CODES.N) {
			// From API 24 the layout is the expanded view. Earlier versions use it as the
			// collapsed view. Either way, later updates start from this one remoteViews field.
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_traffic_big_contentview);
			builder.setCustomBigContentView(remoteViews);
		}else{
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_traffic_contentview);
			builder.setCustomContentView(remoteViews);
		}

		//内容 点击事件
		PendingIntent contentIntent = createPendingIntent(context,"green_content",1001, PendingIntent.FLAG_CANCEL_CURRENT);
		// Click intents go on the kept remoteViews, so every clone made in showNotification
		// carries them.
		remoteViews.setOnClickPendingIntent(R.id.remotes_view, contentIntent);

		//开关 点击事件
		PendingIntent switchIntent = createPendingIntent(context,"green_switch",1002,PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.vpn_switch,switchIntent);

		//设置锁屏隐藏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// VISIBILITY_SECRET hides the notification on the secure lock screen.
			builder.setVisibility(Notification.VISIBILITY_SECRET);
		}
	}

	private String formatSpeedText(long download, long upload){
		if (context == null) {
			return "";
		}

		// Both numbers go through TrafficUtils.formatTraffic and are joined by two spaces,
		// download first.
		String downSpeed = context.getString(R.string.label_down) + TrafficUtils.formatTraffic(context, download, true);
		String upSpeed = context.getString(R.string.label_up) + TrafficUtils.formatTraffic(context, upload, true);
		return downSpeed + "  " + upSpeed;
	}

	private void openMainActivity() {
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is required because this context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(intent);
	}

	public void cancel(){
		if (notificationManager != null){
			notificationManager.cancel(-1);
		}
	}

	private class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("green_key_action");

			if (TextUtils.equals(action,"green_content")){

				openMainActivity();

			}else if (TextUtils.equals(action,"green_switch")){

				openMainActivity();

			}else if (TextUtils.equals(action,"green_delete")) {

				// stopMonitor is called only if AppService currently has an instance.
				if (AppService.getInstance() != null) {
					AppService.getInstance().stopMonitor();
				}
			}

			// Runs after every action, including unknown ones.
			DeviceInfo.collapseNotificationShade(TrafficNotification.context);
		}
	}

}
