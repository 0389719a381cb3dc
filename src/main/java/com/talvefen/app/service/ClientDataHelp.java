/*
 * Interprets raw replies from an ESC reached through a NettyClient, keeping all state in static
 * fields shared by every call. msgReceived turns each reply into a hex string and routes it. While
 * the command id is 0, the reply is matched as a handshake that sets the ESC type and the
 * connected flag. Otherwise parseMsgReceived dispatches on the command and state ids, which
 * setCommandState must have stored before the matching command was sent. Parsed identity strings,
 * timer values and raw data accumulate in the shared netInfos object, and outcomes are posted to
 * the activity or service as numeric codes through CommonUtil.
 */
package com.talvefen.app.service;

import android.content.Context;

import com.talvefen.app.db.SetInfo;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.fragment.RealTimeFragment;
import com.talvefen.app.utils.CRC16;
import com.talvefen.app.utils.CommonUtil;
import com.talvefen.app.utils.ConverTool;

import java.io.UnsupportedEncodingException;

/**
 * 接受到的数据集合
 */
public class ClientDataHelp {

    /**
     * The command and state ids decide how the next reply is parsed. esctype is set to 0 or 1 by a
     * recognised handshake and to -1 by any other reply.
     */
    private static int fCommandId, fStateId, esctype, fromType;
    /**
     * Raw bytes of the latest reply, kept so that command 4000 can read them as UTF-8 text instead
     * of hex.
     */
    private static byte[] retBytes;
    private static NettyClient mClient;
    private static NetInfo netInfos = new NetInfo();
    /**
     * Set when the reconnect status check (command 1009) finds a zero status; connectState
     * consumes it and clears it.
     */
    private static boolean isReConnectZero = false;
    /**
     * paramCacheData holds the first part of a 230-character parameter reply that arrived split in
     * two.
     */
    private static String fromFrag = "",paramCacheData="";

    public static void msgReceived(Context activity, NettyClient client, byte[] response) {
        // Spaces are removed so that substring offsets count hex digits directly, two characters
        // per byte.
        String response_message = ConverTool.byteToHexStr(response).replaceAll(" ", "");
        retBytes = response;
        mClient = client;
        // fCommandId defaults to 0, so every reply is treated as the handshake until
        // setCommandState stores another command.
        if (fCommandId == 0x00) {
            //判断是第一个指令
            connectESC(activity, response_message);
        } else {
            connectESCType(activity, response_message);
        }

        System.err.println("msgReceived:---" + response_message);
    }

    private static void connectESC(Context activity, String response_message) {


        // Only these two exact replies count as a connected ESC. Anything else marks it
        // disconnected and sets esctype to -1, and connectESCType then parses later replies only
        // when the Wi-Fi module flag is set.
        switch (response_message) {
            case "30303031F0510001C4":
                connectState(activity, 0);
                break;
            case "30303031320F0001C4":
                connectState(activity, 1);
                break;
            default:
                esctype = -1;
                TalvefenService.setESCConnected(false);
                break;
        }

    }

    private static void connectState(Context activity, int type) {
        TalvefenService.setESCConnected(true);
        esctype = type;
        // While the Firmware fragment is the source and RealTimeFragment reports no click, the
        // handshake only posts 100003/0x02 and skips the reconnect check below.
        if (fromFrag.equals("Firmware") && !RealTimeFragment.isIsClick()){
            CommonUtil.sendtoActivity(activity, 100003, 0x02);
            return;
        }

        // The reconnect notice 100009 goes out only when the saved reserve_1 setting reads "on"
        // and a prior 1009 reply found a zero status; the flag is then cleared so the notice is
        // sent once.
        if (CommonUtil.isOnNull(SetInfo.findFirst(SetInfo.class).getReserve_1(), 1).equals("on")) {
            if (isReConnectZero) {
                CommonUtil.sendtoActivity(activity, 100009, 0x0);
                isReConnectZero = false;
            }
        }
    }

