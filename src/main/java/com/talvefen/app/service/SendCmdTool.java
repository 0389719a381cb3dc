/*
 * Builds command frames for the connected board and writes them through a NettyClient. Most
 * commands go through runSendMethods, which writes the frame and then its CRC as a second write.
 * Many commands also set a pair of numbers with ClientDataHelp.setCommandState before sending. The
 * firmware upgrade runs as four calls: the first stores the client in mClient, and the next three
 * use that stored client and the image kept in firmwareData. isFistVer, set by read step 0 or 3,
 * decides which read step updateFlashAddressCmd repeats.
 */
package com.talvefen.app.service;

import com.talvefen.app.utils.CRC16;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 命令工具类
 *
 */
public class SendCmdTool {

	/**
	 * Set only by updataFirmOneEraseAllPage; the later upgrade steps depend on it.
	 */
	private static NettyClient mClient;
	//用于更新固件的数据缓存数组
	private static byte[] firmwareData;
	private static boolean isFistVer=false;
	/**
	 * @return the isFistVer
	 */
	public static boolean getIsFistVer() {
		return isFistVer;
	}
	
	/**
	 * 链接ESC板
	 * @param client
	 */
	public static void linkESCCmd(final NettyClient client){
		client.sendMessageByteData(CRC16.HexString2Bytes(""));
		// Each call creates its own Timer, and the task cancels it so its background thread ends.
		Timer timer = new Timer();
		TimerTask task =new TimerTask(){
			public void run(){
				client.sendMessageByteData(CRC16.HexString2Bytes(""));
				// The static sender writes to the same shared channel that client uses.
				NettyClient.sendMessageData("TALVEFEN");
				client.sendMessageByteData(CRC16.getCRCValue16("TALVEFEN"));
				ClientDataHelp.setCommandState(0, 0);
				timer.cancel();
			}
		};
		
		// The follow-up frames go out about 100 ms after the first one, on the Timer's thread.
		timer.schedule(task, 100);
	}
	/**
	 * 链接ESC板
	 * @param client
	 */
	public static void link2ESCCmd(final NettyClient client){
		client.sendMessageByteData(new byte[] {(byte)0xa5});
		Timer timer = new Timer();
		TimerTask task =new TimerTask(){
			public void run(){
				linkESCCmd(client);
				timer.cancel();
			}
		};
		
		// The whole linkESCCmd sequence starts 300 ms after the 0xa5 byte, so its last frames go
		// out about 400 ms after the call.
		timer.schedule(task, 300);
		
	}
	
	
	/**
	 * 读取固件数据发送FFF硬件V
	 * step：0表示读取固件版本
	 * 		1表示读固件基础信息并校验版本
	 * 		2表示正式开始读取固件数据
	 * 		3表示读取FFF硬件版本，用于更新
	 * 		4读取FFF硬件基础信息
	 * 		5表示正式开始读取FFF固件数据
	 */
	public static void readFlashAllCmd(NettyClient client,int step){
		// Steps 0 and 1 send the same frame (120, 0). Step 0 only clears isFistVer, while step 1
		// sets the state to 1001,0. A step outside 0 to 5 sends nothing.
		if(step==0){
			isFistVer=false;
			readFlashAddressCmd(client, 120,0);
		}else if(step==1){
			//读固件基础信息
			ClientDataHelp.setCommandState(1001, 0);
			readFlashAddressCmd(client, 120,0);
		}else if(step==2){
			//正式开始读取固件数据
			ClientDataHelp.setCommandState(3001, 0);
			readFlashAddressCmd(client, 28,64);
		}else if(step==3){
			//读取FFF硬件版本，用于更新；
			isFistVer=true;
			readFlashAddressCmd(client, 124,0);
		}else if(step==4){
			//读取FFF硬件基础信息
			ClientDataHelp.setCommandState(1001, 0);
			readFlashAddressCmd(client, 124,0);
		}else if(step==5){
			//正式开始读取FFF固件数据
			ClientDataHelp.setCommandState(1003, 0);
			//发送读取第一地址
			readFlashAddressCmd(client, 124,48);
		}
	}
	/**
	 * 发送读取控制板固件地址
	 * Addr：表示地址
	 * flag：用于控制读取数据的长度
	 */
	private static void readFlashAddressCmd(NettyClient client,int addr,int flag){
		// The frame is 0xff, 0x00, addr, flag. The casts keep only the low 8 bits, so addr 120
		// gives 0x78 and addr 300 would give 0x2c.
		byte[] bs=new byte[4];
			bs[0]=(byte) 0xff;
			bs[1]=(byte) 0x00;
			bs[2]=(byte) addr;
			bs[3]=(byte) flag;
			
		runSendMethods(bs,client);
	}
	/**
	 * 发送读取控制板固件数据指令
	 * flag：用于选择读取的数据类型
	 */
	public static void readFlashCmd(NettyClient client,int flag){
		byte[] bs=new byte[2];
			bs[0]=(byte) 0x03;
			// 0x30 and 0x10 are echoed as the second byte. Any other flag, such as 0, gives 0x70
			// with state 1000,1.
			if(flag==0x30){
				bs[1]=(byte) 0x30;
				//接收到数据分包后指令
				ClientDataHelp.setCommandState(3001, 1);
			}else if(flag==0x10){
				bs[1]=(byte) 0x10;
				//接收到数据表尾指令
				ClientDataHelp.setCommandState(1003, 1);
			}else{
				bs[1]=(byte) 0x70;
				//接收到数据表头指令
				ClientDataHelp.setCommandState(1000, 1);
			}
		
			runSendMethods(bs,client);
	}
	/**
	 * 发送更新控制板地址
	 */
	public static void updateFlashAddressCmd(NettyClient client){
		// isFistVer keeps the value set by the last step 0 or 3; before either has run it is
		// false, so step 1 is repeated.
		if(!isFistVer)
			readFlashAllCmd(client,1);
		else
			readFlashAllCmd(client,4);
	}
	
