package com.veltazo.greatsignal.net.response;

/**
 * Reply to v1/feedback/. No field of it is read; parsing as an object counts as success.
 */
public class FeedBackResponse extends BaseResponse {
}
