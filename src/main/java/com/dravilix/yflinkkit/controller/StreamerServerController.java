/*
 * Keeps the streamer's TCP connection to a fixed dispatcher host and port and exchanges frames of
 * a type byte followed by a DataOutputStream UTF string. Public send methods queue codes for a
 * write thread, which calls ensureSocket before each message and writes the frame with the code as
 * its type byte. On a write error that thread releases the socket and reconnects, resending the
 * frame that failed. A read thread runs one blocking loop per connection and passes type 1, 3 and
 * 4 frames to the StreamerServerListener, handing read errors to the write thread. Heartbeats
 * repeat until stopHeartBeat or a release, and a final release nulls both handlers so the public
 * send methods then do nothing.
 */
package com.dravilix.yflinkkit.controller;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.dravilix.yflinkkit.thread.PriorityHandlerThread;
import com.dravilix.yflinkkit.bean.RtmpAck;
import com.dravilix.yflinkkit.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 主播相关操作，如开启socket、释放socket以及sendMessage
 */
public class StreamerServerController {

    // 真实地址
    private final String DISPATCHER_ADDRESS = "dispatch.example:8301";

    private Socket socket;
    /**
     * Connect timeout of 10000 ms for ensureSocket; reconnect uses its own 5000 ms.
     */
    private static final int TIMEOUT = 10 * 1000;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private final String logTag = "Yf_StreamerServerController";


    private DataOutputStream dataOutput;
    private DataInputStream dataInput;

    /**
     * Not final because a final release sets both handlers to null; every public sender checks for
     * null first.
     */
    private Handler readHandler;
    private final HandlerThread readThread;
    private Handler writeHandler;
    private final HandlerThread writeThread;

    private StreamerServerListener listener;

    /**
     * True once a read loop has been requested for the current stream; release clears it.
     */
    private boolean readerStarted;
    private boolean released;
    private boolean connected;
    /**
     * Heartbeat period in seconds; it stays 0 until startHeartBeat is called.
     */
    private int heartBeatInterval;
    /**
     * The latest frame not yet flushed; reconnect resends it.
     */
    private RtmpAck pendingMessage;
    private boolean reconnecting;
    /**
     * Code 6 is both the Handler what-value and the frame type for status messages.
     */
    private final int statusMessageWhat = 6;
    private boolean finalRelease;

    public StreamerServerController(StreamerServerListener listener) {
        this.listener = listener;

        readThread = new PriorityHandlerThread("StreamerServerController:ReadHandler", Process.THREAD_PRIORITY_AUDIO);
        readThread.start();
        readHandler = new Handler(readThread.getLooper(), readCallback);

        writeThread = new PriorityHandlerThread("StreamerServerController:WriteHandler", Process.THREAD_PRIORITY_AUDIO);
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper(), writeCallback);

