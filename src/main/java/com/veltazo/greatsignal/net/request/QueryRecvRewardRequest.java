/*
 * Carries the public start, count and action fields, serialized through BaseRequest.
 */
package com.veltazo.greatsignal.net.request;

public class QueryRecvRewardRequest extends BaseRequest {

    public int start;
    public int count;
    public String action;

}
