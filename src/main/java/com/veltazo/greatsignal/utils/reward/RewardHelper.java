/*
 * Keeps two lists of dated rewards, one under reward_config and one under ad_remove, each as an
 * encoded JSON file in the app's files directory. Every read decodes the file and parses it into
 * RewardedInfo; every write goes through saveReward, which builds the new list from the new reward
 * plus the stored rewards that have not ended, sorts it by view date then end date, and overwrites
 * the file. Queries drop ended rewards before counting views, summing days or taking end times,
 * and isValid removes a file whose rewards have all expired. formatDuration turns the remaining
 * milliseconds into a day, hour or minute text.
 */
package com.veltazo.greatsignal.utils.reward;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.app.model.RewardedInfo;
import com.veltazo.greatsignal.app.model.RewardedInfo.RewardsBean;
import com.veltazo.greatsignal.utils.DateUtil;
import com.veltazo.greatsignal.utils.JsonUtil;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RewardHelper {
    private static final String TAG = RewardHelper.class.getSimpleName();

    /**
     * Returns null when decoding the file yields empty text, so callers treat that like no
     * rewards.
     */
    private static RewardedInfo readRewardInfo(Context context, String fileName) {
        String data = SignalUtils.decodeEncodedString(getFilePath(context, fileName));
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return (RewardedInfo) JsonUtil.fromJson(data, RewardedInfo.class);
    }

    private static RewardedInfo readRewardConfig(Context context) {
        return readRewardInfo(context, "reward_config");
    }

    private static RewardedInfo readAdRemoveInfo(Context context) {
        return readRewardInfo(context, "ad_remove");
    }

    private static String getFilePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    public static boolean isRewardActive(Context context) {
        return isValid(context, "reward_config");
    }

    public static boolean isAdRemoveActive(Context context) {
        return isValid(context, "ad_remove");
    }

    /**
     * Only the exact string reward_config reads the reward file; anything else reads the ad_remove
     * file. A null or empty list returns false without deleting anything.
     */
    public static boolean isValid(Context context, String config) {
        RewardedInfo info;
        if (TextUtils.equals(config, "reward_config")) {
            info = readRewardConfig(context);
        } else {
            info = readAdRemoveInfo(context);
        }
        if (info == null || info.getRewards() == null || info.getRewards().size() <= 0) {
            return false;
        }
        boolean isValid = false;
        Iterator<RewardsBean> iterator = info.getRewards().iterator();
        while (true) {
            if (iterator.hasNext()) {
                // 5 is Calendar.DATE
                if (!DateUtil.isOverdueAfter(iterator.next().getEnd_date(), 5, 0)) {
                    isValid = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (isValid) {
            return isValid;
        }
        // No reward is still valid, so the stored file is removed
        String filePath = getFilePath(context, config);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // Returns false after the delete attempt; a failing delete or a denied access also
            // only yields false.
            return isValid;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return isValid;
        } catch (SecurityException e2) {
            e2.printStackTrace();
            return isValid;
        }
    }

    /**
     * Takes the end date of the last unexpired ad-remove reward; because saveReward stores the
     * list sorted by view date then end date, that is the latest view day's latest end. Returns 0
     * when none is left.
     */
    public static long getRewardEndTime(Context context) {
        List<RewardsBean> rewards = getAdRemoveList(context);
        if (rewards == null || rewards.size() <= 0) {
            return 0;
        }
        return rewards.get(rewards.size() - 1).getEnd_date();
    }

    public static String getRemainingTime(Context context) {
        return getRemainingTime(context, "reward_config");
    }

    /**
     * Adds the valid_day of every unexpired reward to the first one's start date as calendar days
     * and subtracts now. Example: two rewards of 2 days, the first starting at S, give S plus 4
     * days minus the current time. Null when no reward is left.
     */
    private static String getRemainingTime(Context context, String config) {
        List<RewardsBean> rewards;
        if (TextUtils.equals(config, "reward_config")) {
            rewards = getRewardList(context);
        } else {
            rewards = getAdRemoveList(context);
        }
        if (rewards.size() <= 0) {
            return null;
        }
        int addDays = 0;
        for (RewardsBean rewardsBean : rewards) {
            addDays += rewardsBean.getValid_day();
        }
        return formatDuration(context, DateUtil.addCalendarField(rewards.get(0).getStart_date(), 5, addDays) - System.currentTimeMillis());
    }

    public static String getPremiumText(Context context) {
        String time = getRemainingTime(context);
        if (TextUtils.isEmpty(time)) {
            // Used when no reward remains, or when formatting returns empty text.
            time = "2 day";
        }
        return String.format(Locale.US, context.getString(R.string.text_premium_text), new Object[]{time});
    }

    private static List<RewardsBean> getRewardList(Context context) {
        return getValidRewards(context, "reward_config");
    }

    private static List<RewardsBean> getAdRemoveList(Context context) {
        return getValidRewards(context, "ad_remove");
    }

    /**
     * Keeps rewards whose end date DateUtil does not report as before now; never null, and empty
     * when the file is missing or holds no rewards.
     */
    private static List<RewardsBean> getValidRewards(Context context, String config) {
        List<RewardsBean> rewardsBeans = new ArrayList<>();
        RewardedInfo info;
        if (TextUtils.equals(config, "reward_config")) {
            info = readRewardConfig(context);
        } else {
            info = readAdRemoveInfo(context);
        }
        if (!(info == null || info.getRewards() == null || info.getRewards().size() <= 0)) {
            for (RewardsBean rewardsBean : info.getRewards()) {
                if (!DateUtil.isBeforeNow(rewardsBean.getEnd_date())) {
                    rewardsBeans.add(rewardsBean);
                }
            }
        }
        return rewardsBeans;
    }

    private static List<RewardsBean> getValidRewards(RewardedInfo info) {
        List<RewardsBean> rewardsBeans = new ArrayList<>();
        if (!(info == null || info.getRewards() == null || info.getRewards().size() <= 0)) {
            for (RewardsBean rewardsBean : info.getRewards()) {
                if (!DateUtil.isBeforeNow(rewardsBean.getEnd_date())) {
                    rewardsBeans.add(rewardsBean);
                }
            }
        }
        return rewardsBeans;
    }

    /**
     * wakeUpDay is the reward length in days and maxLimit the most rewards allowed per view date;
     * at the limit nothing is saved.
     */
    public static void addReward(Context context, String adType, int wakeUpDay, int maxLimit) {
        RewardedInfo info = readRewardConfig(context);
        saveReward(adType, wakeUpDay, maxLimit, info, getFilePath(context, "reward_config"));
    }

    public static void addAdRemove(Context context, String adType, int wakeUpDay, int maxLimit) {
        RewardedInfo info = readAdRemoveInfo(context);
        saveReward(adType, wakeUpDay, maxLimit, info, getFilePath(context, "ad_remove"));
    }

    /**
     * Nothing is written when today's unexpired rewards already reach maxLimit. Ended rewards are
     * dropped from the rewritten file, since only getValidRewards(info) is carried over.
     */
    private static void saveReward(String adType, int wakeUpDay, int maxLimit, RewardedInfo info, String filePath) {
        RewardsBean rewardsBean = createReward(adType, System.currentTimeMillis(), wakeUpDay);
        if (getViewCount(info, rewardsBean.getView_date()) < maxLimit) {
            List<RewardsBean> rewardsBeans = new ArrayList<>();
            if (info == null) {
                info = new RewardedInfo();
                rewardsBeans.add(rewardsBean);
            } else {
                // Groups every stored reward, ended ones included, by view date; each group keeps
                // file order, so its last entry has the latest end on that day.
                Map<Integer, List<RewardsBean>> rewardMap = new HashMap<>();
                for (RewardsBean reward : info.getRewards()) {
                    List<RewardsBean> item = rewardMap.get(Integer.valueOf(reward.getView_date()));
                    if (item == null) {
                        item = new ArrayList<>();
                    }
                    item.add(reward);
                    rewardMap.put(Integer.valueOf(reward.getView_date()), item);
                }
                // A reward viewed on the same day starts when that day's last reward ends
                if (rewardMap.containsKey(Integer.valueOf(rewardsBean.getView_date()))) {
                    List<RewardsBean> rewards = rewardMap.get(Integer.valueOf(rewardsBean.getView_date()));
                    RewardsBean lastReward = rewards.get(rewards.size() - 1);
                    rewardsBean.setStart_date(lastReward.getEnd_date());
                    // Example: today's last reward ends at E and wakeUpDay is 2, so the new one
                    // runs from E to E plus 2 calendar days while its view date stays today.
                    rewardsBean.setEnd_date(DateUtil.addCalendarField(lastReward.getEnd_date(), 5, wakeUpDay));
                }
                rewardsBeans.add(rewardsBean);
                List<RewardsBean> validRewards = getValidRewards(info);
                if (validRewards != null && validRewards.size() > 0) {
                    rewardsBeans.addAll(validRewards);
                }
                // Sorted so later reads of the last entry, as in getRewardEndTime and the grouping
                // above, see the latest one.
                Collections.sort(rewardsBeans, new RewardComparator());
            }
            info.setRewards(rewardsBeans);
            SignalUtils.saveEncodedString(filePath, JsonUtil.toJson(info, RewardedInfo.class));
        }
    }

    /**
     * Counts unexpired stored rewards whose view date equals date, the int form that
     * DateUtil.getDateAsInt produces in createReward.
     */
    public static int getViewCount(Context context, int date) {
        List<RewardsBean> rewardsBeans = getRewardList(context);
        int count = 0;
        if (rewardsBeans == null || rewardsBeans.size() <= 0) {
            return 0;
        }
        for (RewardsBean rewardsBean : rewardsBeans) {
            if (rewardsBean.getView_date() == date) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same count over an already read RewardedInfo, used by saveReward before writing; a null info
     * counts 0.
     */
    public static int getViewCount(RewardedInfo info, int date) {
        List<RewardsBean> rewardsBeans = getValidRewards(info);
        int count = 0;
        if (rewardsBeans == null || rewardsBeans.size() <= 0) {
            return 0;
        }
        for (RewardsBean rewardsBean : rewardsBeans) {
            if (rewardsBean.getView_date() == date) {
                count++;
            }
        }
        return count;
    }

    /**
     * The end lies wakeUpDay calendar days after startDate, and the view date is the int day of
     * startDate.
     */
    public static RewardsBean createReward(String adType, long startDate, int wakeUpDay) {
        RewardsBean rewardsBean = new RewardsBean();
        rewardsBean.setAd_type(adType);
        rewardsBean.setStart_date(startDate);
        rewardsBean.setValid_day(wakeUpDay);
        rewardsBean.setView_date(DateUtil.getDateAsInt(startDate));
        rewardsBean.setEnd_date(DateUtil.addCalendarField(startDate, 5, wakeUpDay));
        return rewardsBean;
    }

    /**
     * Exactly 0 gives 0 minutes; one day or more rounds to whole days, one hour up to a day rounds
     * to hours, and anything else shows minutes. Examples: 36 hours (129,600,000 ms) gives 2 days,
     * 90 minutes (5,400,000 ms) gives 2 hours, and 30 seconds or a negative duration gives 1
     * minute.
     */
    public static String formatDuration(Context context, long duration) {
        int format = 0;
        int value = 0;
        if (duration == 0) {
            format = R.string.unit_minute;
        } else if (duration >= 86400000L) {
            format = R.string.unit_day;
            value = Math.round(((float) duration) / 8.64E7f);
        } else if (duration >= 86400000L || duration < 3600000L) {
            format = R.string.unit_minute;
            // Between one minute and one hour the minutes are rounded, e.g. 150,000 ms is 2.5
            // minutes and becomes 3; below that the value is forced to 1.
            if (duration < 3600000L && duration >= 60000L) {
                value = Math.round(((float) duration) / 60000.0f);
            } else {
                value = 1;
            }
        } else {
            format = R.string.unit_hour;
            value = Math.round(((float) duration) / 3600000.0f);
        }
        return String.format(Locale.US, context.getString(format), new Object[]{Integer.valueOf(value)});
    }

    /**
     * Orders ascending by view date, then by end date, returning -1, 0 or 1; equal view and end
     * dates compare as 0.
     */
    public static class RewardComparator implements Comparator {
        public int compareRewards(RewardsBean r1, RewardsBean r2) {
            int sort = -1;
            if (r1.getView_date() >= r2.getView_date()) {
                if (r1.getView_date() == r2.getView_date()) {
                    if (r1.getEnd_date() >= r2.getEnd_date()) {
                        sort = r1.getEnd_date() == r2.getEnd_date() ? 0 : 1;
                    }
                } else {
                    sort = 1;
                }
            }
            return sort;
        }

        @Override
        public int compare(Object object1, Object object2) {
            // Any element that is not a RewardsBean throws ClassCastException here.
            return compareRewards((RewardsBean) object1, (RewardsBean) object2);
        }
    }
}
