/*
 * Reads a device parameter block, shows it as an expandable list, writes edited values back, saves
 * it as a local set or loads a stored set into the edits. Taps arrive in onClick, which starts a
 * read or write by sending numbered commands through AppUtils.sendServiceCommand. Replies come
 * back later through onServiceMessage, which refreshes the views, resumes a waiting step or
 * discards the edits. Both sides share the NetInfo from DeviceMessageHandler: getNumList holds the
 * values last read, and getNumUpList holds edited values waiting to be written. A loading dialog
 * opened before each command is closed by a reply handler or by a delayed task.
 */
package com.talvefen.app.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.adapter.ParamTabAdapter;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.entity.TabItem;
import com.talvefen.app.service.TalvefenService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.device.DeviceMessageHandler;
import app.dialog.ImageDialog;
import app.dialog.ParamSetListDialog;
import app.dialog.SaveParamDialog;
import app.util.AppUtils;
import app.util.ImageUtil;
import app.util.ParamConfigParser;
import app.util.ToastUtils;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.litepal.crud.DataSupport;

/**
 * Parameter page: reads and writes a device parameter block through TalvefenService commands,
 * shows it as an expandable list and saves it as a ParamSetData row. Reads and writes are refused
 * while isReadToFFF() is set, while the mode is inactive, or while RealTimeFragment is recording.
 */
public class ParamSetFragment extends Fragment implements View.OnClickListener {


    private View rootView;
    private ScrollView msv;
    private TextView mfocustv,mhinttv,mstatustv,msumtv,mtitletv;
    private ExpandableListView mlistview;
    private TextView emptytv;
    /**
     * Tab items from the current ParamConfigParser store. Only reloadData sets this, and only
     * while the mode is active; clearDatas sets it to null.
     */
    private List<TabItem> datas = null;
    private ParamTabAdapter mcateAdapter;
    /**
     * Replaced by reloadData on each call with the object returned by
     * DeviceMessageHandler.getNetInfoOrDefaults.
     */
    private NetInfo netInfo = new NetInfo();
    View databtmView;
    LinearLayout linearLayout_databtm;
    ExpandableLayout expandable_layout;
    LinearLayout linearLayout_number3;
    TextView number1tv,number2tv,number3tv;
    /**
     * Copied from getNumSaveStrs on each full refresh and passed to SaveParamDialog; empty until
     * the first valid read.
     */
    String numsave_str="";
    TextView reabt,wribt,svbt,svbt2,listbt,listbt2;
    private Context mContext;
    /**
     * Set in onResume from the stored Reserve_1 value being "on". When true, reads and writes
     * first send 990000 with 5 and continue only when a 1006 reply arrives.
     */
    private boolean reserve_1_on=false;
    /**
     * Full parameter string built by writePendingValues, held until the 1006 reply can send it.
     */
    private String Reserve_1_databk="";
    /**
     * The step a 1006 reply resumes: 1 sends Reserve_1_databk and 2 reads the parameters. It keeps
     * its value after use, so each later 1006 repeats the same step.
     */
    private int Reserve_1_oper=0;

