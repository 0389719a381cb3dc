/*
 * Runs as a background Android service that owns the device connection and turns app-wide local
 * broadcasts into device requests. Other screens send an intent with the action "Service" carrying
 * the int extras COMMAND and STATE, and commandReceiver picks the matching DeviceCommandSender
 * call or SocketClient text command. Polling runs on a HandlerThread: pollTask creates and
 * connects the SocketClient, refreshes clientConnected and posts status broadcasts with the action
 * "Activity". System Wi-Fi and connectivity broadcasts update the static flags, and losing Wi-Fi
 * triggers shutdown(). Parameter stores and update-help lists are loaded from assets and exposed
 * through static getters.
 */
package com.talvefen.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.PlaneDBManager;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.utils.ConfigXmlHandler;

import app.device.DeviceCommandSender;
import app.device.DeviceMessageHandler;
import receiver.ScreenStateReceiver;
import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.NetworkUtils;
import app.util.ParamConfigParser;
import app.xml.XmlVersionModel;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.litepal.crud.DataSupport;

public class TalvefenService extends Service{

    /**
     * These static flags are written from the main-thread receivers and from the poll thread
     * without locking, and other classes read them through the static getters below.
     */
    private static boolean wifiConnected = false;
    private static List<XmlVersionModel> updateHelps;
    private static boolean clientConnected = false;
    private static boolean modeActive = false;
    private static boolean internetAvailable = false;
    private static ParamConfigParser currentStore;
    private static ParamConfigParser planeStore;
    private static ParamConfigParser carStore;
    private static ParamConfigParser boatStore;
    /**
     * Replaced with DeviceMessageHandler.getNetInfo() each time command 990009 arrives.
     */
    private static NetInfo netInfo = new NetInfo();

    private WifiManager wifiManager;
    private ScreenStateReceiver screenReceiver;
    private Looper looper;
    private Handler handler;

    /**
     * Only ever set to false in this class. While it is true, pollTask just reschedules itself and
     * does nothing else.
     */
    private boolean busy = false;
    private int cycle = 0;
    /**
     * Created only by pollTask, and cleared only by shutdown(). Callers copy it to a local before
     * using it.
     */
    private volatile SocketClient socketClient = null;
    private String data;
    private String pwd = "";

