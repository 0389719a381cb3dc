/*
 * Receives device replies as byte arrays, turns each into a hex string without spaces, and routes
 * it by the command type and step that DeviceCommandSender records through setCommand. Type 0 is
 * the handshake answer and sets the service state. Other types pass a state gate into
 * handleCommand, which picks a per-command handler. Handlers either parse device names and
 * parameter lists into the single shared NetInfo, or forward a result code to the service or
 * activity through AppUtils. Some handlers call back into DeviceCommandSender, so one reply can
 * trigger the next command, as in payload transfer and stage changes.
 */
package app.device;

import android.content.Context;

import com.talvefen.app.db.SetInfo;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.fragment.RealTimeFragment;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.service.SocketClient;

import java.io.UnsupportedEncodingException;

import app.util.AppUtils;
import app.util.ChecksumUtils;
import app.util.HexUtils;

import org.litepal.crud.DataSupport;

public class DeviceMessageHandler {

	/**
	 * Raw bytes of the latest reply; whileCmdReadLog decodes these as UTF-8 instead of using the
	 * hex string.
	 */
	private static byte[] lastData;
	/**
	 * Connection of the most recent reply; whileCmdInitial sends stage commands through it.
	 */
	private static SocketClient connection;

	/**
	 * Set when whileCmdResetCheck sees status 0000, cleared on any other status or once
	 * startService has sent command 100009.
	 */
	private static boolean resetPending = false;
	/**
	 * Set through setMode; the value Firmware makes startService send 100003 step 2 unless
	 * recording is running.
	 */
	private static String mode = "";

	/**
	 * One instance for the whole app: the getters return this same object, and the parsers change
	 * it in place.
	 */
	private static NetInfo netInfo = new NetInfo();

	/** 当前指令类型 */
	private static volatile int cmdType;
	/** 当前指令步骤 */
	private static volatile int cmdStep;
	/**
	 * Set to 0 or 1 by startService and to -1 after an unrecognised handshake reply. Replies in
	 * states 0 and 1 are always handled; in any other state only while a client is connected.
	 */
	private static int state;
	/** 分包到达时缓存的前半部分数据 */
	private static String tempMsg = "";

	public static void resetNetInfo() {
		// Resets the names to the same placeholders getNetInfoOrDefaults uses and clears
		// readToFFF, so requestStatus sends again.
		netInfo.setAllNetData("");
		netInfo.getNumUpList().clear();
		netInfo.getNumList().clear();

		netInfo.setEsc1Str("***");
		netInfo.setEsc2Str("***");
		netInfo.setEsc3Str("***");
		netInfo.setNumSaveStrs("");
		netInfo.setReadToFFF(false);
	}

	/**
	 * 指令类型为0时的处理
	 * 
	 * @param msg
	 */
	private static void whileCmdTypeZero(Context context, String msg) {
		if (msg.equals("")) {
			startService(context, 1);
		} else if (msg.equals("")) {
			startService(context, 0);
		} else {
			// A handshake reply that matches neither case puts the handler in state -1 and marks
			// the service mode inactive.
			state = -1;
			TalvefenService.setModeActive(false);
		}
	}

	/**
	 * 指令类型不为0时的处理
	 */
	private static void whileCmdTypeOther(Context context, String msg) {
		switch (state) {
		case 0:
			handleCommand(context, msg);
			break;
		case 1:
			handleCommand(context, msg);
			break;
		default:
			if (TalvefenService.isClientConnected()) {
				handleCommand(context, msg);
			}
		}
	}

