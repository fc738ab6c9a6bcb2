/*
 * Holds the settings for one reward platform: its placement id, whether rewards and auto-load are
 * on, and a nested PlatformInfo. The platforms pass that info's service name to their SDK as the
 * ad unit or placement. It has only plain getters and setters, with no checks.
 */
package com.veltazo.greatsignal.utils.reward.config;

public class RewardConfig {

    private String placementId;
    private boolean rewardEnabled;
    private boolean autoLoad;

    /**
     * May be null; the platforms dereference it in init() and load() without a check.
     */
    private PlatformInfo info;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placement) {
        this.placementId = placement;
    }

    public boolean isRewardEnabled() {
        return rewardEnabled;
    }

    public void setRewardEnabled(boolean rewardEnabled) {
        this.rewardEnabled = rewardEnabled;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public PlatformInfo getInfo() {
        return info;
    }

    public void setInfo(PlatformInfo info) {
        this.info = info;
    }

    public static class PlatformInfo {
        private String serviceName;
        /**
         * Set but never read, since this class has no getter for it.
         */
        private String serviceLabel;

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public void setServiceLabel(String serviceLabel) {
            this.serviceLabel = serviceLabel;
        }
    }

}
