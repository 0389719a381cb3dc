/*
 * Keeps one TCP connection to a device using Netty and lets the rest of the app write raw text or
 * bytes to it. connect() builds a fresh Bootstrap on a background thread and waits for the connect
 * to finish. Its listener either marks the link up and notifies the service, or schedules another
 * connect() one second later, so failed attempts repeat. The channel future and the connected flag
 * are static, so the static sendText() and isConnected() reach whichever instance connected last.
 * disconnect() closes the channel and then shuts down the event loop group, which the next
 * connect() rebuilds.
 */
package com.talvefen.app.service;

import android.content.Context;

import com.talvefen.app.fragment.RealTimeFragment;

import app.device.DeviceMessageHandler;
import app.util.AppUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public class SocketClient {

    private String host;
    private int port;
    private volatile Context context;
    /**
     * Static and shared by every instance. connect() nulls it before each attempt, so sends made
     * during an attempt are silently dropped and isChannelActive() returns false.
     */
    private static volatile  ChannelFuture channelFuture = null;

    /**
     * Written by the connect listener on a Netty thread and by disconnect(); it is not volatile.
     */
    private static boolean connected = false;
    private Bootstrap bootstrap;
    private volatile EventLoopGroup eventLoopGroup;

    public SocketClient(Context context, String host, int port) {

        this.host = host;
        this.port = port;
        this.context = context;

        // A group of 200 threads. disconnect() nulls it after shutdown, and connect() creates a
        // new one when it finds it null.
        eventLoopGroup = new NioEventLoopGroup(200);
    }

    public static boolean isConnected(){
        return connected;
    }

    public static void setConnected(boolean value){
        connected = value;
    }

    /**
     * Runs on a new plain thread because awaitUninterruptibly() blocks until the attempt ends.
     * Every failed attempt calls connect() again, which starts yet another thread, so retries go
     * on until one succeeds.
     */
    public void connect() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if(eventLoopGroup == null)
                    eventLoopGroup = new NioEventLoopGroup(200);

                channelFuture = null;
                initBootstrap();
                try {
                    channelFuture = bootstrap.connect(new InetSocketAddress(host,
                            port)).awaitUninterruptibly();

                    // After the wait the future is already complete, so Netty calls this listener
                    // right away, on success or failure.
                    channelFuture.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {

                            if (future.isSuccess()){

                                connected = true;
                                // Command 990000 with order 6 is the code TalvefenService handles
                                // by copying isChannelActive() into its clientConnected flag.
                                AppUtils.sendServiceCommand(context, 990000, 6);
                                if(RealTimeFragment.isRecording())
                                    AppUtils.sendActivityCommand(context, 100002, 1);
                            }
                            else{

                                connected = false;

                                // The retry runs on the failed channel's event loop, which belongs
                                // to eventLoopGroup, so it stops being possible once that group is
                                // shut down.
                                future.channel().eventLoop().schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect();
                                    }
                                }, 1000, TimeUnit.MILLISECONDS);                           //断点重连
                            }
                        }
                    });

                } catch (Exception e) {

                }
            }
        }).start();

    }

    /**
     * The channel is closed before the group is shut down, and both calls wait with sync(). All
     * three branches repeat the same group shutdown and activity notice, so an exception from
     * close() still tears the group down. The last two lines run on every path.
     */
    public void disconnect() {

        try {
            if (channelFuture != null){
                channelFuture.channel().close().sync();
                channelFuture = null;
            }
            if (eventLoopGroup != null){

                try {

                    eventLoopGroup.shutdownGracefully().sync();
                    eventLoopGroup = null;
                } catch (Exception e){};

                if(AppUtils.isAppForeground(context)){
                    AppUtils.sendActivityCommand(context, 99999, 0);
                }

                System.out.println("---断开---1:--");
            }
        } catch (Exception e) {

            if (eventLoopGroup != null){

                try {

                    eventLoopGroup.shutdownGracefully().sync();
                    eventLoopGroup = null;
                } catch (Exception e1){};

                if(AppUtils.isAppForeground(context)){
                    AppUtils.sendActivityCommand(context, 99999, 0);
                }

                System.out.println("---断开---2:--");
            }
        } catch (Throwable e) {
            if (eventLoopGroup != null){

                try {

                    eventLoopGroup.shutdownGracefully().sync();
                    eventLoopGroup = null;
                } catch (Exception e2){};

                if(AppUtils.isAppForeground(context)){
                    AppUtils.sendActivityCommand(context, 99999, 0);
                }

                System.out.println("---断开---3:--");
            }
        }
        connected = false;
        DeviceMessageHandler.setCommand(0,0);
    }

    /**
     * Must run after eventLoopGroup is non-null. connect() makes sure of that before calling it.
     */
    public void initBootstrap() {
        bootstrap = new Bootstrap();

        bootstrap.group(eventLoopGroup);

        bootstrap.channel(NioSocketChannel.class);

        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {

                // Idle timeouts of 10 seconds each for read, write and both. The idle events go to
                // the handlers added after it, such as ClientHandler.
                ch.pipeline().addLast(new IdleStateHandler(10, 10, 10));
                ch.pipeline().addLast(new ObjectEncoder());
                // Each channel gets its own ClientHandler, which holds this client and the Android
                // context.
                ch.pipeline().addLast("Handler", new ClientHandler(SocketClient.this, context));
            }
        });

        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);//长连接
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
    }

    /**
     * Reads the volatile field once, so a concurrent connect() or disconnect() that nulls it
     * cannot cause a null dereference between the check and the call.
     */
    public boolean isChannelActive(){
        ChannelFuture future = channelFuture;
        if(future != null)
            return future.channel().isActive();
        else
            return false;
    }

    /**
     * Encodes with the platform default charset and sends no delimiter. It does nothing when no
     * future exists and does not check whether the channel is active. A ByteBuf is not
     * Serializable, so ObjectEncoder lets it through unchanged.
     */
    public static void sendText(String src){
        ChannelFuture future = channelFuture;
        if(future != null){
            byte[] data = src.getBytes();
            ByteBuf buffer = Unpooled.buffer(data.length);
            buffer.writeBytes(data);
            future.channel().writeAndFlush(buffer);
        }
    }

    /**
     * The same write path as sendText(), for bytes that are already encoded. The array is copied
     * into a new unpooled buffer.
     */
    public void sendBytes(byte[] data){
        ChannelFuture future = channelFuture;
        if(future != null){
            ByteBuf buffer = Unpooled.buffer(data.length);
            buffer.writeBytes(data);
            future.channel().writeAndFlush(buffer);
        }
    }
}
