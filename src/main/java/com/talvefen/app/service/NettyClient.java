/*
 * Keeps one TCP client connection to a host and port using Netty. The constructor stores the
 * address and context and creates the event loop group. connect() builds a fresh Bootstrap through
 * initBootstrapStatus and blocks a worker thread until the attempt ends. On success it notifies
 * the service, and the activity if the real-time button was clicked; on failure it retries after
 * one second. The connection future is static, so both send methods and isConnected use the most
 * recently stored channel. disconnect() closes that channel, shuts the group down and resets the
 * shared flags and command state.
 */
package com.talvefen.app.service;

import android.content.Context;
import android.util.Log;

import com.talvefen.app.fragment.RealTimeFragment;
import com.talvefen.app.utils.CommonUtil;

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

public class NettyClient {
	
	private static final String TAG = "NettyClient";
	
	private String mHost;
	private int mPort;
	private volatile EventLoopGroup elGroup;
	private Bootstrap bootstrap;
	/**
	 * Static and volatile: every instance, and the static sender, share this one channel future.
	 */
	private static volatile ChannelFuture cFuture;
	
	/**
	 * True after a successful connect; cleared on a failed attempt and by disconnect.
	 */
	private static boolean isReConnect;
	
	private volatile Context mContext;
	
	public NettyClient(){
		
	}

	public NettyClient(Context context,String mHost , int port) {
		this.mHost = mHost;
		this.mPort = port;
		mContext=context;
		// The 200-thread group is created here and again in connect() whenever disconnect() has
		// set it to null.
		elGroup = new NioEventLoopGroup(200);
	}

	public void connect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(elGroup == null) {
					elGroup = new NioEventLoopGroup(200);
				}
				// Cleared before the attempt so isConnected and the senders see no channel while
				// connecting.
				cFuture=null;
				initBootstrapStatus();
		        try {
		            // awaitUninterruptibly blocks until the attempt finishes, which is why
		            // connect() runs on its own thread; the listener below still fires because
		            // Netty notifies listeners added to an already completed future.
		            cFuture = bootstrap.connect(new InetSocketAddress(mHost, mPort)).awaitUninterruptibly();
		            cFuture.addListener(new ChannelFutureListener() {
								@Override
								public void operationComplete(ChannelFuture future) throws Exception {
									if (future.isSuccess()) {
										Log.d("NettyClient:","");
										isReConnect =true;
										//设置反显当前的练级状态
										CommonUtil.sendtoService(mContext, 990000, 6);
										if(RealTimeFragment.isIsClick()){
											//建立好连接后反显按钮
											CommonUtil.sendtoActivity(mContext,100002, 1);
										}
									} else {
										Log.d("NettyClient:","");
										isReConnect=false;
										// Each retry calls connect() again, which starts a new
										// thread and a new Bootstrap on the same group.
										future.channel().eventLoop().schedule(new Runnable() {
											@Override
											public void run() {
												connect();
											}
										}, 1000, TimeUnit.MILLISECONDS);
									}
								}
		            });
		        } catch (Exception e) {
		        	Log.e("NettyClient:","");
		            e.printStackTrace();
		        }
			}
		}).start();
	}

	public void disconnect() {
		try {
			if(cFuture!=null){
				// sync waits for the close before the group is shut down.
				cFuture.channel().close().sync();
				cFuture=null;
			}
			
			if(elGroup != null) {
				try {
					elGroup.shutdownGracefully().sync();
					// Nulling the group lets a later connect() create a new one.
					elGroup = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				//界面开启的情况下
				if(CommonUtil.isShowApplication(mContext)) {
					CommonUtil.sendtoActivity(mContext, 99999, 0);
				}
				System.out.println("");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// If closing the channel throws, the group is still shut down and the activity still
			// notified.
			if(elGroup != null) {
				try {
					elGroup.shutdownGracefully().sync();
					elGroup = null;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if(CommonUtil.isShowApplication(mContext)) {
					CommonUtil.sendtoActivity(mContext, 99999, 0);
				}
				System.out.println("");
			}
		}catch (Throwable e) {
			if(elGroup != null) {
				try {
					elGroup.shutdownGracefully().sync();
					elGroup = null;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if(CommonUtil.isShowApplication(mContext)) {
					CommonUtil.sendtoActivity(mContext, 99999, 0);
				}
				System.out.println("");
			}
		}
		// Reached on every path, so the flag and the command state are reset even when shutdown
		// failed.
		isReConnect=false;
		ClientDataHelp.setCommandState(0,0);
	}
	
	public static void sendMessageData(String data) {
		// The volatile future is copied to a local so a concurrent disconnect() cannot null it
		// between the check and the write.
		ChannelFuture future = cFuture;
		if(future != null) {
			// getBytes uses the platform default charset.
			byte[] datas = data.getBytes();
			ByteBuf buf = Unpooled.buffer(datas.length);
			buf.writeBytes(datas);
			future.channel().writeAndFlush(buf);
		}
	}
	
	/**
	 * Instance method, but it writes to the shared static future, not to a per-instance channel.
	 */
	public void sendMessageByteData(byte[] data) {
		ChannelFuture future = cFuture;
		if(future != null) {
			ByteBuf buf = Unpooled.buffer(data.length);
			buf.writeBytes(data);
			future.channel().writeAndFlush(buf);
		}
	}
	

	public void initBootstrapStatus() {
	  // A new Bootstrap is built for each attempt and bound to the current group, so elGroup must
	  // be non-null before this runs.
	  bootstrap = new Bootstrap();
	  bootstrap.group(elGroup);
	  bootstrap.channel(NioSocketChannel.class);
	  bootstrap.handler(new ChannelInitializer<SocketChannel>() {
	         @Override
	         protected void initChannel(SocketChannel channel) throws Exception {
	        	 // Raises idle events after 10 seconds without reads, without writes, or without
	        	 // both; the events reach the handlers added after it.
	        	 channel.pipeline().addLast(new IdleStateHandler( 10, 10, 10));
	             // ObjectEncoder only encodes Serializable messages, so the ByteBufs written by
	             // the send methods pass through it unchanged.
	             channel.pipeline().addLast(new ObjectEncoder());
	             channel.pipeline().addLast("Handler", new NettyClientHandler(NettyClient.this, mContext));
	         }
	  });
	  bootstrap.option(ChannelOption.SO_KEEPALIVE,true);
	  // TCP_NODELAY sends small command frames at once instead of holding them back for batching.
	  bootstrap.option(ChannelOption.TCP_NODELAY, true);
	}

	/**
	 * 返回链接状态
	 * @return
	 */
	public boolean isConnected() {
		ChannelFuture future = cFuture;
		// False while an attempt is pending, because connect() clears the future first.
		return future!=null&&future.channel().isActive();
	}

	/**
	 * @return the isReConnect
	 */
	public static boolean getIsReConnect() {
		return isReConnect;
	}

	/**
	 * @param isReConnect the isReConnect to set
	 */
	public static void setIsReConnect(boolean isReConnect) {
		NettyClient.isReConnect = isReConnect;
	}
	
}
