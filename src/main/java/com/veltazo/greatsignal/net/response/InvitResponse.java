/*
 * Carries the invite_id of an invite reply as a long, with a getter and setter; toString comes
 * from BaseResponse.
 */
package com.veltazo.greatsignal.net.response;

public class InvitResponse extends BaseResponse {
    private long invite_id;

    public long getInvite_id() {
        return invite_id;
    }

    public void setInvite_id(long invite_id) {
        this.invite_id = invite_id;
    }
}
