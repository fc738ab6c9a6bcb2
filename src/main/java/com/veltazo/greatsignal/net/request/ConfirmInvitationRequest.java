package com.veltazo.greatsignal.net.request;

import java.util.List;

/**
 * The ids of received invite rewards to confirm with v1/invite_received/.
 */
public class ConfirmInvitationRequest extends BaseRequest {
    private List<Integer> ids;

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }
}
