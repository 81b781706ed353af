/*
 * Keeps one TCP connection from the linking side to a fixed dispatcher host and port, and
 * exchanges frames made of a type byte followed by a DataOutputStream UTF string. Public calls
 * only queue Handler messages for a write thread, which connects on demand before each message,
 * writes the frame, and performs the release and reconnect that follow a failed message write or
 * read. A separate read thread runs one blocking loop per stream and hands type 3 and type 4
 * frames to the LinkerServerListener. A failed heartbeat first repeats the last HTTP link query,
 * which decides between reconnecting and reporting that the streamer quit. The released,
 * connected, readerStarted and finalRelease flags are shared by both threads and by callers.
 */
package com.dravilix.yflinkkit.controller;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.dravilix.yflinkkit.YfLinkerKit;
import com.dravilix.yflinkkit.thread.PriorityHandlerThread;
import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.bean.RtmpAck;
import com.dravilix.yflinkkit.util.HttpUtil;
import com.dravilix.yflinkkit.util.Logger;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class LinkerServerController {

    // 真实地址
    private final String DISPATCHER_ADDRESS = "dispatch.example:8301";

    private Socket socket;
    private DataOutputStream dataOutput = null;
    /**
     * Connect timeout in milliseconds, 5000, used by both connectSocket and reconnect.
     */
    private static final int TIMEOUT = 5 * 1000;
    private OutputStream outputStream = null;
    private DataInputStream dataInput;

    private final HandlerThread readThread;
    private final Handler readHandler;
    private final HandlerThread writeThread;
    private final Handler writeHandler;
    private InputStream inputStream;
    private LinkerServerListener listener;
    private final String logTag = "Yf_LinkerServerController";
    /**
     * Each what-value is also written as the frame's type byte, so these constants are the wire
     * codes.
     */
    private final int commonMessageWhat = 3;
    private final int linkNotifyWhat = 4;
    private final int heartbeatWhat = 5;
    /**
     * stopLinkWhat shares the value 4 with linkNotifyWhat, so stop-link and link-notify frames go
     * out with the same type byte.
     */
    private final int stopLinkWhat = 4;
    private final int streamerMessageWhat = 6;

    /**
     * True once a read loop has been requested for the current stream; only release clears it.
     */
    private boolean readerStarted;
    /**
     * Set by release and requestRelease; it stops connectSocket from connecting and ends the read
     * loop, and reconnect clears it again.
     */
    private boolean released;
    private boolean connected;
    /**
     * Once true, reconnect returns at once and the error paths stop reconnecting; requestRelease
     * and release(true) set it.
     */
    private boolean finalRelease;
    private boolean reconnecting;
    /**
     * requestFun and queryUrl keep the last queryLink arguments so resendLinkQuery can repeat that
     * request.
     */
    private int requestFun;
    private String queryUrl;
    private QueryLinkCallback queryCallback;
    private YfLinkerKit.LinkerCallBack linkerCallback;
    /**
     * Heartbeat period in seconds; the default 30 gives a 30000 ms delay between heartbeat frames.
     */
    public int heartbeatInterval = 30;
    private String lastLinkJson;
    /**
     * The last frame given to sendCommonMessage that has not been flushed; reconnect resends it,
     * so only the most recent unsent frame survives a reconnect.
     */
    private RtmpAck pendingMessage;

    public LinkerServerController(LinkerServerListener listener) {
        this.listener = listener;

        // Reads and writes get separate threads at audio priority so a blocking readByte never
        // holds up sends.
        readThread = new PriorityHandlerThread("LinkerServerController:ReadHandler", Process.THREAD_PRIORITY_AUDIO);
        readThread.start();
        readHandler = new Handler(readThread.getLooper(), readCallback);

        writeThread = new PriorityHandlerThread("LinkerServerController:WriteHandler", Process.THREAD_PRIORITY_AUDIO);
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper(), writeCallback);

        // Starts unconnected; the first queued message connects it through connectSocket.
        socket = new Socket();

    }

    public void sendMessage(String json) {
        // 处理 send message 消息，因为需要保证同步连接主播socket
        writeHandler.obtainMessage(commonMessageWhat, json).sendToTarget();
    }

    /**
     * Runs on the write thread before every message. If not released and the socket is unconnected
     * or has a shut-down side, it connects with TIMEOUT; otherwise it reuses the open streams.
     * Because a failure sleeps one second and loops, the write thread stays here until a connect
     * succeeds or released becomes true.
     */
    private void connectSocket() {
        while (true) {
            try {
                if (!released) {
                    if (!socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
                        Logger.debug(logTag, "connect");
                        // The host is the text before the colon and the port the number after it,
                        // so the constant must hold host:port.
                        String ip = DISPATCHER_ADDRESS.split(":")[0];
                        int port = Integer.valueOf(DISPATCHER_ADDRESS.split(":")[1]);
                        socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
                        Logger.debug(logTag, "connected");
                        connected = true;

                        // Streams are rebuilt for each connection; the read loop captures
                        // dataInput when it starts, so it must be set before the read request
                        // below.
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();

                        dataInput = new DataInputStream(inputStream);
                        dataOutput = new DataOutputStream(outputStream);
                        Logger.debug(logTag, "---socket :" + socket.hashCode());
                        Logger.debug(logTag, "---mDataOutputStream :" + dataOutput.hashCode());
                    }

                    // 10086 tells the read thread to start its blocking loop. readerStarted is set
                    // here, on the write thread, so no second loop is asked for on the same stream.
                    if (!readerStarted) {
                        readerStarted = true;
                        readHandler.sendEmptyMessage(10086);
                    }

                }
                break;
            } catch (Exception e) {
                connected = false;
                // A failed connect closes the socket, so the next attempt needs a new one.
                socket = new Socket();
                SystemClock.sleep(1 * 1000);
                e.printStackTrace();
            }
        }
    }

    private Handler.Callback writeCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Connecting first makes a queued frame wait while the dispatcher is unreachable, and
            // frames leave in the order they were queued.
            connectSocket();
            // The what-value is passed on as the frame type byte; 333 is the final release queued
            // by requestRelease.
            switch (msg.what) {
                case  commonMessageWhat:
                    sendCommonMessage(commonMessageWhat, (String) msg.obj);
                    break;

                case linkNotifyWhat:
                    sendCommonMessage(linkNotifyWhat, (String) msg.obj);
                    break;

                case heartbeatWhat:
                    sendHeartBeatPacket(heartbeatWhat);
                    break;
                case streamerMessageWhat:
                    sendCommonMessage(streamerMessageWhat, (String) msg.obj);
                    break;
                case 333:
                    release(true);
                    break;

                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Writes the type byte and a zero short, the same layout as a frame whose UTF string is empty.
     * A failure does not reconnect at once: it empties both queues and lets resendLinkQuery decide
     * from the room's state.
     */
    private void sendHeartBeatPacket(int dataType) {
        Logger.debug(logTag, "sendHeartBeat start " + dataOutput);
        try {
            // 心跳包：类型字节加长度0
            dataOutput.writeByte(dataType);
            dataOutput.writeShort(0);
            dataOutput.flush();
            Logger.debug(logTag, "sendHeartBeat end");

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "sendHeartBeat fail! ");
            connected = false;

            // Queued sends are dropped here; whether a reconnect follows depends only on the query
            // outcome.
            writeHandler.removeCallbacksAndMessages(null);
            readHandler.removeCallbacksAndMessages(null);

            resendLinkQuery();
        }
    }

    // 使用查询连麦接口，查询连麦操作者
    // 用来重新恢复连麦状态
    private void resendLinkQuery() {
        // Reuses the request code, URL and linker callback from the last queryLink call; before
        // any such call they are 0 and null.
        queryLink(requestFun, queryUrl, new QueryLinkCallback() {


            @Override
            public void onSuccess(boolean success, List<LinkerMember> members) {

                // A query that finds the room closed is treated as the streamer having left. The
                // controller stays released and the app is told through onStreamerQuit.
                if (!success) {
                    Logger.debug(logTag, "zb disconnect!");
                    released = true;
                    linkerCallback.onStreamerQuit();
                } else {
                    if (!finalRelease) {
                        // A live room, or a query that gets no answer, leads to a non-final
                        // release and a reconnect that restarts heartbeats and resends any pending
                        // frame.
                        release(false);
                        Logger.debug(logTag, "send heartbeat fail! try reconnect!");
                        reconnect(true);
                    }
                }

            }

            // Without an answer the link is taken to stand, so the controller reconnects.
            @Override
            public void onFailed(int errorCode) {
                onSuccess(true, null);
            }

            @Override
            public void onError(Exception e) {
                onSuccess(true, null);
            }

        }, this, linkerCallback);

    }

    /**
     * Opens a fresh socket and restores the session. The guards stop a second concurrent attempt
     * and any attempt after a final release. On failure it retries every second until it connects
     * or finalRelease is set.
     */
    private void reconnect(boolean isReSendHeartBeat) {
        Logger.debug(logTag, "mFinalRelease: " + finalRelease);
        // Retries in a loop, not by recursion, so a long outage does not grow the stack.
        while (true) {
            if (connected || reconnecting || finalRelease) {
                return;
            }
            reconnecting = true;
            Logger.debug(logTag, "linker disconnect! retry!sendHeartBeat:" + isReSendHeartBeat);
            try {
                socket = new Socket();
                // released is cleared so connectSocket and the new read loop work again on the new
                // socket.
                released = false;
                Logger.debug(logTag, "tryToReconnect");
                if (!connected || !socket.isConnected()) {
                    Logger.debug(logTag, "connect start isConnected: " + socket.isConnected());
                    String ip = DISPATCHER_ADDRESS.split(":")[0];
                    int port = Integer.valueOf(DISPATCHER_ADDRESS.split(":")[1]);
                    socket.connect(new InetSocketAddress(ip, port), TIMEOUT);

                    Logger.debug(logTag, "connect end isConnected: " + socket.isConnected());
                    connected = true;

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    dataInput = new DataInputStream(inputStream);
                    dataOutput = new DataOutputStream(outputStream);
                    Logger.debug(logTag, "---socket :" + socket.hashCode());
                    Logger.debug(logTag, "---mDataOutputStream :" + dataOutput.hashCode());

                }

                // release cleared readerStarted, so a fresh read loop starts on the new stream.
                if (!readerStarted) {
                    readerStarted = true;
                    readHandler.sendEmptyMessage(10086);
                }

            } catch (Exception e) {
                e.printStackTrace();
                SystemClock.sleep(1 * 1000);
                // reconnecting is reset before the next attempt so that the guard at the top lets
                // the retry through.
                reconnecting = false;
                continue;

            }
            break;

        }

        // Example: a write fails, release(false) empties the queues, the connect succeeds on the
        // third try about two seconds later, heartbeats restart at heartbeatInterval and the frame
        // in pendingMessage is written again.
        reconnecting = false;
        if (isReSendHeartBeat) {
            startHeartBeat(heartbeatInterval);
        }
        if (pendingMessage != null) {
            sendCommonMessage(pendingMessage.getAck(), pendingMessage.getRtmp());
        }
    }

    /**
     * Records the frame as pending before writing and clears it only after flush, so a frame that
     * throws mid-write stays pending for reconnect. writeUTF prefixes a two-byte length, so the
     * encoded JSON must fit in 65535 bytes.
     */
    private void sendCommonMessage(int dataType, String json) {
        Logger.debug(logTag, "sendCommonMessage start");
        pendingMessage = new RtmpAck(dataType, json);
        try {

            Logger.debug(logTag, "mDataOutputStream " + dataOutput + " json: " + json);

            // With no data stream nothing is written and the frame stays pending.
            if (dataOutput != null) {
                dataOutput.writeByte(dataType);
                dataOutput.writeUTF(json);
                dataOutput.flush();
                Logger.debug(logTag, "sendCommonMessage end");
                pendingMessage = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // After a final release a write error is only logged.
            if (!finalRelease) {
                release(false);
                Logger.debug(logTag, "sendCommonMessage fail! try reconnect!");
                reconnect(true);
            }
        }

    }

    /**
     * Only code 10086, sent when a connection is made, starts readServerResponses, and that loop
     * then occupies the read thread until it ends.
     */
    Handler.Callback readCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10086:
                    readServerResponses();
                    break;

                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Blocks on one frame at a time: a type byte, then a UTF string. Type 3 goes to
     * onRequestLinkResponse and type 4 to onReceiveType4Msg; other types, such as heartbeat-shaped
     * frames, are read and dropped. The loop ends when released is set, connected is false or a
     * read throws, as it does when release closes the stream.
     */
    private void readServerResponses() {

        // The stream this loop reads, so that a failure is matched to the socket it came from.
        final DataInputStream in = dataInput;

        while (!released) {

            if (!connected) {
                break;
            }

            try {
                // read
                Logger.debug(logTag, "startReadServerResponse start");
                byte dataType = in.readByte();
                Logger.debug(logTag, "DATA_TYPE: " + dataType);
                String json = in.readUTF();
                Logger.debug(logTag, "json: " + json);

                switch (dataType) {
                    //请求连麦返回信息
                    case 3:
                        listener.onRequestLinkResponse(json);
                        break;

                    case 4:
                        listener.onReceiveType4Msg(json);
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (!finalRelease) {
                    // The write thread owns the socket: it releases and reconnects only while this
                    // stream is still the current one, so the read thread opens no second socket,
                    // closes none that the write thread has just opened and writes no frame.
                    writeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // After a release dataInput is null or belongs to a newer socket, so a
                            // read failure caused by that release starts no second reconnect.
                            if (!finalRelease && in == dataInput) {
                                release(false);
                                Logger.debug(logTag, "startReadServerResponse fail! try reconnect!");
                                reconnect(true);
                            }
                        }
                    });
                }
                break;
            }
            Logger.debug(logTag, "startReadServerResponse end");
            // After every frame the loop sleeps one second before reading the next one.
            SystemClock.sleep(1 * 1000);
        }

    }

    /**
     * Sets the flags on the caller's thread so connectSocket and the read loop stop at once, then
     * queues the final release behind the messages already queued.
     */
    public void requestRelease() {
        released = true;
        finalRelease = true;
        writeHandler.obtainMessage(333, "").sendToTarget();

    }

    /**
     * Non-final releases come from the error paths just before a reconnect; a final one also drops
     * the pending frame and quits both loopers, after which no message is handled. Closing the
     * streams also makes a blocked readByte on the read thread throw.
     */
    public void release(boolean isFinalRelease) {
        Logger.debug(logTag, "release");
        finalRelease = isFinalRelease;
        released = true;
        connected = false;
        // Cleared here so the next connect starts a read loop on the new stream.
        readerStarted = false;
        // The following removeCallbacksAndMessages(null) also removes every queued send, so the
        // heartbeat chain and queued frames are gone until startHeartBeat and new sends run.
        writeHandler.removeCallbacks(heartBeatTask);
        writeHandler.removeCallbacksAndMessages(null);
        readHandler.removeCallbacksAndMessages(null);

        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (dataOutput != null)
                dataOutput.close();
            if (dataInput != null)
                dataInput.close();
            if (socket != null)
                socket.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        outputStream = null;
        inputStream = null;
        dataOutput = null;
        dataInput = null;
        socket = null;

        // 如果连这个包发不出去，就算了。
        if (isFinalRelease) {
            pendingMessage = null;
            readThread.quit();
            writeThread.quit();
        }

    }

    // push 用户信息给对方
    public void notifyLinkToStreamer(String json) {
        Logger.debug(logTag, "notifyLinkToStreamer json: " + json);
        lastLinkJson = json;
        // 使用writeHandler操作
        writeHandler.obtainMessage(linkNotifyWhat, json).sendToTarget();
    }

    /**
     * Replaces any running heartbeat chain; the first heartbeat is queued at once and later ones
     * every interval seconds.
     */
    public void startHeartBeat(int interval) {
        Logger.debug(logTag, "sendHeartBeat " + interval);
        heartbeatInterval = interval;
        writeHandler.removeCallbacks(heartBeatTask);
        writeHandler.post(heartBeatTask);
    }

    // heart beat
    private Runnable heartBeatTask = new Runnable() {

        @Override
        public void run() {
            Logger.debug(logTag, "sendHeartBeatMessage");
            writeHandler.obtainMessage(heartbeatWhat, "").sendToTarget();
            writeHandler.postDelayed(heartBeatTask, heartbeatInterval * 1000);
        }
    };

    /**
     * 查询连麦
     *
     * @param requestFun
     * @param queryUrl
     * @param callback
     * @param controller
     * @param linkerCallBack
     */
    public void queryLink(int requestFun, String queryUrl, QueryLinkCallback callback, LinkerServerController controller, YfLinkerKit.LinkerCallBack linkerCallBack) {
        // 重连会用
        this.requestFun = requestFun;
        // The request code and URL are stored so resendLinkQuery can repeat the same query after
        // a heartbeat failure.
        this.queryUrl = queryUrl;
        queryCallback = callback;
        this.linkerCallback = linkerCallBack;
        HttpUtil.get(requestFun, queryUrl, callback, controller, listener);
    }


    /**
     * Queued with code 4, the same frame type as notifyLinkToStreamer.
     */
    public void sendStopLinkMessage(String json) {
        Logger.debug(logTag, "sendStopLinkMsgToHost: " + json);

        writeHandler.obtainMessage(stopLinkWhat, json).sendToTarget();
    }


    /**
     * onRequestLinkResponse and onReceiveType4Msg are called on the read thread, for frame types 3
     * and 4.
     */
    public interface LinkerServerListener {

        /**
         * 接收到Server返回的请求连麦信息
         *
         * @param json
         */
        void onRequestLinkResponse(String json);

        /**
         * 获取到streamerInfo信息
         */
        void onGetStreamerInfo(String json);

        /**
         * 收到server发来的类型4消息
         * json为推流端发来的停止连麦请求或者action
         */
        void onReceiveType4Msg(String json);


    }
}
