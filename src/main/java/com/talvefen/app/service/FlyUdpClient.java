/*
 * Talks UDP to one fixed host and port. connectUdp opens and connects a socket and starts a thread
 * that waits for a reply, and sendMsgData sends strings through the same socket. connectUdp must
 * succeed first, because it sets the address and the socket that both other paths use.
 */
package com.talvefen.app.service;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 连接到网路
 */

public class FlyUdpClient {

    /***********  UDP通信  ***********/
    private static final String TAG = "FlyUdpClient";
    private static final String SERVER_HOST = "192.168.1.145";
    private static final int SERVER_PORT = 10000;
    private DatagramSocket dSocket = null;

    private InetAddress address = null;
    private ReceiveThread mReceiveThread;

    public void connectUdp() {
        // A new socket and receive thread are created only when no socket exists or the old one is
        // closed, so repeated calls reuse an open socket.
        if (dSocket == null || dSocket.isClosed()) {
            try {
                address = InetAddress.getByName(SERVER_HOST);
                dSocket = new DatagramSocket();
                dSocket.connect(address, SERVER_PORT);
                mReceiveThread = new ReceiveThread();        //实例接收消息线程，并启动监听
                mReceiveThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMsgData(String str) {
        try {
            // 发送数据
            byte[] outBuff = str.getBytes();
            // The bytes come from String.getBytes, which uses the platform default charset.
            final DatagramPacket dPacket = new DatagramPacket(outBuff, outBuff.length,
                    address, SERVER_PORT);
            dSocket.send(dPacket);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Reads a single datagram of at most 512 bytes and logs it with the zero padding
            // trimmed, after which the thread ends, so later datagrams are not read.
            if (dSocket == null || dSocket.isClosed()) return;

            try {
                // 接收数据
                byte[] inBuff = new byte[512];
                DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length, address, SERVER_PORT);
                dSocket.receive(inPacket);
                String msg = new String(inPacket.getData()).trim();
                Log.e("ConnectManager:====", "receive msg data is:" + msg);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
