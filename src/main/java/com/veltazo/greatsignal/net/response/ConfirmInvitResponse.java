package com.veltazo.greatsignal.net.response;

import java.util.List;

/**
 * Reply to v1/invite_received/: the ids the server has processed.
 */
public class ConfirmInvitResponse extends BaseResponse {
    private List<Integer> processed;

    public List<Integer> getProcessed() {
        return processed;
    }
}