    /**
     * Set by a 1006 reply. The timeout check resets it to false, so one reply cancels only one
     * no_ack report.
     */
    private boolean isnotTimeout=false;
    /**
     * Created with the thread that builds the fragment, so messages sent from the Timer thread are
     * handled on that thread.
     */
    private Handler timeOutHand = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // sent by startTimer(99) once the wait time is over
                case 100100001:
                    // The extra second gives a late 1006 reply time to set isnotTimeout before the
                    // check. no_ack shows only when no reply came and getResetPending() returns
                    // true.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (AppUtils.isLoadingShowing()) {
                                AppUtils.dismissLoadingDialog();
                            }
                            if(!isnotTimeout&&DeviceMessageHandler.getResetPending()){
                                ToastUtils.showShortToast(mContext,R.string.no_ack);
                            }else{
                                isnotTimeout=false;
                            }
                        }
                    }, 1000);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs for a 1001 reply of exactly 224 characters. The values shown come from netInfo and
     * datas, which reloadData fetches again partway through.
     */
    private void refreshUI(String msg)
    {
        if (reserve_1_on)
        {
            // With Reserve_1 on, 990000 is sent with 3 at the start of every refresh.
            AppUtils.sendServiceCommand(mContext, 990000, 3);
        }
        number1tv.setText(netInfo.getEsc1Str());
        number2tv.setText(netInfo.getEsc2Str());
        // number3 keeps its previous text when getEsc3Str returns null.
        if(netInfo.getEsc3Str()!=null)
        number3tv.setText(netInfo.getEsc3Str());
        numsave_str=netInfo.getNumSaveStrs();
        reloadData();
        // An existing adapter is only notified. A new one is built only when datas is non-empty;
        // otherwise the empty view shows nodata.
        if(mcateAdapter!=null)mcateAdapter.notifyDataSetChanged();
        else{
            if(datas==null||datas.size()==0) {
                emptytv.setText(R.string.nodata);
            }else{
                mcateAdapter = new ParamTabAdapter(mContext,datas,netInfo);
                mlistview.setAdapter(mcateAdapter);
                mlistview.setOnGroupClickListener(new GroupClickListener());
                setListHeight(mlistview);
            }
        }
        // Same visibility rule as updateListVisibility(): the list and bottom bar show only with a
        // non-empty getNumList() and an active mode. Keep both in step.
        if(netInfo.getNumList().size()!=0&&TalvefenService.isModeActive()) {
            setListHeight(mlistview);
            mlistview.setVisibility(View.VISIBLE);
            emptytv.setVisibility(View.GONE);
            linearLayout_databtm.setVisibility(View.VISIBLE);
        }else{
            mlistview.setVisibility(View.GONE);
            emptytv.setVisibility(View.VISIBLE);
            linearLayout_databtm.setVisibility(View.GONE);
        }
    }
    /**
     * Shows the list and bottom bar when values have been read and the mode is active; otherwise
     * shows the empty text.
     */
    private void updateListVisibility(){
        if(netInfo.getNumList().size()!=0&&TalvefenService.isModeActive()) {
            setListHeight(mlistview);
            mlistview.setVisibility(View.VISIBLE);
            emptytv.setVisibility(View.GONE);
            linearLayout_databtm.setVisibility(View.VISIBLE);
        }else{
            mlistview.setVisibility(View.GONE);
            emptytv.setVisibility(View.VISIBLE);
            linearLayout_databtm.setVisibility(View.GONE);
        }
    }
    private void startRead()
    {
        // This dialog is closed by the 1001 handler, by timer 2 or by the timer-99 path, whichever
        // runs first.
        AppUtils.showLoadingDialog(mContext, getString(R.string.rec_data));

        // With Reserve_1 on, the read is two-step. 990000 with 5 is sent first, and the 1006 reply
        // calls readParams() because Reserve_1_oper is 2. Timer 99 reports no_ack if that reply never
        // comes.
        if (reserve_1_on)
        {
            Reserve_1_oper = 2;
            AppUtils.sendServiceCommand(mContext, 990000, 5);
            startTimer(99);
        }
        else
        {
            readParams();
        }
    }
    /**
     * Sends read command 990003. The data returns as a 1001 reply; timer 2 only closes the loading
     * dialog after three seconds.
     */
    private void readParams()
    {
        AppUtils.sendServiceCommand(mContext, 990003, 0);
        startTimer(2);
    }

    /**
     * Schedules one task three seconds ahead on a new Timer thread. Any taskType other than 99
     * acts the same, so 1 and 2 serve only as labels.
     */
    private void startTimer(final int taskType)
    {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask()
        {

            @Override
            public void run()
            {
                // type 99 reports the timeout through the handler,
                // every other type just closes the loading dialog
                if (taskType == 99)
                {
                    timeOutHand.sendEmptyMessage(100100001);
                }
                else
                {
                    if (AppUtils.isLoadingShowing())
                    {
                        AppUtils.dismissLoadingDialog();
                    }
                }
                timer.cancel();
            }
        };
        // Nothing cancels this timer before it runs, so an earlier timer still fires even after
        // the reply has come; its thread ends after the one run.
        timer.schedule(task, 3000);
    }


    /**
     * The bottom bar and its divider line show only while the mode is active. Both inactive
     * branches hide them the same way, whatever the client connection state.
     */
    private void showBtm(){
        if(TalvefenService.isModeActive()) {
            linearLayout_databtm.setVisibility(View.VISIBLE);
            databtmView.setVisibility(View.VISIBLE);
        }else{
            if(TalvefenService.isClientConnected())
            {
                linearLayout_databtm.setVisibility(View.GONE);
                databtmView.setVisibility(View.GONE);

            }else
            {
                linearLayout_databtm.setVisibility(View.GONE);
                databtmView.setVisibility(View.GONE);
            }
        }

    }
    /**
     * Must run after reloadData, because it fills the number fields from netInfo and builds the
     * adapter from datas.
     */
    private void initViews() {
        mfocustv = rootView.findViewById(R.id.focustv);
        mhinttv = rootView.findViewById(R.id.hinttv);
        mstatustv = rootView.findViewById(R.id.statustv);
        msumtv =  rootView.findViewById(R.id.sumtv);
        mtitletv = rootView.findViewById(R.id.titletv);
        msv=rootView.findViewById(R.id.sv);
        mfocustv.setFocusable(true);
        mfocustv.setFocusableInTouchMode(true);
        mfocustv.requestFocus();
        number1tv = rootView.findViewById(R.id.number1);
        number2tv = rootView.findViewById(R.id.number2);
        number3tv = rootView.findViewById(R.id.number3);
        number1tv.setText(netInfo.getEsc1Str());
        number2tv.setText(netInfo.getEsc2Str());
        number3tv.setText(netInfo.getEsc3Str());
        mlistview = rootView.findViewById(R.id.listview);
        emptytv = rootView.findViewById(R.id.dataempty_paramset);
        databtmView = rootView.findViewById(R.id.view_databtm_line);
        linearLayout_databtm = rootView.findViewById(R.id.linearLayout_databtm);
        expandable_layout = rootView.findViewById(R.id.expandable_layout);
        linearLayout_number3 = rootView.findViewById(R.id.linearLayout_number3);
        ImageView id_arrow = rootView.findViewById(R.id.id_arrow);
        wribt = rootView.findViewById(R.id.wribt);
        // reabt, bound to id TxError_left2, is the read button.
        reabt = rootView.findViewById(R.id.TxError_left2);
        listbt = rootView.findViewById(R.id.logbt);
        svbt = rootView.findViewById(R.id.svbt);
        linearLayout_number3.setOnClickListener(this);
        wribt.setOnClickListener(this);
        reabt.setOnClickListener(this);
        listbt.setOnClickListener(this);
        svbt.setOnClickListener(this);

        if(datas!=null&&datas.size()!=0){
            mcateAdapter = new ParamTabAdapter(mContext,datas,netInfo);
            mlistview.setAdapter(mcateAdapter);
            mlistview.setOnGroupClickListener(new GroupClickListener());

        }
        // Called even without an adapter, so the empty text shows when nothing has been read.
        updateListVisibility();
        // listbt2 is bound to id wribt2, which onClick handles like logbt and opens the stored-set
        // list.
        listbt2 = rootView.findViewById(R.id.wribt2);
        svbt2 = rootView.findViewById(R.id.svbt2);
        listbt2.setOnClickListener(this);
        svbt2.setOnClickListener(this);
        // alternate layout: second button row replaces the expandable panel
        if(AppUtils.isAlternateLayout(mContext)){
            listbt2.setVisibility(View.VISIBLE);
            svbt2.setVisibility(View.VISIBLE);
            linearLayout_number3.setVisibility(View.GONE);
            expandable_layout.setVisibility(View.GONE);
        }
    }
    /**
     * Drops the list and adapter so the next refreshUI builds a fresh adapter. The list view keeps
     * its old adapter until then.
     */
    private void clearDatas()
    {
        datas = null;
        mcateAdapter = null;

    }

    /**
     * Runs after a 1002 or 1005 reply. The loading dialog closes three seconds later whether or
     * not a reply arrives.
     */
    private void readDeviceInfo()
    {
        AppUtils.sendServiceCommand(mContext, 990001, 0);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(AppUtils.isLoadingShowing())AppUtils.dismissLoadingDialog();
            }
        }, 3000);
    }

    /**
     * Does nothing when no edits are pending or they equal the read values. Each pending value
     * becomes at least two lowercase hex digits; for example, [10, 255] gives "0aff".
     */
    private void writePendingValues() {
        if (netInfo.getNumUpList().size() != 0
                && !AppUtils.isSameIntegerList(netInfo.getNumUpList(),
                netInfo.getNumList()))
        {
            StringBuffer sBuffer = new StringBuffer();
            String theString = null;
            for (int i = 0; i < netInfo.getNumUpList().size(); i++)
            {
                sBuffer.append(String.format("%02x", netInfo.getNumUpList().get(i)));

            }
            theString = sBuffer.toString();
            // Splices the hex string over the characters that follow the first 96. With a
            // 224-character block and "0aff", the result is chars 0–95 (trimmed) + "0aff" + chars
            // 100–223. getAllNetData must be at least 96 plus the hex length long, or substring
            // throws.
            Reserve_1_databk=netInfo.getAllNetData().substring(0, 96).trim()+
                    theString+netInfo.getAllNetData().substring(theString.length()+96, netInfo.getAllNetData().length());

            AppUtils.showLoadingDialog(mContext, getString(R.string.send_data));
            if (reserve_1_on)
            {
                // Step 1 makes the coming 1006 reply send Reserve_1_databk.
                Reserve_1_oper = 1;
                AppUtils.sendServiceCommand(mContext, 990000, 5);
                startTimer(99);
            }
            else
            {
                sendParamData(Reserve_1_databk);
            }

        }
    }
    /**
     * Sends 990002 with the data only for a non-empty string, but always starts the timer that
     * closes the loading dialog.
     */
    private void sendParamData(String parastr) {
        if (!parastr.equals(""))
        {
            AppUtils.sendServiceCommandWithData(mContext,
                    990002, 0, parastr);
        }

        startTimer(1);

    }

    /**
     * Sizes the list to hold every visible row, so it sits fully open inside the ScrollView. For
     * an ExpandableListView the adapter count covers visible groups plus expanded children, so the
     * height is recomputed after each group click.
     */
    public void setListHeight(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++)
        {
            View listItem = listAdapter.getView(i, null, listView);
            // Zero specs mean UNSPECIFIED, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.invalidate();
    }
    /**
     * Refuses the save when a row with the same name, ESC name and firmware version exists.
     * Otherwise it stores the row. After two seconds it shows save_failure, or, when isComba is
     * set, shows bmp composed with a capture of the scroll view.
     */
    public void saveParamSet(ParamSetData paramSetData,String s_defaultStr,boolean isComba,Bitmap bmp) {
        AppUtils.showLoadingDialog(ParamSetFragment.this.mContext, getString(R.string.loading_save));
        boolean issave;
        if(DataSupport.where("s_name =? and s_escName=? and s_firmVer =?",
                s_defaultStr,paramSetData.getS_escName(),paramSetData.getS_firmVer()).find(ParamSetData.class).size()>0){
            issave=false;
        }else{
            // A first row with id 1 and an empty s_param is overwritten instead of adding a new
            // row; with every set deleted there is no first row.
            if(DataSupport.findFirst(ParamSetData.class) != null && DataSupport.findFirst(ParamSetData.class).getId()==1
                    && AppUtils.normalizeString(DataSupport.findFirst(ParamSetData.class).getS_param(),1).equals("")){
                // update(1L) writes these fields onto the row with id 1 instead of inserting a new
                // row.
                paramSetData.update(1L);
                issave = true;
            }else{
                issave = paramSetData.save();
            }
        }
        // issave is assigned exactly once on each branch, so the delayed task can read it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(AppUtils.isLoadingShowing()) AppUtils.dismissLoadingDialog();
                if(issave){
                    if(isComba){
                        // Captures the scroll view as it looks when the task runs, two seconds
                        // after the save.
                        Bitmap viewImage = ImageUtil.captureView(msv);
                        Bitmap composedImage = ImageUtil.composeImage(ParamSetFragment.this.mContext,bmp,viewImage,s_defaultStr);
                        ImageDialog imageDialog = new ImageDialog(mContext,composedImage);
                        imageDialog.show();
                    }
                }else{
                    ToastUtils.showToast(mContext, R.string.save_failure,Toast.LENGTH_LONG);
                }
            }
        }, 2000);

    }
    /**
     * Copies a loaded set into the pending edits after two seconds, so the next write sends it. A
     * set equal to the read values is refused with same_num; the comparison uses the read values
     * at call time.
     */
    public void applyNumUpList(List<Integer> numUpList) {
        AppUtils.showLoadingDialog(ParamSetFragment.this.mContext, getString(R.string.loading_apply));
        final boolean issame =AppUtils.isSameIntegerList(netInfo.getNumList(),numUpList);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(AppUtils.isLoadingShowing()) AppUtils.dismissLoadingDialog();
                if(!issame){
                    // Clearing and refilling keeps the same list object, so holders of
                    // getNumUpList see the new values.
                    netInfo.getNumUpList().clear();
                    netInfo.getNumUpList().addAll(numUpList);
                    if(mcateAdapter!= null)mcateAdapter.notifyDataSetChanged();
                }else{
                    ToastUtils.showToast(mContext, R.string.same_num,Toast.LENGTH_LONG);
                }
            }
        },2000);

    }
    @Override
    public void onClick(View v) {
        // Every case except the panel toggle blocks on isReadToFFF first. It then requires an
        // active mode and no recording, and the toast tells recording apart from an inactive mode.
        switch (v.getId()) {
            case R.id.linearLayout_number3:
                // toggle the expandable panel
                if (!expandable_layout.isExpanded()) {
                    expandable_layout.expand();
                } else {
                    expandable_layout.collapse();
                }
                break;
            case R.id.svbt:
            case R.id.svbt2:
                if(netInfo.isReadToFFF()){
                    ToastUtils.showToast(mContext,R.string.not_read,Toast.LENGTH_LONG);
                    return;
                }
                if(TalvefenService.isModeActive()&&!RealTimeFragment.isRecording()){
                    // A set can be saved only when no edits are pending, so values that were never
                    // written are not saved as a set from here.
                    if(!AppUtils.isSameIntegerList(netInfo.getNumUpList(),netInfo.getNumList())){
                        ToastUtils.showToast(mContext,R.string.no_create,Toast.LENGTH_LONG);
                        return;
                    }
                        SaveParamDialog saveParamDialog = new SaveParamDialog(mContext,numsave_str,netInfo,this);
                    saveParamDialog.show();
                }else{
                    if(RealTimeFragment.isRecording()){
                        ToastUtils.showShortToast(mContext,R.string.bytime);
                    }else{
                        ToastUtils.showShortToast(mContext,R.string.no_con2);
                    }

                }
                break;
            // The read button.
            case R.id.TxError_left2:
                if(netInfo.isReadToFFF()){
                    ToastUtils.showToast(mContext,R.string.not_read,Toast.LENGTH_LONG);
                    return;
                }
                if(TalvefenService.isModeActive()&&!RealTimeFragment.isRecording()){
                    startRead();
                }else{
                    if(RealTimeFragment.isRecording()){
                        ToastUtils.showShortToast(mContext,R.string.bytime);
                    }else{
                        ToastUtils.showShortToast(mContext,R.string.no_con2);
                    }
                }
                break;
            // Both buttons open the stored-set list.
            case R.id.logbt:
            case R.id.wribt2:
                if(netInfo.isReadToFFF()){
                    ToastUtils.showToast(mContext,R.string.not_read,Toast.LENGTH_LONG);
                    return;
                }
                if(TalvefenService.isModeActive()&&!RealTimeFragment.isRecording()){
                    new ParamSetListDialog(mContext,netInfo,this).show();
                }else{
                    if(RealTimeFragment.isRecording()){
                        ToastUtils.showShortToast(mContext,R.string.bytime);
                    }else{
                        ToastUtils.showShortToast(mContext,R.string.no_con2);
                    }
                }
                break;
            // The write button.
            case R.id.wribt:
                if(netInfo.isReadToFFF()){
                    ToastUtils.showToast(mContext,R.string.not_read,Toast.LENGTH_LONG);
                    return;
                }
                if(TalvefenService.isModeActive()&&!RealTimeFragment.isRecording()){
                    writePendingValues();
                }else{
                    if(RealTimeFragment.isRecording()){
                        ToastUtils.showShortToast(mContext,R.string.bytime);
                    }else{
                        ToastUtils.showShortToast(mContext,R.string.no_con2);
                    }
                }
                break;
        }
    }


    /**
     * The order matters: reloadData fills netInfo and datas before initViews reads them. showBtm
     * then sets the bottom bar again, overriding what updateListVisibility chose.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_paramset, null);
        mContext = getActivity();
        MainActivity activity = (MainActivity) mContext;
        reloadData();
        initViews();
        showBtm();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearDatas();
    }

    /**
     * Reads Reserve_1 again each time the page resumes, so a change on the settings page applies
     * to the next read or write. A SetInfo row must exist here.
     */
    @Override
    public void onResume() {
        super.onResume();
        reserve_1_on= AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(),1).equals("on");
    }

    /**
     * datas changes only when the mode is active and a store exists; otherwise it keeps its
     * previous value.
     */
    public void reloadData() {
        netInfo = DeviceMessageHandler.getNetInfoOrDefaults();
        if(TalvefenService.isModeActive()) {
            ParamConfigParser mparam = TalvefenService.getCurrentStore();
            if(mparam!=null){
                datas = mparam.getTabItems();
            }
        }

    }
    /**
     * Also resets the status and summary texts to their idle values. Tab items are rebuilt only
     * when an adapter exists.
     */
    public void refreshLocalizedText() {
        // reload all texts from the resources
        mtitletv.setText(getString(R.string.st_parameter));
        mfocustv.setText(getString(R.string.focus));
        mhinttv.setText(getString(R.string.st));
        mstatustv.setText(getString(R.string.state_idle));
        msumtv.setText(getString(R.string.notarget));

        wribt.setText(getString(R.string.entry_set));
        reabt.setText(getString(R.string.auction));
        listbt.setText(getString(R.string.load_set));
        svbt.setText(getString(R.string.set));
        listbt2.setText(getString(R.string.load_set));
        svbt2.setText(getString(R.string.set));
        emptytv.setText(getString(R.string.st_data_empty));

        if(mcateAdapter!=null) {
            reloadData();
            mcateAdapter.setTabItems(datas);
            mcateAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Dispatches replies by type. 1001 carries read data, 1002 and 1005 lead to a device-info
     * read, 1003 discards edits, 1004 updates the number fields, 1006 resumes a Reserve_1 step and
     * 99999 drops the list.
     */
    public void onServiceMessage(String mess, int mtype) {
        switch (mtype) {
            case 1001:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if(AppUtils.isLoadingShowing())  AppUtils.dismissLoadingDialog();
                    }
                }, 400);

                // Only a 224-character reply counts as a full block. Any other length shows
                // not_read and hides the list when isReadToFFF is set, and data_error otherwise.
                if(mess.length() == 224){
                    refreshUI(mess);
                }else {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (netInfo.isReadToFFF()) {
                                ToastUtils.showToast(mContext, R.string.not_read, Toast.LENGTH_LONG);
                                mlistview.setVisibility(View.GONE);
                                emptytv.setVisibility(View.VISIBLE);
                            } else {
                                ToastUtils.showToast(mContext, R.string.data_error, Toast.LENGTH_LONG);
                            }
                        }
                    }, 200);
                }

                break;
            case 1002:
                if(AppUtils.isLoadingShowing()) AppUtils.dismissLoadingDialog();
                AppUtils.showLoadingDialog(mContext, getString(R.string.modify_ok));
                readDeviceInfo();
                break;

            case 1005:
                if(AppUtils.isLoadingShowing()) AppUtils.dismissLoadingDialog();
                AppUtils.showLoadingDialog(mContext, getString(R.string.acking));
                readDeviceInfo();
                break;

            case 1003:
                if(AppUtils.isLoadingShowing()) AppUtils.dismissLoadingDialog();
                ToastUtils.showToast(mContext, R.string.no_ack, 3000);
                // Resetting the edits to the read values makes a following write do nothing until
                // new edits are made.
                netInfo.getNumUpList().clear();
                netInfo.getNumUpList().addAll(netInfo.getNumList());
                if(mcateAdapter!= null)mcateAdapter.notifyDataSetChanged();
                break;

            case 1004:
                // Unlike refreshUI, number3 is set here even when getEsc3Str returns null.
                number1tv.setText(netInfo.getEsc1Str());
                number2tv.setText(netInfo.getEsc2Str());
                number3tv.setText(netInfo.getEsc3Str());
                break;
            case 1006:
                // A 1006 reply is ignored unless Reserve_1 is on.
                if (reserve_1_on) {
                    isnotTimeout=true;
                    if (Reserve_1_oper == 1){
                        sendParamData(Reserve_1_databk);
                    }
                    else if (Reserve_1_oper == 2)
                    {
                        readParams();
                    }
                }
                break;

            case 99999:
                //列表置空
                clearDatas();

                break;

        }
    }

    /**
     * Returns true so the list's own expand handling is skipped. The height is recomputed after
     * each toggle because the visible rows change.
     */
    private class GroupClickListener
            implements ExpandableListView.OnGroupClickListener
    {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id)
        {

            if (parent.isGroupExpanded(groupPosition))
            {
                parent.collapseGroup(groupPosition);
            }
            else
            {
                parent.expandGroup(groupPosition, true);
            }
            setListHeight(parent);
            if(mcateAdapter!= null)mcateAdapter.onGroupSelected(groupPosition);
            return true;
        }
    }
}
