/*
 * Holds one member's rtmp stream address, built from each entry of a queried members array.
 */
package com.dravilix.yflinkkit.bean;

public class LinkerMember {
	private String rtmp;//成员的rtmp流地址
	
	public LinkerMember() {
		super();
	}

	public LinkerMember(String rtmp) {
		super();
		this.rtmp = rtmp;
	}

	public String getRtmp() {
		return rtmp;
	}

	public void setRtmp(String rtmp) {
		this.rtmp = rtmp;
	}


}