    /**
     * Case by case: Wi-Fi disabled clears both wifiConnected and clientConnected. STATE_CHANGE
     * clears them on DISCONNECTED and sets wifiConnected on CONNECTED. Any other action can only
     * set wifiConnected, never clear it.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //获得wifi连接状态
            if(wifiManager.isWifiEnabled() == false){

                wifiConnected = false;
                clientConnected = false;
            } else if(intent.getAction().equals("android.net.wifi.STATE_CHANGE")){ //连接状态改变时触发

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){

                    wifiConnected = false;
                    clientConnected = false;
                } else if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){

                    if(wifiConnected == false)
                        wifiConnected = true;
                }
            } else{

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(networkInfo != null
                        && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)
                        && wifiConnected == false)
                    wifiConnected = true;
            }

            //获取Internet连接状态
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {            //获取联网状态的NetworkInfo对象
                // If the network is available but neither connected nor connecting,
                // internetAvailable keeps its old value. It is cleared only when there is no
                // network or it is unavailable.
                NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context.getApplicationContext());
                if (networkInfo != null && networkInfo.isAvailable()) {
                    if (networkInfo.isConnectedOrConnecting())    //如果当前的网络连接成功并且网络连接可用
                        internetAvailable = true;
                } else
                    internetAvailable = false;
            }

            // Runs after every broadcast while Wi-Fi is down. The client is torn down once, but
            // the status broadcast goes out each time.
            if(wifiConnected == false){

                if(socketClient != null){

                    shutdown();
                    resetState();
                }
                sendStatusBroadcast();
            }
        }
    };

    private BroadcastReceiver commandReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra defaults to -1, which matches no case or order, so that intent does
            // nothing.
            int command = intent.getIntExtra("COMMAND", -1);
            int order = intent.getIntExtra("STATE", -1);

            switch (command){

                case 990000:{

                    // Order 0 only posts pollTask. Sending it twice posts two chains of the task,
                    // and each chain keeps rescheduling itself.
                    if (order == 0)
                        startPolling();
                    else if (order == 1)
                        shutdown();
                    else if (order == 3){

                        DeviceMessageHandler.setCommand(2000, 0);
                        if (socketClient != null)
                            DeviceCommandSender.requestStatus(socketClient);
                    } else if (order == 4){

                        // A one-shot Timer that cancels itself, so the handshake goes out about 50
                        // ms later on the timer thread.
                        Timer timer = new Timer();
                        TimerTask task = new TimerTask() {

                            @Override
                            public void run() {

                                if (socketClient != null)
                                    DeviceCommandSender.startHandshake(socketClient);
                                timer.cancel();
                            }
                        };
                        timer.schedule(task, 50);
                    } else if (order == 5){

                        DeviceMessageHandler.setCommand(1009, 0);
                        if (socketClient != null)
                            DeviceCommandSender.sendAck(socketClient);
                    } else if (order == 6){

                        // Handles the notice SocketClient sends after a successful connect.
                        if (socketClient != null)
                            clientConnected = socketClient.isChannelActive();
                    }
                    break;
                }

                case 990001:{

                    if (socketClient != null){

                        if (order == 0){

                            DeviceMessageHandler.setCommand(1000, 0);
                            // Fast mode sends stage 3, otherwise stage 0.
                            if (DeviceCommandSender.isFastMode())
                                DeviceCommandSender.sendStage(socketClient, 3);
                            else
                                DeviceCommandSender.sendStage(socketClient, 0);
                        } else if (order == 1){

                            DeviceCommandSender.sendRequestType(socketClient, 0x70);
                        } else if (order == 2){

                            DeviceCommandSender.sendStage(socketClient, 5);
                        } else if (order == 3){

                            DeviceCommandSender.sendRequestType(socketClient, 0x10);
                        }
                    }
                    break;
                }

                case 990002:{

                    if (socketClient != null){

                        if (order == 0){

                            // The password is kept in pwd so that a later order 2 can send it.
                            pwd = intent.getStringExtra("DATA");
                            DeviceMessageHandler.setCommand(1001, 0);
                            DeviceCommandSender.sendPoll(socketClient);
                        } else if (order == 1){

                            DeviceMessageHandler.setCommand(1001, 1);
                            DeviceCommandSender.sendHeartbeat(socketClient);
                        } else if (order == 2){

                            DeviceCommandSender.sendSearchRequestType(socketClient, 0x70);
                            DeviceMessageHandler.setCommand(1001, 2);
                            // The encoded password follows the search request by 100 ms on a timer
                            // thread. pwd is read when the timer fires, so an order 0 arriving in
                            // between changes what gets sent.
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {

                                    DeviceCommandSender.sendEncoded(socketClient, pwd);
                                    timer.cancel();
                                }
                            };
                            timer.schedule(task, 100);
                        } else if (order == 3){

                            DeviceMessageHandler.setCommand(1001, 3);
                            DeviceCommandSender.sendReset(socketClient);
                        } else if (order == 4)
                            AppUtils.sendActivityCommand(getApplicationContext(), 100001, 1);
                    }
                    break;
                }

                case 990003:{

                    if (socketClient != null){

                        if (order == 0){

                            DeviceMessageHandler.setCommand(1002, 0);
                            DeviceCommandSender.sendManualRequest(socketClient);
                        } else if (order == 1)
                            AppUtils.sendActivityCommand(getApplicationContext(), 100001, 8);
                    }
                    break;
                }

                case 990004:{

                    if (socketClient != null){

                        if (order == 0)
                            DeviceCommandSender.sendAck(socketClient);
                    }
                    break;
                }

                case 990005:{

                    if (socketClient != null){

                        if (order == 0)
                            DeviceCommandSender.startTransfer(socketClient);
                        else if (order == 1)
                            DeviceCommandSender.requestStatus(socketClient);
                        else if (order == 2)
                            DeviceCommandSender.sendStage(socketClient, 2);
                    }
                    break;
                }

                case 990006:{

                    if (order == 1) {

                        // DATA is split on every comma. "MyAp,secret" becomes
                        // "AT+AP=MyAp,3,secret,11", while "a,b,c" sends only "b" as the password.
                        // A value with no password after a comma sends nothing.
                        data = intent.getStringExtra("DATA");
                        if (data != null) {

                            if (socketClient != null) {

                                // DATA holds "name,password"
                                String[] parts = data.split("\\,");
                                if (parts.length < 2)
                                    break;
                                String apName = parts[0];
                                String apPassword = parts[1];
                                // The text goes through the static SocketClient.sendText(), which
                                // writes to the shared channel future rather than to socketClient.
                                // socketClient is only used here as a null check.
                                DeviceMessageHandler.setCommand(4000, 0);
                                SocketClient.sendText("AT+AP=" + apName + "," + "3" + "," + apPassword + "," + "11");
                            }
                        }
                    } else if (order == 2){

                        if (socketClient != null){

                            // Sends the reset text and then tells the activity with command 100004
                            // and state 3.
                            SocketClient.sendText("AT+RST");
                            AppUtils.sendActivityCommand(getApplicationContext(), 100004, 3);
                        }
                    }
                    break;
                }

                case 990007:{

                    if (order == 0){

                        if (socketClient != null)
                            DeviceCommandSender.sendRequestType(socketClient, 0x30);
                    }
                    break;
                }

                case 990009:{

                    // netInfo is refreshed for every order of this command, before the order is
                    // checked.
                    netInfo = DeviceMessageHandler.getNetInfo();

                    // Order 0 shuts down only when a client exists and its channel is not active.
                    if (order == 0 && socketClient != null && socketClient.isChannelActive() == false) {

                        shutdown();
                    } else if (order == 1) {

                        // Order 1 starts from all four stores cleared. It then checks Esc1Str for
                        // "PLANE", "CAR" and "BOAT" in that order, so "CAR_PLANE" picks plane.
                        // With no match, all three stores are loaded but currentStore stays null,
                        // so no tab items are filled. If Esc1Str is null, every store stays null.
                        currentStore = null;
                        planeStore = null;
                        carStore = null;
                        boatStore = null;

                        if (netInfo.getEsc1Str() != null) {

                            if (netInfo.getEsc1Str().contains("PLANE")) {

                                planeStore = new ParamConfigParser(getApplicationContext(), "data_plane.txt", true);
                                currentStore = planeStore;
                            } else if (netInfo.getEsc1Str().contains("CAR")) {

                                carStore = new ParamConfigParser(getApplicationContext(), "data_car.txt", true);
                                currentStore = carStore;
                            } else if (netInfo.getEsc1Str().contains("BOAT")) {

                                boatStore = new ParamConfigParser(getApplicationContext(), "data_boat.txt", true);
                                currentStore = boatStore;
                            } else {

                                planeStore = new ParamConfigParser(getApplicationContext(), "data_plane.txt", true);
                                carStore = new ParamConfigParser(getApplicationContext(), "data_car.txt", true);
                                boatStore = new ParamConfigParser(getApplicationContext(), "data_boat.txt", true);
                            }
                        }

                        // Parsed again so the list follows the currently saved language.
                        updateHelps = parseUpdateHelps();

                        if (currentStore != null)
                            if (netInfo.getEsc2Str() != null)
                                currentStore.fillTabItems(netInfo.getEsc2Str());

                    } else if (order == 2) {

                        // Unlike order 1, nothing is cleared first. If no keyword matches,
                        // currentStore keeps whatever it held before.
                        if (netInfo.getEsc1Str().contains("PLANE")) {

                            planeStore = new ParamConfigParser(getApplicationContext(), "data_plane.txt", true);
                            currentStore = planeStore;
                        } else if (netInfo.getEsc1Str().contains("CAR")) {

                            carStore = new ParamConfigParser(getApplicationContext(), "data_car.txt", true);
                            currentStore = carStore;
                        } else if (netInfo.getEsc1Str().contains("BOAT")) {

                            boatStore = new ParamConfigParser(getApplicationContext(), "data_boat.txt", true);
                            currentStore = boatStore;
                        }

                        if (currentStore == null)
                            break;

                        if (netInfo.getEsc2Str() != null)
                            currentStore.fillTabItems(netInfo.getEsc2Str());
                        else{

                            // DATA is used for the tab items only when Esc2Str is null. It is
                            // stored in the data field.
                            data = intent.getStringExtra("DATA");
                            if (data != null)
                                currentStore.fillTabItems(data);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Runs every 50 ms on the CommandService thread and reschedules itself until shutdown. A
     * status broadcast goes out every 5th cycle while the channel is active, so about every 250 ms
     * plus the work time. cycle resets once it passes 800.
     */
    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {

            // The busy check comes first, so nothing else in the run happens while busy is true.
            if (busy){
                handler.postDelayed(this, 50);
                return;
            }

            // shutdown on the main thread may clear socketClient while this runs, so it is read once.
            SocketClient client = socketClient;
            if(client == null){

                socketClient = client = new SocketClient(TalvefenService.this,
                        System.getProperty("device.host", "192.168.4.1"), Integer.getInteger("device.port", 10000));
                client.connect();
                // This blocks the poll thread for 500 ms so the connect thread has time to work
                // before isChannelActive() is read.
                try{Thread.sleep(500);}catch (Exception e){};
            }
            clientConnected = client.isChannelActive();
            cycle ++;

            // With an active channel, cycles 5, 10, 15 and so on broadcast. At 801, which is not a
            // multiple of 5, the else branch resets cycle to 0.
            if(client.isChannelActive() && cycle % 5 == 0){

                sendStatusBroadcast();
            } else if(cycle > 800){

                cycle = 0;
            }
            // Once shutdown has cleared or replaced the client, this run does not post itself again.
            if(socketClient == client)
                handler.postDelayed(this, 50);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    private class CommandHandler extends Handler {

        CommandHandler(Looper loop){
            super(loop);
        }

        @Override
        public void handleMessage(Message message){

            int command = message.what;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts with the action "Service" reach commandReceiver on the main thread.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("Service"));

        wifiManager = (WifiManager)(getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // pollTask runs on this thread, so its sleeps do not block the broadcast receivers.
        HandlerThread thread = new HandlerThread("CommandService", 5);
        thread.start();
        looper = thread.getLooper();
        handler = new CommandHandler(looper);

        initLanguage();
        // All three stores are loaded at start. resetState() clears them, and command 990009
        // reloads them.
        planeStore = new ParamConfigParser(getApplicationContext(), "data_plane.txt", true);
        carStore = new ParamConfigParser(getApplicationContext(), "data_car.txt", true);
        boatStore = new ParamConfigParser(getApplicationContext(), "data_boat.txt", true);
        updateHelps = parseUpdateHelps();

        new PlaneDBManager(getApplicationContext());

        screenReceiver = new ScreenStateReceiver();

        // The same filter object is reused below. By the time screenReceiver is registered, its
        // filter carries the three network actions as well as the three screen actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");	//监听网络状态的改变
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(wifiStateReceiver, intentFilter);

        //注册广播接收
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        this.registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {

        // Polling is stopped and the looper quit before the receivers are unregistered. shutdown()
        // then runs last, so its removeCallbacks() call lands on a looper that has already quit.
        handler.removeCallbacksAndMessages(null);
        looper.quit();

        this.unregisterReceiver(wifiStateReceiver);
        this.unregisterReceiver(screenReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);

        shutdown();
        super.onDestroy();
    }

    /**
     * Applies the stored language when, after normalizing, it is not empty. Otherwise it wraps the
     * context with the system locale's language and saves that as the setting.
     */
    private void initLanguage(){

        LocalData localData = DataSupport.findFirst(LocalData.class);
        String language = AppUtils.normalizeString(localData.getLanguage(), 1);
        if (!language.equals(""))
            AppUtils.setLanguage(this,localData.getLanguage());
        else {
            Locale locale = getResources().getConfiguration().locale;
            LocaleHelper.wrap(this, locale.getLanguage());

            AppUtils.saveLanguageSetting(this);
        }
    }

    private void startPolling(){
        handler.post(pollTask);
    }

    public static boolean isModeActive(){
        return modeActive;
    }

    public static boolean isWifiConnected(){
        return wifiConnected;
    }

    public static boolean isClientConnected(){
        return clientConnected;
    }

    public static List<XmlVersionModel> getUpdateHelps(){
        return updateHelps;
    }

    private List<XmlVersionModel> parseUpdateHelps() {

        AssetManager assets = getAssets();
        InputStream inputStream;
        List<XmlVersionModel> list = null;
        String language = AppUtils.normalizeString(DataSupport.findFirst(LocalData.class).getLanguage(), 1);
        // "English" in any case picks the English file. Any other value, including an empty one,
        // picks the Chinese one.
        String variant = language.equalsIgnoreCase("English") ? "updatehelp_en.xml" : "updatehelp_zh.xml";
        try {

            inputStream = assets.open(variant);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            ConfigXmlHandler handler = new ConfigXmlHandler();
            parser.parse(inputStream, handler);

            inputStream.close();
            list = handler.getSeriesList();
        } catch (Throwable e) {

        }
        return list;
    }

    public static ParamConfigParser getCurrentStore(){

        if (currentStore == null)
            return null;
        else
            return currentStore;
    }

    /**
     * STATE is 0 when Wi-Fi is off, 1 when both Wi-Fi and the client are connected, and 2 when
     * only Wi-Fi is connected. When Wi-Fi is on but not connected, no STATE extra is added, and
     * receivers get their own default.
     */
    private void sendStatusBroadcast(){

        Intent intent = new Intent();
        intent.setAction("Activity");
        intent.putExtra("COMMAND", 118);
        if(wifiManager.isWifiEnabled() == false)
            intent.putExtra("STATE", 0);
        else if(wifiConnected && clientConnected)
            intent.putExtra("STATE", 1);
        else if(wifiConnected)
            intent.putExtra("STATE", 2);
        intent.putExtra("Internet_State", internetAvailable);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void setModeActive(boolean active){
        modeActive = active;
    }

    /**
     * Steps in order: an optional status request, a possible app exit, then client disconnect,
     * stopping the poll, a 200 ms pause, and a state reset. It is called from the main-thread
     * receivers and from onDestroy().
     */
    public void shutdown(){

        // The status request goes out only while mode is active and the saved reserve setting
        // normalizes to "off".
        if(modeActive && socketClient != null){
            String reserve = AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1);
            if(reserve.equals("off"))
                DeviceCommandSender.requestStatus(socketClient);
        }

        // Taken together, the two branches exit the app unless the screen is on and the app is in
        // the foreground.
        if(screenReceiver.isScreenOff()){
            AppUtils.exitApp(getApplicationContext());
        } else if(screenReceiver.isScreenOff() == false && AppUtils.isAppForeground(getApplicationContext()) == false){
            AppUtils.exitApp(getApplicationContext());
        }

        if(socketClient != null){
            socketClient.disconnect();
            socketClient = null;
        }

        handler.removeCallbacks(pollTask);

        // This blocks the calling thread, usually the main thread, for 200 ms after disconnect()
        // has already waited for the channel and the group.
        try{Thread.sleep(200);} catch (Exception e){};

        resetState();
    }

    /**
     * The wifi receiver also calls this right after shutdown(), which has already called it, so
     * resetting twice must stay harmless.
     */
    private void resetState(){

        modeActive = false;
        clientConnected = false;
        busy = false;
        cycle = 0;

        currentStore = null;
        planeStore = null;
        carStore = null;
        boatStore = null;
        ClientHandler.setActive(false);
    }
}