    private static void connectESCType(Context activity, String response_message) {
        // Types 0 and 1 are parsed identically; any other type is parsed only when the service
        // reports a Wi-Fi module.
        switch (esctype) {
            case 0:
                parseMsgReceived(activity, response_message);
                break;
            case 1:
                parseMsgReceived(activity, response_message);
                break;
            default:
                if (TalvefenService.getIsWifiModule())
                    parseMsgReceived(activity, response_message);
                break;
        }
    }

    private static void parseMsgReceived(Context activity, String response) {
        String versionBlock = "";
        // Each case expects the reply to the command last named in setCommandState; a command id
        // not listed here is ignored.
        switch (fCommandId) {
            case 1000:
                System.err.println("-100000:---" + response.length());

                String allData, showData;
                switch (fStateId) {
                    case 0:
                        // Only the single acknowledgement "C4" lets the service continue with
                        // 990001/0x01.
                        if (response.equals("C4")) {
                            CommonUtil.sendtoService(activity, 990001, 0x01);
                            System.err.println("指令正确:---" + response);
                        } else {
                            System.err.println("上一条指令错误:---" + response);
                        }

                        break;
                    case 1:
                        int len = 230;
                        boolean isCRC = false;
                        boolean isData = false;
                        // Replies longer than 230 characters are dropped. A reply of exactly 230
                        // characters is used whole. A shorter one is cached and joined with the
                        // next chunk, and the pair is used only if it totals exactly 230, e.g. 150
                        // + 80.
                        if (response.length() <= len) {
                            if (response.length() < len) {
                                if(paramCacheData.equals("")){
                                    paramCacheData = response;
                                    return;
                                }else {
                                    allData = paramCacheData + response;
                                    paramCacheData = "";
                                    if(allData.length() != len)
                                        return;
                                }
                            } else {
                                allData = response;
                            }

                            // The 230 characters hold 224 data characters, then 4 characters (two
                            // bytes) of CRC16, then two trailing characters that are not checked.
                            // The CRC is recomputed over the data bytes and compared as hex text.
                            String dataStr = allData.substring(0, allData.length() - 6).trim();
                            String recCheck = allData.substring(allData.length() - 6, allData.length() - 2).trim();
                            byte[] bData = CRC16.HexString2Bytes(dataStr);
                            byte[] sCheck = CRC16.Make_CRC(bData);
                            String check = ConverTool.byteToHexStr(sCheck).replaceAll(" ", "");
                            //判断数据校验是否一致
                            isCRC = recCheck.equals(check);
                            if (isCRC) {
                                showData = dataStr;
                                // Data starting with FFFFFF triggers readFlashAllCmd with 2 and is
                                // passed on as just "FFFFFF". Data starting with eight zeros
                                // resets the state to 1000/0, issues readFlashAllCmd with 3, and
                                // is not parsed.
                                isData = dataStr.subSequence(0, 6).equals("FFFFFF");
                                if (isData) {
                                    showData = "FFFFFF";
                                    SendCmdTool.readFlashAllCmd(mClient, 2);
                                } else if (dataStr.subSequence(0, 8).equals("00000000")) {
                                    setCommandState(1000, 0);
                                    SendCmdTool.readFlashAllCmd(mClient, 3);

                                    return;
                                }
                            } else {
                                // On a CRC mismatch the 8-character literal is passed on; being
                                // neither 224 characters long nor FFFFFF, it only reaches the
                                // final report in parseShowServiceData.
                                showData = "Fyjl2017";
                            }
                            System.err.println("100000:---" + showData.length());
                            parseShowServiceData(activity, showData);
                        }
                        break;
                }

                break;
            case 1001:
                switch (fStateId) {
                    case 0:
                        // State ids 0 to 3 select types 0x01 to 0x04 for the same 990002 code; any
                        // other state sends nothing.
                        setUpFlash(activity, response, 990002, 0x01);
                        break;
                    case 1:
                        setUpFlash(activity, response, 990002, 0x02);
                        break;
                    case 2:
                        setUpFlash(activity, response, 990002, 0x03);
                        break;
                    case 3:
                        setUpFlash(activity, response, 990002, 0x04);
                        break;
                }
                break;
            case 1002:
                setUpFlash(activity, response, 990003, 0x01);

                break;
            case 1003:
                switch (fStateId) {
                    case 0:
                        if (response.equals("C4")) {
                            CommonUtil.sendtoService(activity, 990001, 0x03);
                        }

                        break;
                    case 1:
                        // The first 32 hex characters are taken as a version block. A block
                        // starting with 000000 leaves the stored data unchanged, but the current
                        // allNetData is reported either way.
                        versionBlock = response.substring(0, 32);

                        if (!versionBlock.substring(0, 6).equals("000000"))
                            setFFFNetInfosVersion(activity, versionBlock);

                        CommonUtil.sendtoActivity(activity, 100001, 0x00, netInfos.getAllNetData());

                        break;
                }
                break;
            case 3000:
                setUpFirm(activity, response, fStateId);
                break;
            case 3001:
                switch (fStateId) {
                    case 0:
                        if (response.equals("C4"))
                            CommonUtil.sendtoService(activity, 990007, 0x00);
                        break;
                    case 1:
                        // Shorter replies are ignored, because setFFFNetInfos accepts exactly 96
                        // characters.
                        if (response.length() >= 96) {
                            setFFFNetInfos(activity, response.substring(0, 96));
                        }

                        break;
                }
                break;
            case 2000:
                // The reply must start with 53 and carry 5254 at offset 24, 28, 26 or 30, tried in
                // that order; the characters from offset 2 up to the marker are posted. For
                // example, a 28-character reply posts characters 2 to 24.
                if (response.length() >= 28) {
                    if (response.substring(0, 2).equals("53")
                            && response.substring(24, 28).equals("5254")) {
                        CommonUtil.sendtoActivity(activity, 100002, 0x00, response.substring(2, 24));
                    } else if (response.length() >= 32 && response.substring(0, 2).equals("53")
                            && response.substring(28, 32).equals("5254")) {
                        CommonUtil.sendtoActivity(activity, 100002, 0x00, response.substring(2, 28));
                    } else if (response.length() >= 30 && response.substring(0, 2).equals("53")
                            && response.substring(26, 30).equals("5254")) {
                        CommonUtil.sendtoActivity(activity, 100002, 0x00, response.substring(2, 26));
                    } else if(response.length() >= 34 && response.substring(0, 2).equals("53")
                            && response.substring(30, 34).equals("5254")) {
                        // A reply beginning 53AA53 that matches only this last form is dropped.
                        if(response.substring(0, 6).equals("53AA53"))
                            return;
                        CommonUtil.sendtoActivity(activity, 100002, 0x00, response.substring(2, 30));
                    }
                }
                break;
            case 4000:
                boolean isOK = false;
                try {
                    // This check reads the raw bytes, not the hex string, and expects the text OK
                    // after trimming.
                    String fst = new String(retBytes, "UTF-8").trim();
                    isOK = fst.equals("OK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (isOK) {
                    CommonUtil.sendtoService(activity, 990006, 0x02);
                } else {
                    CommonUtil.sendtoActivity(activity, 100004, 0x02);
                }

                break;
            case 1009:
                // 重连后检查返回的状态码是否为0000
                int length = response.length();
                // For a reply of length L that starts with 53 and ends with 5254, the status is
                // the four characters at L-14 to L-10, or at L-16 to L-12 when L is 30 or 34. For
                // example, L = 28 reads characters 14 to 18, and L = 34 reads characters 18 to 22.
                if (length >= 28 && response.substring(0, 2).equals("53")
                        && response.substring(length - 4).equals("5254")) {
                    String zeroStr = response.substring(length - 14, length - 10);
                    if (length == 34 || length == 30) {
                        zeroStr = response.substring(length - 16, length - 12);
                    }
                    if (zeroStr.equals("0000")) {
                        isReConnectZero = true;
                        CommonUtil.sendtoService(activity, 990000, 0x04);
                    } else {
                        isReConnectZero = false;
                        CommonUtil.sendtoActivity(activity, 100000, 0x00);
                    }
                }
                break;
        }
    }


    public static void setFromType(int type) {
        fromType = type;
    }

    /**
     * Must be called before each command is sent, so that its reply is routed correctly;
     * parseMsgReceived itself resets to 1000/0 when flash data starts with zeros.
     */
    public static void setCommandState(int fCommand, int fState) {
        fCommandId = fCommand;
        fStateId = fState;
    }

    public static void setFromFrag(String frags) {
        fromFrag = frags;
    }

    /**
     * Shared acknowledgement handler: C4 forwards the given code and type to the service, and any
     * other reply posts 100001/0x02 with the literal string to the activity. The fCommandId
     * parameter here is the message code, not the static field.
     */
    private static void setUpFlash(Context activity, String response, int fCommandId, int fType) {

        if (response.equals("C4")) {
            CommonUtil.sendtoService(activity, fCommandId, fType);
        } else {
            String flushpassword = "Fyjl2017";
            CommonUtil.sendtoActivity(activity, 100001, 0x02, flushpassword);
        }


    }

    /**
     * On C4, states 1 and 2 move the firmware sequence to its next send step, and other states
     * post 100003/0x0; any reply other than C4 posts 100003/0x01.
     */
    private static void setUpFirm(Context activity, String response, int fStateId) {
        if (response.equals("C4")) {
            if (fStateId == 1) {
                SendCmdTool.updataFirmThreeSendData();
            } else if (fStateId == 2) {
                SendCmdTool.updataFirmFour();
            } else {
                CommonUtil.sendtoActivity(activity, 100003, 0x0);
            }

        } else {
            CommonUtil.sendtoActivity(activity, 100003, 0x01);
        }
    }

    public static NetInfo parseShowServiceData(Context activity, String str) {

        System.err.println("100001:---" + str.length());
        int strLen = str.length();
        // Only the 224-character CRC-checked block is decoded. FFFFFF marks the data as
        // read-to-FFF and empties the timer lists. Any other string changes nothing before the
        // final report.
        if (strLen == 224) {
            System.err.println("100002:---" + str.length());
            netInfos.getNumList().clear();
            netInfos.getNumUpList().clear();

            // Characters 128 to 224 use the same 96-character identity layout as setFFFNetInfos:
            // esc1 from 2 to 28, esc2 from 32 to 64 and esc3 from 64 to the end, each passed
            // through hexStrToStr and trimmed.
            String solo_str = str.substring(128, str.length()).trim();
            String esc1Str, esc2Str, esc3Str;

            esc1Str = solo_str.substring(2, 28).trim();
            esc2Str = solo_str.substring(32, 64).trim();
            esc3Str = solo_str.substring(64, solo_str.length()).trim();
            esc1Str = ConverTool.hexStrToStr(esc1Str).trim();
            esc2Str = ConverTool.hexStrToStr(esc2Str).trim();
            esc3Str = ConverTool.hexStrToStr(esc3Str).trim();

            // One particular esc2/esc3 combination is stored under a substitute esc2 name, both
            // here and in setFFFNetInfos.
            if (esc2Str.equalsIgnoreCase("WinDragon_series") && esc3Str.indexOf("V5010_1029_0") != -1)
                esc2Str = "FlyDragon_400";

            netInfos.setEsc1Str(esc1Str);
            netInfos.setEsc2Str(esc2Str);
            netInfos.setEsc3Str(esc3Str);
            CommonUtil.sendtoService(activity, 990009, 0x02,esc2Str);
            // Characters 96 to 128 hold 16 timer bytes, and the last byte is the count n of valid
            // values. For example, a last byte of 05 adds the bytes at characters 0 to 10 to both
            // lists and keeps those 10 characters as the saved string.
            String timerStr = str.substring(96, 128).trim();
            String timer_lennth = timerStr.substring(30, 32).trim();
            int num_timer = 0;
            for (int i = 0; i < Integer.parseInt(timer_lennth, 16); i++) {
                num_timer = Integer.parseInt(timerStr.substring(i * 2, (i * 2) + 2), 16);
                netInfos.getNumList().add(num_timer);
                netInfos.getNumUpList().add(num_timer);
            }
            timerStr = timerStr.substring(0, (Integer.parseInt(timer_lennth, 16) * 2));
            netInfos.setNumSaveStrs(timerStr);
            netInfos.setAllNetData(str);
        } else if (str.equals("FFFFFF")) {
            netInfos.setReadToFFF(true);
            netInfos.getNumUpList().clear();
            netInfos.getNumList().clear();
        }

        initESCNotParamSetting();
        // A non-empty esc3 of 12 characters or fewer, without the FFFFFF flag, hands control to
        // the service with 990001/0x02. Otherwise an empty esc3 gets a default version string, and
        // the activity receives the data.
        if (netInfos.getEsc3Str().length() != 0 && netInfos.getEsc3Str().length() <= 12 && !netInfos.isReadToFFF()) {
            CommonUtil.sendtoService(activity, 990001, 0x02);
        } else {
            if (netInfos.getEsc3Str().length() == 0 && netInfos.getEsc3Str().equals("")) {
                netInfos.setEsc3Str("V5010_1020_1");
            }

            System.err.println("上一条指令100001:---" + str);
            CommonUtil.sendtoActivity(activity, 100001, 0x00, str);
        }

        return netInfos;
    }

    /**
     * ESC没有存储参数设置
     */
    private static void initESCNotParamSetting() {
        // Both timer lists are emptied for any esc3 containing this version string, whatever was
        // parsed.
        if (netInfos.getEsc3Str().indexOf("V5010_1029_0") != -1) {
            netInfos.getNumUpList().clear();
            netInfos.getNumList().clear();
        }
    }

    public static NetInfo getNetInfo() {
        // The placeholder "***" fills all three identity strings when nothing has been parsed yet,
        // matching what clearNetInfo sets.
        if (netInfos.getEsc1Str() == null) {
            netInfos.setEsc1Str("***");
            netInfos.setEsc2Str("***");
            netInfos.setEsc3Str("***");
        }

        return netInfos;
    }

    /**
     * Resets the shared object in place rather than replacing it, so references obtained from
     * getNetInfos see the cleared values.
     */
    public static void clearNetInfo() {
        netInfos.setAllNetData("");
        netInfos.getNumUpList().clear();
        netInfos.getNumList().clear();
        netInfos.setEsc1Str("***");
        netInfos.setEsc2Str("***");
        netInfos.setEsc3Str("***");
        netInfos.setNumSaveStrs("");
        netInfos.setReadToFFF(false);
    }

    /**
     * FFFFFF复位读取到的数据
     */
    private static void setFFFNetInfos(Context activity, String data) {
        // Accepts exactly 96 characters, the same identity layout that parseShowServiceData reads
        // from character 128 onward. On success it posts 100001/0x03 without the raw data.
        if (data == null || data.length() != 96) {
            return;
        }
        String esc1Str, esc2Str, esc3Str;
        esc1Str = data.substring(2, 28).trim();
        esc2Str = data.substring(32, 64).trim();
        esc3Str = data.substring(64, data.length()).trim();
        esc1Str = ConverTool.hexStrToStr(esc1Str).trim();
        esc2Str = ConverTool.hexStrToStr(esc2Str).trim();
        esc3Str = ConverTool.hexStrToStr(esc3Str).trim();

        if (esc2Str.equalsIgnoreCase("WinDragon_series") && esc3Str.indexOf("V5010_1029_0") != -1)
            esc2Str = "FlyDragon_400";

        netInfos.setEsc1Str(esc1Str);
        netInfos.setEsc2Str(esc2Str);
        netInfos.setEsc3Str(esc3Str);

        CommonUtil.sendtoActivity(activity, 100001, 0x03);
    }

    /**
     * FFFFFF复位读取到的固件数据
     */
    private static void setFFFNetInfosVersion(Context activity, String data) {

        String esc3Str;
        esc3Str = data.substring(0, 32).trim();
        esc3Str = ConverTool.hexStrToStr(esc3Str).trim();

        netInfos.setEsc3Str(esc3Str);

        // When a full 224-character block is stored, the first 192 characters are kept and the
        // 32-character version block replaces the rest, so the total stays 224. With shorter data
        // only esc3 is updated.
        if (netInfos.getAllNetData().length() > 192) {
            String netInfo = netInfos.getAllNetData().substring(0, 192);
            netInfo = netInfo + data;
            netInfos.setAllNetData(netInfo);
        }
    }

    public static NetInfo getNetInfos() {
        return netInfos;
    }


    public static Boolean getIsReConnectZero() {
        return isReConnectZero;
    }


}
