package com.veltazo.greatsignal.net.response;

import java.util.List;

/**
 * Reply to v1/invite_list/: the invite rewards of this device.
 */
public class QueryRecvRewardResponse extends BaseResponse {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    /**
     * toString gives the JSON that is stored as the content of a received-reward invite row.
     */
    public static class ResultBean extends BaseResponse {
        private int id;
        private boolean is_received;
        private String phone;
        // Left out of the JSON when the server sends none, so the row's publish time is shown.
        private Long time;

        public int getId() {
            return id;
        }

        public boolean isIs_received() {
            return is_received;
        }

        public String getPhone() {
            return phone;
        }
    }
}
