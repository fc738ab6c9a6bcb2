/*
 * Public-field record of one invite: id, publish time, JSON content, a type defaulting to
 * TYPE_SEND, and receive fields defaulting to -1 and 0.
 */
package com.veltazo.greatsignal.db.model;

import org.json.JSONObject;

public class Invite {
	public static final int TYPE_SEND = 0;
	public static final int TYPE_RECV = 1;
	public static final int TYPE_SYSTEM = 101; //系统消息

	public long _id;
	public long pubsh_time;
	public JSONObject content;

	public int type = TYPE_SEND;
	public long content_recv_id = -1;
	public int content_recv_valid_day = 0;

	public String ext;
}
