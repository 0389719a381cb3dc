package com.talvefen.app.service;

import android.content.Context;

import com.talvefen.app.fragment.RealTimeFragment;

import app.device.DeviceCommandSender;
import app.device.DeviceMessageHandler;
import app.util.HexUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Channel handler SocketClient installs: starts the handshake on connect, hands every read to
 * DeviceMessageHandler, and reconnects when the channel is lost or fails.
 */
public class ClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static volatile boolean active = true;
    private final SocketClient client;
    private final Context context;

    public ClientHandler(SocketClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // A reconnect after a loss skips the handshake.
        if (SocketClient.isConnected()) {
            SocketClient.setConnected(false);
            return;
        }
        DeviceMessageHandler.setCommand(0, 0);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DeviceCommandSender.startHandshake(client);
            }
        };
        new Timer().schedule(task, 100);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) throws Exception {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        DeviceMessageHandler.onMessageReceived(context, client, bytes);

        // While recording, a status frame keeps the scanning command armed.
        if (RealTimeFragment.isRecording()) {
            String msg = HexUtils.bytesToHex(bytes).replaceAll(" ", "");
            if (msg.length() >= 28 && msg.startsWith("53") && msg.substring(24, 28).equals("5254")) {
                DeviceMessageHandler.setCommand(2000, 0);
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        SocketClient.setConnected(true);
        reconnect(ctx, 500);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (!TalvefenService.isWifiConnected()) {
            return;
        }
        SocketClient.setConnected(true);
        cause.printStackTrace();
        reconnect(ctx, 1000);
    }

    private void reconnect(ChannelHandlerContext ctx, long delay) {
        final EventLoop eventLoop = ctx.channel().eventLoop();
        eventLoop.schedule(new Runnable() {
            @Override
            public void run() {
                client.connect();
            }
        }, delay, TimeUnit.MILLISECONDS);
        ctx.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Idle events need no action; the writer-idle check of the older handler had no effect.
        if (!(evt instanceof IdleStateEvent)) {
            super.userEventTriggered(ctx, evt);
        }
    }
}
