/*
 * Immutable pair of an integer ack value and an rtmp stream address, exposed through getters.
 */
package com.dravilix.yflinkkit.bean;

public class RtmpAck {
	private int ack;
	private String rtmp;

	public RtmpAck(int ack, String rtmp) {
		super();
		this.ack = ack;
		this.rtmp = rtmp;
	}
	public String getRtmp() {
		return rtmp;
	}

	public int getAck() {
		return ack;
	}
}