	/**
	 * 更新控制板地址，擦除整个控制板
	 */
	public static void updateFlashEraseCmd(NettyClient client){
		byte[] bs={};
		runSendMethods(bs,client);
	}
	/**
	 * 发送更新控制板缓存区数据大小
	 */
	public static void updateFlashCacheCmd(NettyClient client,int cacheDatCount){
		byte[] bs={};
		runSendMethods(bs,client);
	}
	/**
	 * 发送更新控制板固件数据
	 */
	public static void updateFlashSendDataCmd(NettyClient client,String cmdData){
		byte[] bs=CRC16.HexString2Bytes(cmdData);
		runSendMethods(bs,client);
	}
	/**
	 * 验证控制板数据（通信固定格式）
	 * @param client
	 */
	public static void updateFlashSetCmd(NettyClient client){
		byte[] bs={};
		runSendMethods(bs,client);
	}
	/**
	 * 发送心跳包
	 * @param client
	 */
	public static void sendIdleState(NettyClient client){
		byte[] bs={};
		runSendMethods(bs,client);
	}
	/**
	 * 保存参数
	 * @param client
	 */
	public static void sendResetParamState(NettyClient client){
		byte[] bs={};
		runSendMethods(bs,client);
	}
	/**
	 * 退出参数模式
	 * @param client
	 */
	public static void sendExitParamState(NettyClient client){
		// getNetInfos() must return an object here or this line throws.
		if(ClientDataHelp.getNetInfos().isReadToFFF()){
			//当处于更新FFF模式下不执行退出
			return;
		}
		byte[] bs={};
		runSendMethods(bs,client);
	}
	/**
	 * 发送指令包装数据包，并校验
	 * @param bs
	 */
	private static void runSendMethods(byte[] bs,NettyClient client){
		// The CRC is computed over the frame first, then frame and CRC go out as two separate
		// writes, in that order.
		byte[] bytes=CRC16.Make_CRC(bs);
		client.sendMessageByteData(bs);
		client.sendMessageByteData(bytes);
	} 
	/**
	 * 判断是否是进入参数或退出参数返回
	 * @param inf
	 * @return
	 */
	public static boolean isStrEqualStatus(String inf){
		// A null inf throws NullPointerException here.
		if(inf.equals("")||inf.equals("")||
				inf.equals("")||inf.equals("")){
			return true;
		}
		return false;
	}
	
	/**
	 * 发送指令获取ESC板信息
	 * @param client
	 */
	public static void sendReadESCCmd(NettyClient client) {
		// This single byte is written without the CRC that runSendMethods adds.
		byte[] bs={(byte)0xaa};
		client.sendMessageByteData(bs);
	}
	
	/**
	 * 开始自动升级流程
	 */
	public static void updataFirmOneEraseAllPage(NettyClient mClient) {
		// Only the first client passed is kept; later calls with another client still use the
		// stored one.
		if(SendCmdTool.mClient == null) {
			SendCmdTool.mClient = mClient;
		}
		ClientDataHelp.setCommandState(3000, 0);
		setEraseAllPage(SendCmdTool.mClient);
	}

	public static void updataFirmTwoSetAddr(byte[] bytes,int addr,int data) {
		// The array is stored by reference, not copied, so changes by the caller before step three
		// reach the data sent.
		firmwareData=bytes;
		ClientDataHelp.setCommandState(3000, 1);
		// mClient must have been set by updataFirmOneEraseAllPage, or sending fails with a
		// NullPointerException.
		readFlashAddressCmd(mClient, addr,data);
	}
	
	public static void updataFirmThreeSendData() {
		ClientDataHelp.setCommandState(3000, 2);
		// firmwareData must have been set by updataFirmTwoSetAddr; the whole image then follows as
		// one frame with its CRC.
		updateFlashCacheCmd(mClient, firmwareData.length);
		runSendMethods(firmwareData,mClient);
	}

	public static void updataFirmFour() {
		// The final step sets the state to 3000,3 before sending the verify command.
		ClientDataHelp.setCommandState(3000, 3);
		updateFlashSetCmd(mClient);
	}
	
	private static void setEraseAllPage(NettyClient client){
		byte[] bs={};
		runSendMethods(bs,client);
	}
	
}