	/**
	 * 开启service服务
	 * 
	 * @param newState
	 */
	private static void startService(Context context, int newState) {
		// The mode is marked active and the new state stored before any notification. At most one
		// notification follows: firmware mode outside recording wins, otherwise 100009 is sent
		// only when a reset is pending and the stored SetInfo check passes.
		TalvefenService.setModeActive(true);

		state = newState;
		if (mode.equals("Firmware") && !RealTimeFragment.isRecording()) {
			AppUtils.sendActivityCommand(context, 100003, 2);
		} else if (AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1).equals("")
				&& resetPending) {
			AppUtils.sendActivityCommand(context, 100009, 0);
			resetPending = false;
		}
	}

	public static Boolean getResetPending() {
		return resetPending;
	}

	public static NetInfo getNetInfoOrDefaults() {
		// Only esc1 is checked for null, but all three names get the placeholder.
		if (netInfo.getEsc1Str() == null) {
			netInfo.setEsc1Str("***");
			netInfo.setEsc2Str("***");
			netInfo.setEsc3Str("***");
		}

		return netInfo;
	}

	public static NetInfo getNetInfo() {
		return netInfo;
	}

	/**
	 * 若数据出现异常清空列表数据
	 */
	private static void clearNumListsIfEmpty() {
		if (netInfo.getEsc3Str().indexOf("") != -1) {
			netInfo.getNumUpList().clear();
			netInfo.getNumList().clear();
		}
	}

	/**
	 * 解析设备信息
	 *
	 * @param msg
	 */
	private static void parseDeviceInfo(Context context, String msg) {
		// Needs exactly 96 hex characters (48 bytes). esc1 is taken from characters 2 to 27,
		// skipping the first byte; esc2 from 32 to 63; and esc3 from 64 to 95. Characters 28 to 31
		// are not read. Each piece is converted to ASCII and trimmed.
		if (msg == null || msg.length() != 96) {
			return;
		}

		String esc1 = HexUtils.hexStringToAscii(msg.substring(2, 28).trim()).trim();
		String esc2 = HexUtils.hexStringToAscii(msg.substring(32, 64).trim()).trim();
		String esc3 = HexUtils.hexStringToAscii(msg.substring(64, msg.length()).trim()).trim();

		if (esc2.equalsIgnoreCase("WinDragon_series") && esc3.indexOf("") != -1) {
			esc2 = "FlyDragon_400";
		}
		netInfo.setEsc1Str(esc1);
		netInfo.setEsc2Str(esc2);
		netInfo.setEsc3Str(esc3);

		// The activity is told about the new names only after all three have been stored.
		AppUtils.sendActivityCommand(context, 100001, 3);
	}

	/**
	 * 累加读取回来的数据
	 * 
	 * @param msg
	 */
	private static void appendNetData(Context context, String msg) {

		// 16进制转string string转字符串 并存储
		String str = HexUtils.hexStringToAscii(msg.substring(0, 32).trim()).trim();
		// The first 32 hex characters (16 bytes) become the new esc3 name.
		netInfo.setEsc3Str(str);
		// The reply is only appended when more than 192 characters have already been collected.
		// The first 192 are kept and the new piece replaces the rest, so a 224-character record
		// plus a 32-character reply stays at 224.
		if (netInfo.getAllNetData().length() > 192) {
			String newMsg = netInfo.getAllNetData().substring(0, 192) + msg;
			netInfo.setAllNetData(newMsg);
		}
	}

	public static void onMessageReceived(Context context, SocketClient connection, byte[] data) {

		// Each byte becomes two hex digits, and the handlers compare against and cut this string
		// by character offsets.
		String msg = HexUtils.bytesToHex(data).replaceAll(" ", "");
		// Both are stored before dispatch, so handlers that read lastData or connection see this
		// reply's values.
		lastData = data;
		DeviceMessageHandler.connection = connection;

		if (cmdType == 0) {
			whileCmdTypeZero(context, msg);
		} else {
			whileCmdTypeOther(context, msg);
		}

		System.err.println("msgReceived:---" + msg);
	}

	/**
	 * 按当前指令类型分发消息
	 */
	private static void handleCommand(Context context, String msg) {

		// A command type not listed here is dropped without any response.
		switch (cmdType) {
		case 1000:
			whileCmdInitial(context, msg);
			break;

		case 1001:
			whileCmdSetConfig(context, msg);
			break;

		case 1002:
			statusOrError(context, msg, 990003, 1);
			break;

		case 1003:
			whileCmdSetReboot(context, msg);
			break;

		case 2000:
			whileCmdScanning(context, msg);
			break;

		case 3001:
			whileCmdSetEnquire(context, msg);
			break;

		case 3000:
			whileCmdCompile(context, msg);
			break;

		case 4000:
			whileCmdReadLog(context, msg);
			break;
		case 1009:
			whileCmdResetCheck(context, msg);
			break;
		default:

		}
	}

	private static void whileCmdResetCheck(Context context, String msg) {
		// The reply must be at least 28 characters, start with 53 and end with 5254. The
		// 4-character status sits at characters 14 to 17 for 28- and 30-character replies
		// (28-14..28-10, 30-16..30-12), and at 18 to 21 for 32- and 34-character replies.
		int resultSize = msg.length();
		if (resultSize >= 28 && msg.substring(0, 2).equals("53")
				&& msg.substring(resultSize - 4).equals("5254")) {
			String status = msg.substring(resultSize - 14, resultSize - 10);
			if (resultSize == 34 || resultSize == 30) {
				status = msg.substring(resultSize - 16, resultSize - 12);
			}

			// Status 0000 marks a reset as pending and tells the service (990000 step 4); any
			// other status clears the flag and tells the activity (100000).
			if (status.equals("0000")) {
				resetPending = true;
				AppUtils.sendServiceCommand(context, 990000, 4);
			} else {
				resetPending = false;
				AppUtils.sendActivityCommand(context, 100000, 0);
			}
		}
	}

	/**
	 * 获取日志指令
	 */
	private static void whileCmdReadLog(Context context, String msg) {

		String fileMsg = "";
		try {
			// UTF-8 is a standard charset, so the exception branch does not occur and fileMsg then
			// keeps its blank start value.
			fileMsg = new String(lastData, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {

		}

		// A blank reply goes to the service as 990006 step 2; any text goes to the activity as
		// 100004 step 2.
		if (fileMsg.equals("")) {
			AppUtils.sendServiceCommand(context, 990006, 2);
		} else {
			AppUtils.sendActivityCommand(context, 100004, 2);
		}

	}

	/**
	 * 获取设备信息指令
	 */
	private static void whileCmdSetEnquire(Context context, String msg) {
		switch (cmdStep) {
		case 0:
			if (msg.equals("")) {
				AppUtils.sendServiceCommand(context, 990007, 0);
			}
			break;
		case 1:
			// Only the first 96 characters are parsed, so longer replies are cut and shorter ones
			// are ignored.
			if (msg.length() >= 96) {
				parseDeviceInfo(context, msg.substring(0, 96));
			}
			break;
		}
	}

	/**
	 * 编程指令
	 */
	private static void whileCmdCompile(Context context, String msg) {
		handleRequest(context, msg, cmdStep);
	}

	/**
	 * 写参数指令
	 */
	private static void whileCmdSetConfig(Context context, String msg) {
		// Step n is forwarded as service step n+1 of command 990002; steps outside 0 to 3 are
		// ignored.
		switch (cmdStep) {
		case 0:
			statusOrError(context, msg, 990002, 1);
			break;
		case 1:
			statusOrError(context, msg, 990002, 2);
			break;
		case 2:
			statusOrError(context, msg, 990002, 3);
			break;
		case 3:
			statusOrError(context, msg, 990002, 4);
			break;
		}
	}

	/**
	 * 总线扫描指令
	 */
	private static void whileCmdScanning(Context context, String msg) {
		int resultSize = msg.length();
		if (resultSize >= 28) {
			// Accepts a reply that starts with 53 and has the 5254 marker ending at character 28,
			// 32, 30 or 34, tested in that order so the first match wins. The characters between
			// the leading 53 and the marker go to the activity; for example, a marker at 26 to 29
			// forwards characters 2 to 25.
			if (msg.substring(0, 2).equals("53") && msg.substring(24, 28).equals("5254")) {

				AppUtils.sendActivityCommandWithData(context, 100002, 0, msg.substring(2, 24));
			} else if (resultSize >= 32 && msg.substring(0, 2).equals("53")
					&& msg.substring(28, 32).equals("5254")) {
				AppUtils.sendActivityCommandWithData(context, 100002, 0, msg.substring(2, 28));
			} else if (resultSize >= 30 && msg.substring(0, 2).equals("53")
					&& msg.substring(26, 30).equals("5254")) {
				AppUtils.sendActivityCommandWithData(context, 100002, 0, msg.substring(2, 26));
			} else if (resultSize >= 34 && msg.substring(0, 2).equals("53")
					&& msg.substring(30, 34).equals("5254")) {
				if (!msg.substring(0, 6).equals(""))
					AppUtils.sendActivityCommandWithData(context, 100002, 0,
							msg.substring(2, 30));
			}
		}
	}

	/**
	 * 读取并累加数据
	 * 
	 * @param msg
	 */
	private static void whileCmdSetReboot(Context context, String msg) {
		switch (cmdStep) {
		case 0:
			if (msg.equals("")) {
				AppUtils.sendServiceCommand(context, 990001, 3);
			}
			break;
		case 1:
			// Only replies of at least 32 characters that do not start with 000000 are appended.
			// The activity receives the collected data after every step 1 reply either way.
			if (msg.length() >= 32 && !msg.substring(0, 6).equals("000000"))
				appendNetData(context, msg.substring(0, 32));
			AppUtils.sendActivityCommandWithData(context, 100001, 0, netInfo.getAllNetData());
			break;
		}
	}

	/***
	 * 读取驱动参数
	 * 
	 */
	public static NetInfo parseNetData(Context context, String msg) {

		System.err.println("" + msg.length());

		// A full record is 224 hex characters (112 bytes). Characters 96 to 127 are the parameter
		// block, and 128 to 223 are the device names, laid out as parseDeviceInfo expects.
		if (msg.length() == 224) {
			System.err.println("" + msg.length());
			// Both lists are cleared before refilling so a second record does not add to the
			// first.
			netInfo.getNumList().clear();
			netInfo.getNumUpList().clear();

			String data = msg.substring(128, msg.length()).trim();

			String esc1 = HexUtils.hexStringToAscii(data.substring(2, 28).trim()).trim();
			String esc2 = HexUtils.hexStringToAscii(data.substring(32, 64).trim()).trim();
			String esc3 = HexUtils.hexStringToAscii(data.substring(64, data.length()).trim()).trim();

			if (esc2.equalsIgnoreCase("WinDragon_series") && esc3.indexOf("") != -1) {
				esc2 = "FlyDragon_400";
			}
			// 存储
			netInfo.setEsc1Str(esc1);
			netInfo.setEsc2Str(esc2);
			netInfo.setEsc3Str(esc3);
			// The service receives the second name (esc2) as command 990009 step 2.
			AppUtils.sendServiceCommandWithData(context, 990009, 2, esc2);
		
			{

				String type = msg.substring(96, 128).trim();

				// The last byte of the 32-character parameter block gives the count n, and the
				// first n bytes are the parameter numbers. For example, a count of 03 adds the
				// bytes at characters 0-1, 2-3 and 4-5 to both lists and saves the first 6
				// characters.
				String numStr = type.substring(30, 32).trim();
				for (int i = 0; i < Integer.parseInt(numStr, 16); i++) {

					int num = Integer.parseInt(type.substring(i * 2, i * 2 + 2), 16);
					netInfo.getNumList().add(num);
					netInfo.getNumUpList().add(num);
				}
				int count = Integer.parseInt(numStr, 16);
				netInfo.setNumSaveStrs(type.substring(0, count * 2));
			
				// The full 224-character record is kept; appendNetData later keeps its first 192
				// characters.
				netInfo.setAllNetData(msg);
			}
		} else
			if (msg.equals("FFFFFF")) {
			// 电调无参数
			netInfo.setReadToFFF(true);
			netInfo.getNumUpList().clear();
			netInfo.getNumList().clear();
		}

		clearNumListsIfEmpty();

		// A short (1 to 12 character) esc3 name without the FFFFFF flag moves the service on to
		// 990001 step 2; anything else goes to the activity as 100001 step 0 with the message.
		if (netInfo.getEsc3Str().length() != 0
				&& netInfo.getEsc3Str().length() <= 12 && !netInfo.isReadToFFF()) {
			AppUtils.sendServiceCommand(context, 990001, 2);
		} else {
			if (netInfo.getEsc3Str().length() == 0
					&& netInfo.getEsc3Str().equals("")) {
				netInfo.setEsc3Str("");
			}
			System.err.println("" + msg);
			AppUtils.sendActivityCommandWithData(context, 100001, 0, msg);
		}
		return netInfo;
	}

	/**
	 * 记录当前指令
	 */
	public static void setCommand(int cmd, int step) {
		// Both fields are volatile because DeviceCommandSender also calls this from its Timer
		// thread while replies are read elsewhere.
		cmdType = cmd;
		cmdStep = step;
	}

	/**
	 * 记录当前模式
	 * 
	 * @param str
	 */
	public static void setMode(String str) {
		mode = str;
	}

	/**
	 * 接收指令
	 * 
	 * @param msg
	 * @param type
	 */
	private static void handleRequest(Context context, String msg, int type) {
		if (msg.equals("")) {
			// Step 1, recorded by startPayload, sends the stored payload. Step 2, recorded by
			// sendPayload, moves on to resumeTransfer and step 3. Any other step reports 100003
			// step 0. A reply that fails the first test reports 100003 step 1.
			switch (type) {
			case 1:
				DeviceCommandSender.sendPayload();
				break;
			case 2:
				DeviceCommandSender.resumeTransfer();
				break;
			default:
				AppUtils.sendActivityCommand(context, 100003, 0);
				break;
			}
		} else {
			AppUtils.sendActivityCommand(context, 100003, 1);
		}
	}

	/**
	 * 拿到状态
	 * 
	 * @param msg
	 * @param command
	 * @param step
	 */
	private static void statusOrError(Context context, String msg, int command, int step) {
		if (msg.equals("")) {
			AppUtils.sendServiceCommand(context, command, step);
		} else {
			AppUtils.sendActivityCommandWithData(context, 100001, 2, "");
		}
	}

	/**
	 * 初始获取电调的数据
	 * 
	 * @param msg
	 */
	private static void whileCmdInitial(Context context, String msg) {
		System.err.println("" + msg.length());

		// Step 0 waits for the acknowledgement and then asks the service for 990001 step 1. Step 1
		// expects a 230-character reply: 224 data characters, 4 CRC characters and 2 trailing
		// characters. Longer replies are ignored.
		switch (cmdStep) {
		case 0:
			if (msg.equals("")) {
				AppUtils.sendServiceCommand(context, 990001, 1);
				System.err.println("" + msg);
			} else {
				System.err.println("上一条指令错误:---" + msg);
			}
			break;

		case 1:
			if (msg.length() <= 230) {
				if (msg.length() < 230) {
					// 数据分两包到达时先缓存前一包
					if (tempMsg.equals("")) {
						// A short first packet is cached and handling stops until the next reply.
						// For example, 128 cached characters plus 102 arriving makes 230. A joined
						// length other than 230 is dropped, with the cache already cleared.
						tempMsg = msg;
						return;
					}
					msg = tempMsg + msg;
					tempMsg = "";
					if (msg.length() != 230) {
						return;
					}
				}
				// The 4 characters at 224 to 227 are compared with the CRC16 of the 224 data
				// characters. The last 2 characters are not checked.
				String data = msg.substring(0, msg.length() - 6).trim();
				// 校验位比对
				if (msg.substring(msg.length() - 6, msg.length() - 2).trim().equals(
						HexUtils.bytesToHex(ChecksumUtils.crc16(ChecksumUtils.hexStringToBytes(data))).replaceAll(" ", ""))) {
					// A record starting FFFFFF sends stage 2 (enquire) and hands FFFFFF on so
					// parseNetData sets readToFFF.
					if (data.substring(0, 6).equals("FFFFFF")) {
						DeviceCommandSender.sendStage(connection, 2);
						data = "FFFFFF";
					} else if (data.substring(0, 8).equals("00000000")) {
						// A record starting with 00000000 is not parsed: the command goes back to
						// 1000 step 0 and stage 3 switches to fast mode.
						setCommand(1000, 0);
						DeviceCommandSender.sendStage(connection, 3);
						return;
					}
				} else {
					// On a CRC mismatch an empty string goes on, so parseNetData stores nothing
					// from this reply.
					data = "";
				}
				System.err.println("" + data.length());
				parseNetData(context, data);
			}
			break;
		}
	}

}
