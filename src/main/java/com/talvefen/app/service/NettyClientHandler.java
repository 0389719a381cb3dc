package com.talvefen.app.service;

import android.content.Context;
import android.util.Log;

import com.talvefen.app.fragment.RealTimeFragment;
import com.talvefen.app.utils.ConverTool;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class NettyClientHandler extends SimpleChannelInboundHandler {
	
    private static final String TAG = "NettyClientHandler";
    private static NettyClient mClient;
    private static Context mContext;
    private StringBuffer sb=new StringBuffer();
	private boolean isSendRStatus=false;
	private static NettyClientHandler instance;
	private static boolean isStopThread;
    
    public NettyClientHandler(NettyClient client , Context context) {
    	mClient = client;
    	mContext = context;
    	
    }
    
    public static void setIsStopThread(boolean isStop){
    	NettyClientHandler.isStopThread=isStop;
    }
    
    public static NettyClientHandler getInstance(){
    	if(instance==null){
	    	instance=new NettyClientHandler(mClient,mContext);
    	}
    	return instance;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        NettyClient.setIsReConnect(true);
        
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
    	if(NettyClient.getISReConenct()) {
    		NettyClient.setIsReConnect(false);
    		return;
    	}else {
    		ClientDataHelp.setCommandState(0, 0);
    	}
    	
        Timer timer7 = new Timer();
		TimerTask task7 = new TimerTask() {
			public void run() {
				SendCmdTool.link2ESCCmd(mClient);
			}
		};
		timer7.schedule(task7, 100);
    }

    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	Log.d(TAG, "出现异常关闭连接...");
    	if(!TalvefenService.getIsWifiConnected()) {
    		return;
    	}
    	NettyClient.setIsReConnect(true);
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
    protected void messageReceived(ChannelHandlerContext arg0, Object arg1) throws Exception {
    	ByteBuf buf = (ByteBuf) arg1;
		byte[] bys = new byte[buf.readableBytes()];
		buf.readBytes(bys);
		ClientDataHelp.msgReceived(mContext,mClient,bys);
    	String mess="";
    	mess = new String(bys, "UTF-8");
    	Boolean isR = mess.trim().equals("");
    	if(isR){
    		return;
    		
    	}
    	
		//同步链接成功后使用
		if(RealTimeFragment.isIsClick()){
			String rmess = ConverTool.byteToHexStr(bys).replaceAll(" ", "");
			if(rmess.length()>=28){
					String z=rmess.substring(0,2);
					if(z.equals("53"))
					if(rmess.substring(24, 28).equals("5254")){
						ClientDataHelp.setCommandState(2000, 0);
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
				     if (inf.equals("writerIdle")) { 
								if(!isStopThread){
									TalvefenService.getIsESCConnected();
								}
				     }
	        } else { 
				super.userEventTriggered(ctx, evt); 
	        } 
	    } 
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    }
    
}
