/*
 * Netty inbound handler for the socket link to the device. Each received frame is copied out of
 * its buffer and handed to DeviceMessageHandler; while RealTimeFragment is recording, a frame
 * whose hex text starts with 53 and holds 5254 at characters 24 to 27 also sets command 2000. When
 * the channel goes inactive, or throws while Wi-Fi is up, the handler sets SocketClient's
 * connected flag to true and schedules mClient.connect() on the channel's event loop.
 * channelActive reads that flag to decide whether to send a handshake. The client and context are
 * static, so they are shared by every instance, including the one getInstance builds.
 */
package com.talvefen.app.service;

import android.content.Context;
import android.util.Log;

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

public class ClientHandler extends SimpleChannelInboundHandler {
	
    private static final String TAG = "ClientHandler";
    private static SocketClient mClient;
    private static Context mContext;
    private StringBuffer sb=new StringBuffer();
	private boolean isSendRStatus=false;
	private static ClientHandler instance;
	private static boolean isStopThread;
    
    public ClientHandler(SocketClient client , Context context) {
    	mClient = client;
    	mContext = context;
    	
    }
    
    public static void setActive(boolean active){
    	ClientHandler.isStopThread=!active;
    }
    
    public static ClientHandler getInstance(){
    	if(instance==null){
	    	instance=new ClientHandler(mClient,mContext);
    	}
    	return instance;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        SocketClient.setConnected(true);
        
        // The reconnect is scheduled on the channel's own event loop 500 ms ahead, before
        // ctx.close() runs.
        final EventLoop eventLoop = ctx.channel().eventLoop();
		eventLoop.schedule(new Runnable() {
			@Override
			public void run() {
				mClient.connect();
			}
		}, 500L, TimeUnit.MILLISECONDS);
		ctx.close();
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
    	super.channelActive(ctx);
    	// A true flag, set by channelInactive or exceptionCaught before they reconnect, is reset
    	// here and no handshake is sent. Otherwise the command state is reset and a handshake goes
    	// out 100 ms later from a one-shot Timer that cancels itself.
    	if(SocketClient.isConnected()) {
    		SocketClient.setConnected(false);
    		return;
    	}else {
    		DeviceMessageHandler.setCommand(0, 0);
    	}
    	
        Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				DeviceCommandSender.startHandshake(mClient);
				timer.cancel();
			}
		};
		timer.schedule(task, 100);
    }

    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	Log.d(TAG, "出现异常关闭连接...");
    	// With Wi-Fi down the exception is neither printed nor acted on: no reconnect is scheduled
    	// and the context is not closed here.
    	if(!TalvefenService.isWifiConnected()) {
    		return;
    	}
    	SocketClient.setConnected(true);
    	cause.printStackTrace();
    	
    	final EventLoop eventLoop = ctx.channel().eventLoop();
    	eventLoop.schedule(new Runnable() {
    		@Override
    		public void run() {
    			mClient.connect();
    		}
    	}, 1000L, TimeUnit.MILLISECONDS);
    	ctx.close();
    }
    
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
    	ByteBuf buf = (ByteBuf) msg;
		// SimpleChannelInboundHandler releases the message after channelRead0 returns, so the
		// bytes are copied into an array first.
		byte[] bys = new byte[buf.readableBytes()];
		buf.readBytes(bys);
		DeviceMessageHandler.onMessageReceived(mContext,mClient,bys);
    	String mess = new String(bys, "UTF-8");
    	// A frame whose UTF-8 text is only whitespace stops here, after DeviceMessageHandler has
    	// already received it.
    	Boolean isR = mess.trim().equals("");
    	if(isR){
    		return;
    		
    	}
    	
		//同步链接成功后使用
		if(RealTimeFragment.isRecording()){
			String rmess = HexUtils.bytesToHex(bys).replaceAll(" ", "");
			// At least 28 hex characters are needed so that substring(24, 28) stays in range.
			if(rmess.length()>=28){
					String frameHead=rmess.substring(0,2);
					if(frameHead.equals("53"))
					if(rmess.substring(24, 28).equals("5254")){
						DeviceMessageHandler.setCommand(2000, 0);
					}
			}
		}
    }

    /** 
		* 处理空闲事件
		*/ 
		@Override 
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception { 
			if (evt instanceof IdleStateEvent) { 
			IdleStateEvent e = (IdleStateEvent) evt; 
			String inf = ""; 
				     switch (e.state()) { 
							   case READER_IDLE: 
							    inf = "readIdle"; 
							    break; 
							   case WRITER_IDLE: 
							    inf = "writerIdle"; 
							    break; 
							   case ALL_IDLE: 
								inf = "======all-idle======"; 
				     			break; 
				     } 
				     // Only a writer-idle event leads anywhere, and only while isStopThread is
				     // false, which holds after setActive(true) or before any setActive call. The
				     // call's result is not used.
				     if (inf.equals("writerIdle")) { 
								if(!isStopThread){
									TalvefenService.isClientConnected();
								}
				     }
	        } else { 
				super.userEventTriggered(ctx, evt); 
	        } 
	    } 
    
    /**
     * Overridden with an empty body, so the read-complete event is not passed on to the next
     * handler.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    }
    
}
