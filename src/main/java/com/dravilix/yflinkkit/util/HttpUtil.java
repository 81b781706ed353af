/*
 * Performs a blocking GET and routes the parsed JSON body to a callback chosen by requestFun. On
 * status 200, readStream turns the body into text, which is parsed as a JSONObject and dispatched:
 * 0 casts the callback to UidCallback, and 2 passes the raw text to the listener, then casts to
 * QueryLinkCallback. Any other status goes to onFailed. Any exception, including a bad cast or a
 * body that is not JSON, goes to onError.
 */
package com.dravilix.yflinkkit.util;

import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.callback.BaseCallback;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;
import com.dravilix.yflinkkit.callback.UidCallback;
import com.dravilix.yflinkkit.controller.LinkerServerController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	
	public static void get(final int requestFun,final String url_path,final BaseCallback baseCallback,final LinkerServerController linkerServerController,final LinkerServerController.LinkerServerListener listener){
		Logger.log("Yf_HttpUtil","http path:"+url_path);
		try {
			URL url = new URL(url_path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
			conn.setRequestMethod("GET");
			// Connect and read are each capped at 3000 ms; a timeout throws and ends in onError.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			int code = conn.getResponseCode();
			Logger.log("Yf_HttpUtil","ResponseCode:"+code);
			if(code == 200){
				//获取服务器返回的流 ------>通过流来读取服务器返回的数据
				String text = readStream(conn.getInputStream());
				JSONObject joObject = new JSONObject(text);
				switch (requestFun) {
				case 0://返回唯一标识uid
					UidCallback uidCallback = (UidCallback) baseCallback;
					uidCallback.onSuccess(joObject.getString("uid"));
					break;
				case 2://返回流信息及链麦成员
					listener.onGetStreamerInfo(text);
					QueryLinkCallback queryLinkCallback = (QueryLinkCallback) baseCallback;
					try {
						// A missing or non-integer is_open throws into the outer catch, which
						// reports false with null members.
						boolean isOpen = false;
						//主播的链麦服务是否开启
						if(joObject.getInt("is_open") == 1){
							isOpen = true;
						}
						// If members is absent or any entry lacks rtmp, the partial list is
						// dropped and onSuccess gets the already-known isOpen with null members.
						try {
							JSONArray jsonArray = joObject.getJSONArray("members");
							//拿到链接成员的房间信息
							List<LinkerMember> list = new ArrayList<LinkerMember>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jo = jsonArray.getJSONObject(i);
								LinkerMember member = new LinkerMember(jo.getString("rtmp"));
								list.add(member);
							}
							queryLinkCallback.onSuccess(isOpen, list);
						} catch (JSONException e) {
							e.printStackTrace();
							queryLinkCallback.onSuccess(isOpen, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						queryLinkCallback.onSuccess(false, null);
					}
					break;

				// Other requestFun values parse the body but notify no callback.
				default:
					break;
				}
			}else{
				baseCallback.onFailed(code);
			}
		} catch (Exception e) {
			// Also reached when a callback's own onSuccess throws, so that failure is reported
			// through onError.
			baseCallback.onError(e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Buffers the whole stream in 1024-byte chunks and closes it via try-with-resources.
	 */
	public static String readStream(InputStream is){
		try (InputStream stream = is) {
			ByteArrayOutputStream bops = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while((len = stream.read(buffer)) != -1){
				bops.write(buffer, 0, len);
			}
			// Decoded first with the platform default charset only to look for a gb2312 marker,
			// then decoded again as gb2312 or UTF-8.
			String tempString = new String(bops.toByteArray());
			Logger.log("Yf_HttpUtil","temptext: "+tempString);
			if(tempString.contains("charset=gb2312")){
				return new String(bops.toByteArray(),"gb2312");
			}else{
				return new String(bops.toByteArray(),"utf-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException; the stream is closed on that path too.
		return null;
	}

}
