package com.dravilix.yflinkkit.callback;

import com.dravilix.yflinkkit.bean.LinkerMember;

import java.util.List;

// 查询链麦房间成员的回调
public interface QueryLinkCallback extends BaseCallback {
	/**
	 * 
	 * summary
	 * isOpen 主播的链麦服务是否开启
	 * members: 已链麦的成员
	 */
	public void onSuccess(boolean isOpen, List<LinkerMember> members);
	
}
