package com.dravilix.yflinkkit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each builder returns the JSON text; a JSONException is only printed, so fields put before it are
 * still returned.
 */
public class MessageJson {
	/**
	 * summary 发起请求方发送自己的socketId和rtmp流地址，封装json串
	 * param suid 源socketId
	 * param srtmp 源rtmp流地址
	 * return 封装好的json对象
	 */
	public static String buildSourceInfo(String suid, String srtmp){
		JSONObject json = new JSONObject();
		try {
			// A null value removes the key instead of storing it, so the receiver may see the
			// field missing.
			json.put("suid", suid);
			json.put("srtmp", srtmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * summary 将应答消息封装json串
	 * param ack 应答标识
	 * param suid 源socketId
	 * param tuid 目标socketId
	 * param srtmp 源rtmp流地址
	 * param gid 组标识id
	 * return 封装好的json对象
	 */
	public static String buildAckReply(int ack, String suid, String tuid, String srtmp, String gid){
		JSONObject json = new JSONObject();
		try {
			json.put("ack", ack);
			json.put("suid", suid);
			json.put("tuid", tuid);
			json.put("srtmp", srtmp);
			json.put("gid", gid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * summary 封装目标消息
	 * param suid 源socketId
	 * param tuid 目标socketId
	 * param trtmp 目标rtmp流地址
	 * param gid 组id
	 * return 封装好的json对象
	 */
	public static String buildTargetInfo(String suid, String tuid, String trtmp, String gid){
		JSONObject json = new JSONObject();
		try {
			json.put("suid", suid);
			json.put("tuid", tuid);
			json.put("trtmp", trtmp);
			json.put("gid", gid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * summary 封装链麦请求的消息
	 * param suid 源socketId
	 * param srtmp 源rtmp流地址
	 * param tuid 目标socketId
	 * param trtmp 目标rtmp流地址
	 * param gid 组id
	 * return 封装好的json对象
	 */
	public static String buildLinkInfo(String suid, String srtmp, String tuid, String trtmp, String gid){
		JSONObject json = new JSONObject();
		try {
			json.put("suid", suid);
			json.put("srtmp", srtmp);
			json.put("tuid", tuid);
			json.put("trtmp", trtmp);
			json.put("gid", gid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * summary 发起链麦停止的消息
	 * param suid  源socketid
	 * param srtmp  源rtmp流
	 * param tuid  目标socketid
	 * param trtmp  目标rtmp流
	 * param gid  组id
	 * param stopType  停止链麦标识
	 * param addAck  是否添加ack
	 * return 封装的json对象
	 */
	public static String buildStopRequest(String suid, String srtmp, String tuid, String trtmp, String gid, int stopType, boolean addAck){
		JSONObject json = new JSONObject();
		try{
			// The ack key is written as 1 only when addAck is true; otherwise it is absent, never
			// 0.
			if(addAck){
				json.put("ack", 1);
			}
			json.put("suid", suid);
			json.put("srtmp", srtmp);
			json.put("tuid", tuid);
			json.put("trtmp", trtmp);
			json.put("gid", gid);
			// stop is always written, whatever addAck is.
			json.put("stop", stopType);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * summary 封装链麦请求的应答消息
	 * param ack 应答标识
	 * param suid 源socketId
	 * param srtmp 源rtmp流地址
	 * param tuid 目标socketId
	 * param trtmp 目标rtmp流地址
	 * param gid 组id
	 * return 封装好的json对象
	 */
	public static String buildAckLinkInfo(int ack, String suid, String srtmp, String tuid, String trtmp, String gid){
		JSONObject json = new JSONObject();
		try {
			json.put("ack", ack);
			json.put("suid", suid);
			json.put("srtmp", srtmp);
			json.put("tuid", tuid);
			json.put("trtmp", trtmp);
			json.put("gid", gid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * summary: 封装主播退出或暂停链麦的消息
	 * param suid: 源socketId
	 * param srtmp: 源rtmp流地址
	 * param tuid: 目标socketId
	 * param trtmp: 目标rtmp流地址
	 * param gid: 组id
	 * param is_zb: 是否是主播
	 * param exit: 是否是退出
	 * return 封装好的json对象
	 */
	public static String buildZbExitInfo(String suid, String srtmp, String tuid, String trtmp, String gid, int is_zb, int exit){
		JSONObject json = new JSONObject();
		try {
			json.put("suid", suid);
			json.put("srtmp", srtmp);
			json.put("tuid", tuid);
			json.put("trtmp", trtmp);
			json.put("gid", gid);
			// is_zb and exit are sent as ints, not JSON booleans.
			json.put("is_zb", is_zb);
			json.put("exit", exit);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

}
