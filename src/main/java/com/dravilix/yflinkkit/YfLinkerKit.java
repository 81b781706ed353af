/*
 * Joining side of a stream link, driven through a LinkerServerController that calls back into this
 * class. getStreamInfo queries the dispatcher on the pool, and onGetStreamerInfo stores the host
 * UID, host RTMP, room id and heartbeat interval from the reply. Call it before requestToLink,
 * because the target info sent there is built from those fields. requestToLink takes the UID saved
 * in preferences, or fetches one first, and then sends the target info. Replies come back through
 * onRequestLinkResponse, which starts the heartbeat on ack 1, and through onReceiveType4Msg, which
 * reports success, failure or the host quitting to the LinkerCallBack.
 */
package com.dravilix.yflinkkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.dravilix.yflinkkit.controller.LinkerServerController;
import com.dravilix.yflinkkit.util.Logger;
import com.dravilix.yflinkkit.util.MessageJson;
import com.dravilix.yflinkkit.callback.BaseCallback;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;
import com.dravilix.yflinkkit.callback.UidCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class YfLinkerKit extends LinkerKitBase implements LinkerServerController.LinkerServerListener {
    private final LinkerServerController mLinkerServerController;
    /**
     * Request code passed to queryLink; the base class passes 0 (REQUEST_LINK_UID) for UID
     * fetches.
     */
    private final int GET_STREAM_INFO = 2;
    private final String TAG = "Yf_LinkerKit";
    private final Context mContext;
    /**
     * Overwritten from each query reply in onGetStreamerInfo; the empty default keeps them
     * non-null before that.
     */
    private String ip = "";
    private String port = "";
    /**
     * mHostUID, mHostRtmp and mRoomID come from onGetStreamerInfo, mFansUID from requestToLink or
     * the UID callback, and mFansRtmp from notifyLinkToStreamer; any of them may still be null
     * when a message is built.
     */
    private String mHostUID;
    private String mFansUID;
    private String mRoomID;
    private int mHb;
    private String mHostRtmp;
    private String mFansRtmp;
    private QueryLinkCallback mQueryLinkCallback;
    private LinkerCallBack mLinkerCallBack;

    public YfLinkerKit(Context context) {
        mContext = context;
        mLinkerServerController = new LinkerServerController(this);
    }

    public void setLinkerCallBack(LinkerCallBack linkerCallBack) {
        mLinkerCallBack = linkerCallBack;
    }

    @Override
    public void exit() {
        release();
    }

    /**
     * Shuts down only the pool, leaving the controller alone; afterwards getStreamInfo returns
     * without querying.
     */
    public void stopThread() {
        mExecutor.shutdown();
    }

    @Override
    public void stopLink() {
        // The joining side is the source here, with the last argument false; the streamer kit
        // sends the same request with the roles swapped and true.
        mLinkerServerController.sendStopLinkMessage(MessageJson.buildStopRequest(mFansUID, mFansRtmp, mHostUID, mHostRtmp, mRoomID, 1, false
        ));
    }

    /**
     * The callback and host RTMP are stored before the shutdown check, so they are updated even
     * when no query runs.
     */
    public void getStreamInfo(String hostRtmp, QueryLinkCallback queryLinkCallback) {
        mQueryLinkCallback = queryLinkCallback;
        this.mHostRtmp = hostRtmp;

        StringBuilder sb = new StringBuilder();
        sb.append("http://dispatch.example:8300").append("/query?").append("trtmp=").append(Uri.encode(hostRtmp));
        // Skips the submit that would otherwise throw on a shut-down pool.
        if (mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mLinkerServerController.queryLink(GET_STREAM_INFO, sb.toString(), queryLinkCallback, mLinkerServerController, mLinkerCallBack
                );
            }
        });
    }

    public void requestToLink() {
        // An empty string, the preference default, means no UID has been saved yet.
        mFansUID = getUIDFromSharedPreferences();
        if (!TextUtils.isEmpty(mFansUID)) {
            mLinkerServerController.sendMessage(MessageJson.buildTargetInfo(mFansUID, mHostUID, mHostRtmp, mRoomID));
        } else {
            // The fetch is asynchronous; mGetUIDCallback sends the same target info once the UID
            // arrives.
            getLinkUID("dravilix_1.0", mGetUIDCallback);
        }
    }

    private String getUIDFromSharedPreferences() {
        SharedPreferences sp = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", "");
        Logger.debug(TAG, "getUIDFromSharedPreferences: " + uid);
        return uid;
    }

    /**
     * On success the UID is kept, saved and sent. Both failure paths report code -1 to
     * mLinkerCallBack, if one is set.
     */
    private BaseCallback mGetUIDCallback = new UidCallback() {
        @Override
        public void onSuccess(String uid) {
            Logger.debug(TAG, "get uid onSuccess: " + uid);
            mFansUID = uid;
            saveUID(uid);
            mLinkerServerController.sendMessage(MessageJson.buildTargetInfo(mFansUID, mHostUID, mHostRtmp, mRoomID));
        }

        @Override
        public void onFailed(int ret) {
            Logger.debug(TAG, "get uid onFailed");
            if (mLinkerCallBack != null) {
                mLinkerCallBack.onError(-1, "get UID fail");
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.debug(TAG, "get uid onError");
            if (mLinkerCallBack != null) {
                mLinkerCallBack.onError(-1, e.getMessage());
            }
        }
    };

    private void saveUID(String uid) {
        SharedPreferences sp = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uid", uid);
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the next read sees the UID.
        editor.apply();
        Logger.debug(TAG, "saveUID " + uid);
    }

    @Override
    protected void release() {
        // exit delegates here; once the pool is shut down, getStreamInfo stops querying and
        // getLinkUID cannot submit.
        mLinkerServerController.requestRelease();
        mExecutor.shutdown();
    }

    public void notifyLinkToStreamer(String fansRtmp) {

        this.mFansRtmp = fansRtmp;
        // Uses the mFansUID set by requestToLink, so call this after the link request.
        mLinkerServerController.notifyLinkToStreamer(MessageJson.buildLinkInfo(mFansUID, mFansRtmp, mHostUID, mHostRtmp, mRoomID));
    }


    /**
     * @see LinkerServerController.LinkerServerListener
     */
    @Override
    public void onRequestLinkResponse(String msg) {
        // getString throws when a key is missing, so a reply lacking any of the five keys skips
        // both the callback and the heartbeat.
        try {
            JSONObject json = new JSONObject(msg);
            int ack = json.getInt("ack");
            String suid = json.getString("suid");
            String srtmp = json.getString("srtmp");
            String tuid = json.getString("tuid");
            String gid = json.getString("gid");

            Logger.debug(TAG, "onRequestLinkResponse ack: " + ack);
            mLinkerCallBack.onStreamerResponse(ack == 1);
            if (ack == 1) {
                // The interval is the one stored by onGetStreamerInfo, which sets it only when the
                // host has linking open.
                mLinkerServerController.startHeartBeat(mLinkerServerController.heartbeatInterval);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "JSONException");
            e.printStackTrace();
        }
    }

    @Override
    public void onGetStreamerInfo(String json) {
        try {
            JSONObject response = new JSONObject(json);
            int isOpen = response.getInt("is_open");
            boolean streamerHasEnableLink = isOpen == 1;
            ip = response.getString("ip");
            port = response.getString("port");
            Logger.debug(TAG, "ip: " + ip + "port: " + port);
            mHostUID = response.getString("suid");
            mHostRtmp = response.getString("srtmp");
            mRoomID = response.getString("gid");
            int ack = response.getInt("ack");
            int hb = response.getInt("hb");
            Logger.debug(TAG, "mHb: " + hb);
            // When is_open is not 1 the controller keeps its previous interval.
            if (streamerHasEnableLink) {
                mLinkerServerController.heartbeatInterval = hb;
            }
        } catch (JSONException e) {
            // Fields parsed before the failing key keep their new values: if "hb" is missing,
            // mHostUID is cleared but mHostRtmp and mRoomID are already overwritten.
            mHostUID = "";
            e.printStackTrace();
        }
    }

    public void onLinkExit(String msg) {
        Logger.debug(TAG, "onLinkExit: " + msg);
    }

    public void onError(String errorInfo) {
        Logger.debug(TAG, "onError " + errorInfo);
    }

    @Override
    public void onReceiveType4Msg(String msg) {
        JSONObject response = null;
        try {
            response = new JSONObject(msg);
            if (response.getInt("stop") == 1) {
                Logger.debug(TAG, "zb stop link!");
                mLinkerCallBack.onStreamerQuit();
                return;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "the field of stop is not exist!");
            e.printStackTrace();
        }

        try {
            // Null only when the message itself was not valid JSON.
            if (response == null) {
                return;
            }
            int ack = response.getInt("ack");
            String suid = response.getString("suid");
            String srtmp = response.getString("srtmp");
            String tuid = response.getString("tuid");
            String gid = response.getString("gid");
            // ack 1 reports a successful link; any other value is reported as error code -1 with a
            // fixed message.
            if (ack == 1) {
                mLinkerCallBack.onStreamLinkSuccess();
            } else {
                mLinkerCallBack.onError(-1, "主播推流失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface LinkerCallBack {

        void onStreamerResponse(boolean success);

        void onStreamerQuit();

        void onError(int code, String msg);

        void onStreamLinkSuccess();
    }
}
