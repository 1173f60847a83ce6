/*
 * Runs a line-oriented serial protocol over whichever ISerialDevice BleDeviceManager installs.
 * Outgoing messages are split into 16-character chunks: sendData sends the first, and each write
 * confirmation in onDataSent schedules the next after a delay. When the buffer is empty, flagSent
 * is set. Incoming fragments build up in recvBuffer until a CRLF appears, which sets flagReceived.
 * reqResp and waitForResp poll these flags until a line arrives or the MyApplication timeout
 * expires, while startDataTransfer returns at once and reports through the UI callback.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.talrobex.gpreader.MyApplication;
import com.talrobex.gpreader.lairdtoolkit.serialdevice.SerialManagerUiCallback;

// 串行通信管理器
public class SerialManager {
    private static final String RECV_MSG_TERMINATOR = "\r\n"; // 接收消息结束符
    /**
     * Example: a 40-character message goes out as 16, 16 and 8 characters, each sent after the
     * previous write is confirmed.
     */
    private static final int SEND_MSG_CHUNK_SIZE = 16; // 发送块尺寸

    private StringBuffer recvBuffer = new StringBuffer(); // 接收缓存
    private StringBuffer sendBuffer = new StringBuffer(); // 发送缓存

    /**
     * Both are volatile because the polling loops in reqResp and waitForResp read them without a
     * lock while GATT callbacks set them.
     */
    private volatile boolean flagReceived = false; // 已接收到一条完整的（一行数据）消息
    private volatile boolean flagSent = false; // 最近一次的消息发送完成，完整的消息需要分为多次发送

    private Object recvLock = new Object(); // 接收锁
    private Object sendLock = new Object(); // 发送锁

    /**
     * The no-argument Handler binds to the Looper of the thread that builds SerialManager, so
     * delayed chunk sends run on that thread.
     */
    protected Handler sendDataHandler = new Handler();

    private ISerialDevice serialDevice = null; // 实际与所连的蓝牙设备连接并传输数据

    private MyApplication theApp = MyApplication.getInstance(); // Reference to Application for referencing threadTimeout
    private BleDeviceManager bleDeviceManager; // 蓝牙设备管理器

    private SerialManagerUiCallback callback = null; // told of data received and messages sent
    /**
     * Last message passed to sendData; it is reported to onUiSendDataSuccess once all its chunks
     * are confirmed.
     */
    private String sendingMessage = "";

    public SerialManager() {
        bleDeviceManager = new BleDeviceManager(this);
    }

    public interface ISerialDevice {
        void setSerialManager(SerialManager serialManager);
        boolean SendData(String data); // 需要实现该方法，借此将数据发给设备
    }

    // 设置实际通信的ISerialDevice
    public void addSerialDevice(ISerialDevice dev) {
        this.serialDevice = dev;
        dev.setSerialManager(this);
    }

    // 重新开始
    public void reset() {
        synchronized (sendLock) { // a delayed chunk send sees either the old state or the new
            serialDevice = null;

            // Fresh buffers discard partial lines and unsent chunks left over from the lost link.
            recvBuffer = new StringBuffer();
            sendBuffer = new StringBuffer();

            flagReceived = false;
            flagSent = false;
        }
    }

    public BleDeviceManager getBleDeviceManager() {
        return bleDeviceManager;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bleDeviceManager.getBluetoothDevice();
    }

    public void setCallback(SerialManagerUiCallback cb) {
        this.callback = cb;
    }

    public SerialManagerUiCallback getCallback() {
        return callback;
    }

    /**
     * Sends a message without waiting: its completion and the reply reach the callback.
     */
    public void startDataTransfer(String data) {
        theApp.getBleActiveTimeout().renew();
        // Unlike reqResp, nothing polls for the reply here; it reaches callback.onUiReceiveData
        // one fragment at a time.
        sendData(data);
    }

    public void onDataSent() {
        synchronized (sendLock) { // 为了在多线程的程序中实现对共享数据的同步访问
            if (sendBuffer.length() > 0) {
                // 根据固件版本控制发送间隔：固件版本>=30（NUS服务）时为10ms，否则（VSP服务）为50ms
                int interval = theApp.getSoftwareVersion() >= 30? 10 : 50;
                // Example: software version 25 gives a 50 ms gap before the next chunk, and
                // version 30 gives 10 ms.
                sendDataHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Under sendLock, and nothing is sent once reset has emptied the buffer.
                        trySendDataChunk();
                    }
                }, interval);
            } else {
                // Reached on the confirmation of the last chunk, because sending that chunk
                // emptied the buffer.
                flagSent = true;
                if (callback != null) {
                    callback.onUiSendDataSuccess(sendingMessage);
                }
            }
        }
    }

    public void onDataReceived(String data) {
        theApp.getBleActiveTimeout().renew();

        synchronized (recvLock) {
            /**
             * 接收到的一行数据可能分多次到达，追加新数据，
             * 找到RECV_MSG_TERMINATOR即表示一行接收完成
             * Lines leave the buffer only when tryPickUpReceivedData reads them or sendData clears it.
             */
            recvBuffer.append(data);

            // The whole buffer is searched, so a CRLF split across two fragments is still found
            // once both have arrived.
            int iIndexRcvMsgEnd = recvBuffer.indexOf(RECV_MSG_TERMINATOR);
            if (iIndexRcvMsgEnd >= 0) {
                flagReceived = true;
            }

        }
        if (callback != null) {
            // The callback gets each raw fragment, not whole lines.
            callback.onUiReceiveData(data);
        }
    }

    private void trySendDataChunk() {
        synchronized (sendLock) {
            // A length of zero means reset or a newer sendData emptied the buffer meanwhile;
            // flagSent is then set and nothing is written.
            int iSndLen = Math.min(sendBuffer.length(), SEND_MSG_CHUNK_SIZE);

            if (iSndLen > 0) {
                serialDevice.SendData(sendBuffer.substring(0, iSndLen));
                sendBuffer.delete(0, iSndLen);
            } else {
                flagSent = true;
            }
        }
    }

    private String tryPickUpReceivedData() {
        String sRspPacket = null;

        if (flagReceived) { // 检测完成接收一次，返回数据
            synchronized (recvLock) {
                int iRcvMsgLen = recvBuffer.indexOf(RECV_MSG_TERMINATOR);
                // Example: the buffer OK\r\nAB yields OK, leaves AB and clears flagReceived.
                sRspPacket = recvBuffer.substring(0, iRcvMsgLen);

                // Delete data from buffer
                recvBuffer.delete(0, iRcvMsgLen + RECV_MSG_TERMINATOR.length());

                // To prevent the case that more than one packet in the input buffer.
                int iIndexRcvMsgEnd = recvBuffer.indexOf(RECV_MSG_TERMINATOR);
                flagReceived = (iIndexRcvMsgEnd >= 0);
            }
        }

        return sRspPacket;
    }

    private void sendData(String data) {
        synchronized (sendLock) {
            // Replaces any message still being chunked; its remaining chunks are discarded.
            flagSent = false;
            sendingMessage = data;

            sendBuffer.delete(0, sendBuffer.length()); // Clear buffer
            sendBuffer.append(data);
        }
        synchronized (recvLock) {
            // Clears old input, so the next line picked up is the reply to this message.
            recvBuffer.delete(0, recvBuffer.length()); // Clear buffer
            flagReceived = false;
        }

        synchronized (sendLock) {
            // Only the first chunk is sent here; the rest follow from onDataSent. An empty message
            // sets flagSent at once without any write.
            int iSndLen = Math.min(sendBuffer.length(), SEND_MSG_CHUNK_SIZE);

            if (iSndLen > 0) {
                serialDevice.SendData(sendBuffer.substring(0, iSndLen));
                sendBuffer.delete(0, iSndLen);
            } else {
                flagSent = true;
            }
        }
    }

    // 发送数据，并在指定时间内等待发送完成和回复
    public String reqResp(String requestMessage, int iTimeout) {
        theApp.getBleActiveTimeout().renew(); // 更新连接活动时间，确保其不被自动断开

        sendData(requestMessage);

        theApp.startTimeout(iTimeout); // 开始计时

        String sRsp = null;
        // Polls without sleeping and takes a reply only once flagSent shows every chunk was
        // confirmed. It returns null on timeout.
        while (!theApp.isTimeout()) { // 设置最多等待时间，在该时间内等待数据发送完成
            if (flagSent) {
                // 尝试从串口缓存中获取数据
                sRsp = tryPickUpReceivedData();
                if (sRsp != null) {
                    theApp.clearTimeout(); // 取得数据则停止计时并退出循环
                    break;
                }
            }
        }

        return sRsp;
    }

    // 在指定时间内等待数据到达并在串口中取回
    public String waitForResp(int iTimeout) {
        theApp.getBleActiveTimeout().renew();

        theApp.startTimeout(iTimeout);

        String sRsp = null;
        // Sends nothing and clears no buffers, so a line already buffered is returned at once.
        while (!theApp.isTimeout()) {
            sRsp = tryPickUpReceivedData();
            if (sRsp != null) {
                theApp.clearTimeout();
                break;
            }
        }

        return sRsp;
    }
}
