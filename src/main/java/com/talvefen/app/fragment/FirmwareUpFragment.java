package com.talvefen.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.db.PlaneDBManager;
import com.talvefen.app.db.PlaneInfosData;
import com.talvefen.app.db.PlaneSoftData;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.service.TalvefenService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.DeviceCommandSender;
import app.device.DeviceMessageHandler;
import app.dialog.PlaneSoftPopup;
import app.util.AppUtils;
import app.util.ToastUtils;

/**
 * Firmware tab. Shows the connected ESC's firmware and the other versions the bundled database
 * lists for it; Upgrade sends the picked image to the ESC block by block through the service
 * (990005/0 starts the transfer, each 3001 sends the next block, 3002 stops it).
 */
public class FirmwareUpFragment extends Fragment implements View.OnClickListener,
        PlaneSoftPopup.OnPlaneSoftSelectedListener {

    /** Bytes of firmware sent per block. */
    private static final int BLOCK_SIZE = 128;

    private static boolean upgrading = false;

    private Context mContext;

    private View mRootV;

    private TextView tvEscLabel, tvCurrentLabel, tvNewLabel;

    private TextView tvEsc, tvCurrent, tvNew, tvStatus;

    private View llSelect;

    private ImageView ivArrow;

    private Button btnUpgrade;

    private PlaneDBManager dbManager;

    private PlaneSoftPopup softPopup;

    private List<PlaneSoftData> softs = new ArrayList<PlaneSoftData>();

    private PlaneSoftData selectedSoft;

    private byte[] firmware;

    private int blockIndex, blockCount;

    public static boolean isUpgrading() {
        return upgrading;
    }

    private void initViews() {
        tvEscLabel = mRootV.findViewById(R.id.tv_firmware_esc_label);
        tvCurrentLabel = mRootV.findViewById(R.id.tv_firmware_current_label);
        tvNewLabel = mRootV.findViewById(R.id.tv_firmware_new_label);
        tvEsc = mRootV.findViewById(R.id.tv_firmware_esc);
        tvCurrent = mRootV.findViewById(R.id.tv_firmware_current);
        tvNew = mRootV.findViewById(R.id.tv_firmware_new);
        tvStatus = mRootV.findViewById(R.id.tv_firmware_status);
        ivArrow = mRootV.findViewById(R.id.iv_firmware_arrow);
        llSelect = mRootV.findViewById(R.id.ll_firmware_select);
        llSelect.setOnClickListener(this);
        btnUpgrade = mRootV.findViewById(R.id.btn_firmware_upgrade);
        btnUpgrade.setOnClickListener(this);
    }

    /**
     * Shows ESC model (esc2) and firmware (esc3), and lists the database's versions for the model
     * and the vehicle type named in esc1.
     */
    private void showEscInfo() {
        NetInfo netInfo = DeviceMessageHandler.getNetInfoOrDefaults();
        tvEsc.setText(netInfo.getEsc2Str());
        tvCurrent.setText(netInfo.getEsc3Str());

        softs.clear();
        for (PlaneInfosData info : dbManager.getQueryInfos(netInfo.getEsc2Str(), netInfo.getEsc1Str())) {
            softs.addAll(dbManager.getQuerySoft(netInfo.getEsc3Str(), info.getT_id()));
        }
        softPopup = new PlaneSoftPopup(mContext, softs, this);
        selectedSoft = null;
        tvNew.setText(softs.isEmpty() ? R.string.firmware_none : R.string.firmware_select);
    }

    /**
     * Reloads labels from resources so they follow the current language.
     */
    public void refreshLocalizedText() {
        tvEscLabel.setText(getString(R.string.firmware_esc));
        tvCurrentLabel.setText(getString(R.string.firmware_current));
        tvNewLabel.setText(getString(R.string.firmware_new));
        btnUpgrade.setText(getString(R.string.firmware_upgrade));
        if (selectedSoft == null) {
            tvNew.setText(softs.isEmpty() ? R.string.firmware_none : R.string.firmware_select);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootV = inflater.inflate(R.layout.f_firmware, null);
        mContext = getActivity();
        dbManager = new PlaneDBManager(mContext);
        initViews();
        showEscInfo();
        return mRootV;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The ESC may have changed while another tab was shown.
        if (!hidden && !upgrading) {
            showEscInfo();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_firmware_select) {
            if (!upgrading) {
                softPopup.toggleDropDown(llSelect, ivArrow);
            }
        } else if (v.getId() == R.id.btn_firmware_upgrade) {
            if (upgrading) {
                return;
            }
            if (!TalvefenService.isClientConnected()) {
                ToastUtils.showShortToast(mContext, R.string.firmware_need_link);
            } else if (selectedSoft == null) {
                ToastUtils.showShortToast(mContext, R.string.firmware_select);
            } else {
                firmware = selectedSoft.getFirmware();
                blockCount = (firmware.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
                blockIndex = 0;
                upgrading = true;
                DeviceMessageHandler.setMode("Firmware");
                tvStatus.setText(R.string.firmware_upgrading);
                AppUtils.sendServiceCommand(mContext, 990005, 0);
            }
        }
    }

    @Override
    public void onPlaneSoftSelected(PlaneSoftData data) {
        selectedSoft = data;
        tvNew.setText(data.getFirm_ver());
    }

    /**
     * 3001: the ESC took the last step, so the next block goes out, or the upgrade is done after
     * the last one. 3002: the ESC refused a step, the upgrade stops. 3003: the ESC answered the
     * handshake while in firmware mode, its info is shown again.
     */
    public void onServiceMessage(String data, int code) {
        switch (code) {
            case 3001:
                if (!upgrading) {
                    break;
                }
                if (blockIndex < blockCount) {
                    int from = blockIndex * BLOCK_SIZE;
                    DeviceCommandSender.startPayload(Arrays.copyOfRange(firmware, from,
                            Math.min(from + BLOCK_SIZE, firmware.length)), blockIndex, blockCount);
                    blockIndex++;
                } else {
                    upgrading = false;
                    tvStatus.setText(R.string.firmware_success);
                }
                break;
            case 3002:
                if (upgrading) {
                    upgrading = false;
                    tvStatus.setText(R.string.firmware_failure);
                }
                break;
            case 3003:
                if (!upgrading) {
                    showEscInfo();
                }
                break;
        }
    }
}
