/*
 * Host side of a stream link, built with its own RTMP address and driven through a
 * StreamerServerController. enableLinkRequest sends the source info using the saved or freshly
 * fetched UID. onEnableLinkResponse then stores the room id and starts the heartbeat on ack 1.
 * Incoming link requests are stored and surfaced through onLinkerRequest and answered with
 * responseLinkRequest; onReceiveType4Msg reports the joiner's RTMP or its stop. The mLinked flag
 * is set by an accepting reply and cleared by a stop, an exit message, stopLink or release; while
 * it is set, new requests are ignored.
 */
package com.dravilix.yflinkkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravilix.yflinkkit.controller.StreamerServerController;
import com.dravilix.yflinkkit.util.Logger;
import com.dravilix.yflinkkit.util.MessageJson;
import com.dravilix.yflinkkit.callback.BaseCallback;
import com.dravilix.yflinkkit.callback.UidCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class YfStreamerKit extends LinkerKitBase implements StreamerServerController.StreamerServerListener {
    private final String TAG = "Yf_StreamerKit";
    private static final String URL_PATH = "";

    private StreamerServerController mStreamerServerController;
    private final Context mContext;
    private String mFansUID;
    private String mHostUID;
    private String mRoomID;
    private int mHb;
    private String mHostRtmp;
    private String mFansRtmp;
    private String mHostSecondRtmp;
    private StreamerCallBack mStreamerCallBack;
    /**
     * Guards onReceiveLinkRequest, so that only one link is handled at a time.
     */
    private boolean mLinked = false;

    public YfStreamerKit(String hostRtmp, Context context) {
        this.mHostRtmp = hostRtmp;
        mContext = context;
        mStreamerServerController = new StreamerServerController(this);
    }

    public void setStreamerCallBack(StreamerCallBack streamerCallBack) {
        this.mStreamerCallBack = streamerCallBack;
    }

    public void enableLinkRequest() {
        // Reading the UID also overwrites mHostUID, even with an empty string.
        String uid = getUIDFromSharedPreferences();
        if (!TextUtils.isEmpty(uid)) {
            mStreamerServerController.sendMessage(MessageJson.buildSourceInfo(uid, mHostRtmp));
        } else {
            // mGetUIDCallback sends the same source info once the UID arrives.
            getLinkUID("dravilix_1.0", mGetUIDCallback);
        }
    }

    private String getUIDFromSharedPreferences() {
        SharedPreferences sp = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        mHostUID = sp.getString("uid", "");
        Logger.debug(TAG, "getUIDFromSharedPreferences: " + mHostUID);
        return mHostUID;
    }

    /**
     * A failed UID fetch reaches the caller as onEnableLinkResult(false), the same result as a
     * refused enable.
     */
    private BaseCallback mGetUIDCallback = new UidCallback() {
        @Override
        public void onSuccess(String uid) {
            Logger.debug(TAG, "get uid onSuccess: " + uid);
            mHostUID = uid;
            saveUID(uid);
            mStreamerServerController.sendMessage(MessageJson.buildSourceInfo(uid, mHostRtmp));
        }

        @Override
        public void onFailed(int ret) {
            Logger.debug(TAG, "get uid onFailed");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onEnableLinkResult(false);
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.debug(TAG, "get uid onError");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onEnableLinkResult(false);
            }
        }
    };

    private void saveUID(String uid) {
        SharedPreferences sp = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uid", uid);
        editor.apply();
        Logger.debug(TAG, "saveUID " + uid);
    }

    @Override
    protected void release() {
        Logger.debug(TAG, "release");
        mStreamerServerController.requestRelease();
        mExecutor.shutdown();
        mLinked = false;
    }

    public void responseLinkRequest(boolean ack) {
        // The flag is set before the reply is sent, so a refusal also clears it. true sends reply
        // code 1 and false sends 2.
        mLinked = ack;
        mStreamerServerController.sendLinkRequest(MessageJson.buildAckReply(ack ? 1 : 2,
                mHostRtmp, mFansUID, mHostRtmp, mRoomID));
    }

    /**
     * 接口回调
     *
     * @see com.dravilix.yflinkkit.controller.StreamerServerController.StreamerServerListener#onEnableLinkResponse(String)
     */
    @Override
    public void onEnableLinkResponse(String json) {
        // mRoomID and mHb are stored before the callback. A missing key throws first, and then no
        // result is reported at all.
        try {
            JSONObject response = new JSONObject(json);
            int ack = response.getInt("ack");
            mRoomID = response.getString("gid");
            mHb = response.getInt("hb");
            Logger.debug(TAG, String.format("ack: %s ,gid: %s,mHb: %s", ack, mRoomID, mHb));

            if (mStreamerCallBack != null) {
                mStreamerCallBack.onEnableLinkResult(ack == 1);
            }
            if (ack == 1) {
                // Uses the interval the server returned in "hb".
                mStreamerServerController.startHeartBeat(mHb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveLinkRequest(String json) {
        // While linked, a new request is dropped without a reply or callback.
        if (mLinked) {
            return;
        }
        Logger.debug(TAG, "onReceiveLinkRequest " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Overwrites the host's own UID, RTMP and room id with the "tuid", "trtmp" and "gid"
            // values the requester sent.
            mFansUID = jsonObject.getString("suid");
            mHostUID = jsonObject.getString("tuid");
            mHostRtmp = jsonObject.getString("trtmp");
            mRoomID = jsonObject.getString("gid");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onLinkerRequest();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveType4Msg(String msg) {
        Logger.debug(TAG, "onReceiveType4Msg: " + msg);
        JSONObject response = null;
        try {
            response = new JSONObject(msg);
            if (response.getInt("stop") == 1) {
                Logger.debug(TAG, "fans stop link!");
                mLinked = false;
                if (mStreamerCallBack != null) {
                    mStreamerCallBack.onLinkerQuit();
                }
                return;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "the field of stop is not exist!");
            e.printStackTrace();
        }

        try {
            if (response == null) {
                return;
            }
            // All five keys are required; if any is missing, onLinkerConnected is not called.
            mFansUID = response.getString("suid");
            mFansRtmp = response.getString("srtmp");
            mHostUID = response.getString("tuid");
            mHostRtmp = response.getString("trtmp");
            mRoomID = response.getString("gid");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onLinkerConnected(mFansRtmp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key is read even though only the parse matters: any missing key skips both
     * onLinkerQuit and the clearing of mLinked.
     */
    public void onLinkerExit(String json) {
        Logger.debug(TAG, "onLinkerExit " + json);
        try {
            JSONObject response = new JSONObject(json);
            String hostUID = response.getString("suid");
            String fansRtmp = response.getString("srtmp");
            String fansUID = response.getString("tuid");
            String hostRtmp = response.getString("trtmp");
            String gid = response.getString("gid");
            int isZb = response.getInt("is_zb");
            int ack = response.getInt("exit");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onLinkerQuit();
            }
            mLinked = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface StreamerCallBack {

        void onLinkerRequest();

        void onLinkerQuit();

        void onLinkerConnected(String fansRtmp);

        void onEnableLinkResult(boolean success);
    }

    /**
     * true sends the exit status and releases the controller and pool, so the kit cannot be
     * reused. false only stops the heartbeat and leaves mLinked and the connection as they are.
     */
    public void exit(boolean sendExitInfo) {
        if (sendExitInfo) {
            mStreamerServerController.sendStatusMessage(MessageJson.buildZbExitInfo(mHostUID, mHostRtmp,
                    mFansUID, mFansRtmp, mRoomID, 1, 1));
            release();
        } else {
            mStreamerServerController.stopHeartBeat();
        }

    }

    @Override
    public void exit() {
        // The base-class exit always sends the exit message and releases.
        exit(true);
    }

    public void notifyLinkSuccessfully() {

        // Sends ack 1 with both RTMP addresses; mFansRtmp is set only after onReceiveType4Msg has
        // reported a connection.
        mStreamerServerController.sendNewRtmpToLinker(MessageJson.buildAckLinkInfo(1,
                mHostUID, mHostRtmp, mFansUID, mFansRtmp, mRoomID));
    }

    @Override
    public void stopLink() {
        // The host is the source here, with the last argument true. Clearing mLinked lets the next
        // link request through.
        mStreamerServerController.sendStopLinkMessage(MessageJson.buildStopRequest(mHostUID,
                mHostRtmp, mFansUID, mFansRtmp, mRoomID, 1, true));
        mLinked = false;
    }
}
