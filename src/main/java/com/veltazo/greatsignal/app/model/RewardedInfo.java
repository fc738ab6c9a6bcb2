/*
 * Gson model of the reward list: an outer object whose rewards array holds one RewardsBean per
 * reward, with Java field names matching the JSON keys exactly, underscores included.
 */
package com.veltazo.greatsignal.app.model;

import java.util.List;

/**
 * The rewards stored in the reward_config and ad_remove files, as Gson writes them.
 */
public class RewardedInfo {
    /**
     * Null rather than empty when the JSON has no rewards key, since Gson leaves absent fields
     * unset.
     */
    private List<RewardsBean> rewards;

    public List<RewardsBean> getRewards() {
        return rewards;
    }

    public void setRewards(List<RewardsBean> rewards) {
        this.rewards = rewards;
    }

    public static class RewardsBean {
        /**
         * Written through its setter only; this class offers no getter for it.
         */
        private String ad_type;
        private long start_date;
        private long end_date;
        private int valid_day;
        // yyyyMMdd of the day the reward was earned
        private int view_date;

        public void setAd_type(String ad_type) {
            this.ad_type = ad_type;
        }

        public long getStart_date() {
            return start_date;
        }

        public void setStart_date(long start_date) {
            this.start_date = start_date;
        }

        public long getEnd_date() {
            return end_date;
        }

        public void setEnd_date(long end_date) {
            this.end_date = end_date;
        }

        public int getValid_day() {
            return valid_day;
        }

        public void setValid_day(int valid_day) {
            this.valid_day = valid_day;
        }

        /**
         * Because the value is yyyyMMdd, a plain integer comparison orders days correctly, and a
         * later day always gives the larger number.
         */
        public int getView_date() {
            return view_date;
        }

        public void setView_date(int view_date) {
            this.view_date = view_date;
        }
    }
}