        socket = new Socket();
    }


    /**
     * Every public send only queues a message. The write thread connects first and writes frames
     * in the order they were posted. After a final release the sends do nothing.
     */
    public void sendMessage(String json) {
        if (writeHandler != null) {
            writeHandler.obtainMessage(1, json).sendToTarget();
        }
    }

    public void sendLinkRequest(String linkRequest) {
        if (writeHandler != null) {
            // Type 3 carries a link request; incoming type 3 frames go to onReceiveLinkRequest.
            writeHandler.obtainMessage(3, linkRequest).sendToTarget();
        }
    }

    public void sendNewRtmpToLinker(String rtmp) {
        Logger.debug(logTag, "sendNewRtmpToLinker: " + rtmp);
        if (writeHandler != null) {
            // sendStopLinkMessage uses the same type 4, so the two differ only in their JSON.
            writeHandler.obtainMessage(4, rtmp).sendToTarget();
        }
    }

    public void sendStatusMessage(String json) {
        if (writeHandler != null) {
            writeHandler.obtainMessage(statusMessageWhat, json).sendToTarget();
        }
    }

    // 确保消息发送前或者使用的时候是连接状态
    private void ensureSocket() {
        // A failed connect makes a new Socket and retries every second; the loop exits once
        // released is set or, after the sleep, finalRelease is set, so a final release is not held
        // up.
        while (true) {
            try {
                if (!released) {

                    Logger.debug(logTag, "initSocket");
                    // An open socket is reused, so only a first connect or a shut-down side costs
                    // a new connection.
                    if (!socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()) {
                        String ip = DISPATCHER_ADDRESS.split(":")[0];
                        int port = Integer.valueOf(DISPATCHER_ADDRESS.split(":")[1]);

                        socket.connect(new InetSocketAddress(ip, port), TIMEOUT);

                        Logger.debug(logTag, "socket isClosed: " + socket.isClosed());
                        connected = true;
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();

                        // Streams are rebuilt per connection; the read loop captures dataInput
                        // when it starts, so it must be set before the read request.
                        dataOutput = new DataOutputStream(outputStream);
                        dataInput = new DataInputStream(inputStream);
                    }

                    // Starts the read loop once per stream; readerStarted, set here on the write
                    // thread, stops duplicate loops.
                    if (!readerStarted) {
                        readerStarted = true;
                        readHandler.sendEmptyMessage(10086);
                    }

                }
                break;


            } catch (Exception e) {
                e.printStackTrace();
                connected = false;
                // A failed connect closes the socket, so the next attempt needs a new one.
                socket = new Socket();
                SystemClock.sleep(1 * 1000);
                if(finalRelease){
                    break;
                }
            }
        }

    }

    private Handler.Callback writeCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Every message, including heartbeats and the final release, waits here for a
            // connection first; with released set it passes straight through.
            ensureSocket();

            // The what-value is written as the frame type byte: 0 and 1 are sent as given, 3 is a
            // link request, 4 goes to the linker, 5 is a heartbeat and 333 is the final release
            // queued by requestRelease.
            switch (msg.what) {
                case 0:
                    sendCommonMessage(0, (String) msg.obj);
                    break;
                case 1:
                    sendCommonMessage(1, (String) msg.obj);
                    break;

                case 3:// linkRequest
                    sendCommonMessage(3, (String) msg.obj);
                    break;
                case 4:// streamer to linker
                    sendCommonMessage(4, (String) msg.obj);
                    break;
                case 5:
                    sendHeartBeatPacket(5);
                    break;

                case statusMessageWhat:
                    sendCommonMessage(statusMessageWhat, (String) msg.obj);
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
     * buffer结构： 1.flag， 2.length（short），3.string
     *
     * @param flag
     * @param json
     */
    private void sendCommonMessage(int flag, String json) {
        Logger.debug(logTag, "sendCommonMessage start");

        // The frame stays pending until flush succeeds; if the write throws, release(false) and
        // reconnect resend it on the new socket. writeUTF's two-byte length limits the encoded
        // JSON to 65535 bytes.
        pendingMessage = new RtmpAck(flag, json);
        try {
            Logger.debug(logTag, String.format("%s %s %s", flag, json.length(), json));
            // With no data stream nothing is written and the frame is left pending.
            if (dataOutput != null) {

                dataOutput.writeByte(flag);
                dataOutput.writeUTF(json);
                dataOutput.flush();
                pendingMessage = null;
                Logger.debug(logTag, "sendCommonMessage end");
            }

        } catch (Exception e) {
            connected = false;
            e.printStackTrace();
            if (!finalRelease) {
                release(false);
                Logger.debug(logTag, "sendCommonMessage fail! try reconnect!");
                reconnect(true);
            }

        }

    }


    private Handler.Callback readCallback = new Handler.Callback() {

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


    // start reading server responses
    private void readServerResponses() {
        // The stream this loop reads, so that a failure is matched to the socket it came from.
        final DataInputStream in = dataInput;
        // Runs until released is set, connected goes false or a read throws; each frame is a type
        // byte then a UTF string, and types other than 1, 3 and 4 are read and dropped.
        while (!released && connected) {
            try {

                Logger.debug(logTag, "startReadServerResponse start");
                byte dataType = in.readByte();
                Logger.debug(logTag, "DATA_TYPE: " + dataType);
                String json = in.readUTF();
                Logger.debug(logTag, "json: " + json);

                switch (dataType) {
                    // 收到请求连线, enable link response
                    case 1:
                        listener.onEnableLinkResponse(json);
                        break;

                    // 收到别人的连麦请求
                    case 3:

                        listener.onReceiveLinkRequest(json);
                        break;

                    //连麦时候更新rtmp地址消息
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
                            // dataInput is null after a release and a new stream after a
                            // reconnect, so only a failure on the current stream starts a
                            // reconnect.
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
            // Sleeps one second after each frame before reading the next.
            SystemClock.sleep(1 * 1000);
        }

    }


    /**
     * Retries every second, in a loop, until it connects or finalRelease is set. The guard stops
     * overlapping attempts and any attempt after a final release.
     */
    private void reconnect(boolean isReSendHeartBeat) {
        Logger.debug(logTag, "mFinalRelease: " + finalRelease);
        while (true) {
            if (connected || reconnecting || finalRelease) {
                return;
            }

            reconnecting = true;
            Logger.debug(logTag, "zb disconnect! retry!sendHeartBeat:" + isReSendHeartBeat);
            try {
                socket = new Socket();
                // released is cleared so ensureSocket and the new read loop work again.
                released = false;
                Logger.debug(logTag, "tryToReconnect");
                if (!connected || !socket.isConnected()) {
                    Logger.debug(logTag, "connect start isConnected: " + socket.isConnected());
                    String ip = DISPATCHER_ADDRESS.split(":")[0];
                    int port = Integer.valueOf(DISPATCHER_ADDRESS.split(":")[1]);
                    // 5000 ms here, against TIMEOUT's 10000 ms in ensureSocket.
                    socket.connect(new InetSocketAddress(ip, port), 5 * 1000);

                    Logger.debug(logTag, "connect end isConnected: " + socket.isConnected());
                    connected = true;

                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    dataInput = new DataInputStream(inputStream);
                    dataOutput = new DataOutputStream(outputStream);
                    Logger.debug(logTag, "---socket :" + socket.hashCode());
                    Logger.debug(logTag, "---mDataOutputStream :" + dataOutput.hashCode());

                }

                // release cleared readerStarted, so a read loop starts on the new stream.
                if (!readerStarted) {
                    readerStarted = true;
                    readHandler.sendEmptyMessage(10086);
                }

            } catch (Exception e) {
                e.printStackTrace();
                SystemClock.sleep(1 * 1000);
                reconnecting = false;
                continue;
            }
            break;

        }

        // Once connected, heartbeats restart and any pending frame is sent again; with
        // heartBeatInterval 10 a heartbeat is queued at once and then every 10000 ms.
        reconnecting = false;
        if (isReSendHeartBeat) {
            startHeartBeat(heartBeatInterval);
        }
        if (pendingMessage != null) {
            sendCommonMessage(pendingMessage.getAck(), pendingMessage.getRtmp());
        }
    }


    /**
     * Sends the type byte and a zero short, the layout of a frame with an empty UTF string. A
     * failure releases and reconnects directly, with no link query.
     */
    private void sendHeartBeatPacket(int dataType) {
        Logger.debug(logTag, "sendHeartBeatMessage start");

        try {
            // 心跳包：类型字节加长度0
            dataOutput.writeByte(dataType);
            dataOutput.writeShort(0);
            dataOutput.flush();
            Logger.debug(logTag, "sendHeartBeatMessage end");

        } catch (Exception e) {
            connected = false;
            e.printStackTrace();

            if (!finalRelease) {
                release(false);
                Logger.debug(logTag, "sendHeartBeatMessage fail");
                reconnect(true);
            }
        }
    }


    /**
     * Non-final releases come from the error paths before a reconnect. Emptying both queues drops
     * queued frames and the heartbeat task, and closing the streams makes a blocked readByte
     * throw, ending the read loop.
     */
    public void release(boolean isFinalRelease) {
        finalRelease = isFinalRelease;

        released = true;
        connected = false;
        readerStarted = false;
        writeHandler.removeCallbacksAndMessages(null);
        readHandler.removeCallbacksAndMessages(null);

        // After a final release both handlers are null. The public methods that check for null
        // quietly do nothing then; a non-final release keeps them for reconnect.
        if (isFinalRelease) {
            writeHandler = null;
            readHandler = null;
        }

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
            outputStream = null;
            inputStream = null;
            dataOutput = null;
            dataInput = null;
            socket = null;

        } catch (IOException e) {
            e.printStackTrace();

        }

        // Only a final release discards the unsent frame and ends both threads.
        if (isFinalRelease) {
            pendingMessage = null;
            readThread.quit();
            writeThread.quit();
        }

    }


    /**
     * Checked by heartBeatTask on each run; when false the task neither queues a heartbeat nor
     * reposts itself, which ends the chain.
     */
    boolean heartBeatActive;

    // startHeartBeat
    public void startHeartBeat(int interval) {
        Logger.debug(logTag, "sendHeartBeat " + interval);
        heartBeatInterval = interval;
        heartBeatActive = true;
        if (writeHandler != null) {
            writeHandler.removeCallbacks(heartBeatTask);
            writeHandler.post(heartBeatTask);
        }
    }

    /**
     * Takes effect at the next run of heartBeatTask; a heartbeat message already queued is still
     * sent.
     */
    public void stopHeartBeat() {
        heartBeatActive = false;
    }

    private Runnable heartBeatTask = new Runnable() {

        @Override
        public void run() {
            Logger.debug(logTag, "sendHeartBeatMessage");
            if (!heartBeatActive) {
                return;
            }
            if (writeHandler != null) {
                writeHandler.obtainMessage(5, "").sendToTarget();
                // Example: heartBeatInterval 15 reposts the task after 15000 ms.
                writeHandler.postDelayed(heartBeatTask, heartBeatInterval * 1000);
            }

        }
    };


    // 主动停止连麦,向对方发送推流端停止连麦消息
    public void sendStopLinkMessage(String json) {
        Logger.debug(logTag, "sendStopLinkMsgToLinker: " + json);
        if (writeHandler != null) {
            writeHandler.obtainMessage(4, json).sendToTarget();
        }
    }


    /**
     * Sets the flags on the caller's thread so ensureSocket and the read loop stop at once, then
     * queues code 333 behind earlier messages, which still run.
     */
    public void requestRelease() {
        Logger.debug(logTag, "sendReleaseMsg");

        released = true;
        finalRelease = true;

        if (writeHandler != null) {
            writeHandler.obtainMessage(333, "").sendToTarget();
        }
    }


    /**
     * onEnableLinkResponse, onReceiveLinkRequest and onReceiveType4Msg are called on the read
     * thread for frame types 1, 3 and 4.
     */
    public interface StreamerServerListener {

        /**
         * 接收到Server返回的允许连麦推送的信息
         *
         * @param linkResponse
         */
        void onEnableLinkResponse(String linkResponse);

        /**
         * 拉流者连麦请求
         *
         * @param data
         */
        void onReceiveLinkRequest(String data);


        /**
         * 收到server发来的类型4消息，
         * json为主播端第一次发来的rtmp地址
         * 或者停止连麦的信号
         */
        void onReceiveType4Msg(String json);

    }

}
