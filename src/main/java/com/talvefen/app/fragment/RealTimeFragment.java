/*
 * Polls a connected device for readings while recording is on, parses each hex packet into
 * voltage, current, two temperatures, rpm, throttle and PWM, shows them on a meter panel and, if
 * auto-record is on, writes them to a CSV log through CsvLogger. A 200 ms Timer posts message 2222
 * to uiHandler, which sends service command 990004. The service's replies come back through
 * onServiceMessage, where code 2001 feeds parseData and then updateDisplay. The fragment also
 * lists the CSV records under recordsDir with swipe actions and a long-press multi-select delete,
 * plus a settings tab for the rpm divisor and the auto-record switch. recording, selectMode,
 * recordsDir, csvFiles and listAdapter are static, so they outlive any single view of the
 * fragment.
 */
package com.talvefen.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.activity.RecordChartsOrTablesActivity;
import com.talvefen.app.adapter.RecordsAdapter;
import com.talvefen.app.db.SetInfo;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.entity.CsvInfo;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.swipemenulistview.SwipeMenuListView;
import com.talvefen.app.utils.StorageUtils;
import com.talvefen.app.widget.MeterArcView;
import com.talvefen.app.widget.SnappingStepper;
import com.suke.widget.SwitchButton;


import app.device.DeviceMessageHandler;

import app.dialog.FileNameDialog;
import app.dialog.OnItemViewListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.menu.MenuGroup;
import app.menu.MenuItem;
import app.menu.SwipeMenuCreator;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.litepal.crud.DataSupport;

import app.util.AppUtils;
import app.util.CsvLogger;
import app.util.ParamConfigParser;
import app.util.SharedPrefsUtils;
import app.util.ToastUtils;

/**
 * 轮询方式采样数据
 */
public class RealTimeFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private MeterArcView meterView;
	private TextView valueN, valueO, valueP, valueQ, valueR;
	private ImageView startIcon;
	Context context;
	/**
	 * timerRunning tracks whether sampleTimer is scheduled. paused is set by stopRecording or by a
	 * non-"1" reply to command 2002, and it keeps onStart from restarting the timer.
	 */
	private boolean timerRunning = false, paused = false;
	/**
	 * Caches, from the first packet parsed, whether its status selects the extended layout. ""
	 * means not decided yet, and onDestroy resets it to that.
	 */
	private String parsedFlag = "";
	/**
	 * Divisor applied to rpm in parseData. It is read from preference "esc"+escIndex by
	 * loadEscStep and replaced by the apply button; escIndex is never reassigned in this class.
	 */
	private int escStep = 1;
	private int escIndex = 0;
	/**
	 * 0 by default. detectDeviceType sets it to 2 or 3 from the firmware string, and parseData
	 * uses it to pick override scaling.
	 */
	private int deviceType = 0;
	private NetInfo netInfo = DeviceMessageHandler.getNetInfoOrDefaults();
	private ExpandableLayout expandableLayout;
	// 是否进入多选模式
	private static boolean selectMode = false;
	private static String recordsDir;
	private static boolean recording = false;
	private Timer sampleTimer;
	private TextView valueS3, valueT3,
			labelC, labelD, labelE, labelF, labelG, labelH, labelI, labelJ, labelK;
	private TextView tabRecords, tabRealtime, tabSettings, cancelButton, emptyView;
	private FrameLayout panelFrame;
	private LinearLayout layoutTab1, layoutEsc, layoutTab3;
	private RelativeLayout panelRelative;
	static RecordsAdapter listAdapter;
	private SwipeMenuListView listView;
	/**
	 * Backing list of listAdapter. loadCsvFiles clears and refills this same list object, so the
	 * adapter sees new contents after notifyDataSetChanged.
	 */
	static ArrayList<CsvInfo> csvFiles = new ArrayList<CsvInfo>();
	private Button applyButton;
	private TextView deleteButton;
	private int escMode = 0; // 1: 显示扩展数据面板
	CheckBox selectAllBox;
	private SnappingStepper stepper;
	/**
	 * Last applied stepper value. The apply button is enabled only while the stepper shows a
	 * different value.
	 */
	private int stepValue = 1;
	private SwitchButton recordSwitch;
	/**
	 * recordEnabled mirrors the stored rl_record setting being "on". toggleBusy suppresses
	 * repeated warnings while the switch is being reverted.
	 */
	private boolean recordEnabled = false, toggleBusy = false;
	private TextView recordHint;
	private View viewBottom;

	/**
	 * 删除选中的记录文件
	 */
	final void deleteChecked() {
		// Deletes each checked file from disk but leaves csvFiles unchanged. Callers reload the
		// list afterwards, as exitSelectMode does.
		for (int i = 0; i < csvFiles.size(); i++) {
			if (csvFiles.get(i).getClickBoxStatus()) {
				StorageUtils.getInstance(context).deleteFile(csvFiles.get(i).getFilePath());
			}
		}
	}

	/**
	 * 解决Android 7.0 以上打开文件路径的问题
	 */
	public static Uri getMediaUri(Context context, String targetPath) {

		// Looks up the external Files collection for a row whose DATA column equals targetPath
		// exactly.
		Uri uri = MediaStore.Files.getContentUri("external");

		Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Files.FileColumns._ID },
				MediaStore.Files.FileColumns.DATA + "=? ", new String[] {targetPath }, null);

		// If MediaStore already indexes the path, its row id is appended to the collection URI.
		// Otherwise an existing file gets a FileProvider URI (MediaStore refuses a _data insert from
		// Android 11 on). A missing, unindexed file yields null.
		if (null != cursor && cursor.moveToFirst()) {

			int id = cursor.getInt(cursor .getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(uri, "" + id);

		} else {
			if (null != cursor) cursor.close();
			if (new File(targetPath).exists()) {
				return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(targetPath));
			}

			return null;
		}
	}

	private void detectDeviceType() {
		// "V5010_1029_0" in the firmware string selects 2, otherwise "V5030_1001_0" selects 3. If
		// neither matches, deviceType keeps its previous value, so it does not return to 0 once
		// set.
		if (netInfo.getEsc3Str().indexOf("V5010_1029_0") != -1) {
			deviceType = 2;
		} else {
			if (netInfo.getEsc3Str().indexOf("V5030_1001_0") != -1) {
				deviceType = 3;
			}
		}
	}

	/**
	 * 显示扩展数据面板
	 */
	private void initEscViews() {
		// The visibility check makes repeated calls, such as one per packet from parseData, no-ops
		// after the first switch. It rebinds valueN..valueR and startIcon to the extended panel's
		// views, so later updates land there, and it hides panelFrame.
		if (escMode == 1 && layoutEsc.getVisibility() != View.VISIBLE) {
			valueN = rootView.findViewById(R.id.text_value_n);
			valueO = rootView.findViewById(R.id.text_value_o);
			valueP = rootView.findViewById(R.id.text_value_p);
			valueQ = rootView.findViewById(R.id.text_value_q);
			valueR = rootView.findViewById(R.id.text_value_r);
			startIcon = rootView.findViewById(R.id.icon_meter_start);
			startIcon.setOnClickListener(this);
			if (recording) {
				startIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.meter_play_pause));
			}
			panelFrame.setVisibility(View.GONE);
			layoutEsc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 根据固件版本判断是否显示扩展数据
	 */
	private void refreshEscState() {
		// escMode is recomputed from scratch. It becomes 1 if the selected config name appears in
		// the firmware string, or if service mode is active and the firmware has one of four
		// prefixes. The empty name is excluded because every string contains "".
		escMode = 0;
		String cfgMark = ParamConfigParser.getSelectedName();
		if (!cfgMark.equals("") && netInfo.getEsc3Str().contains(cfgMark)) {
			escMode = 1;
		}
		if (TalvefenService.isModeActive()) {
			String firmware = netInfo.getEsc3Str();
			boolean hasExtendedData = firmware.contains("V5010_1026_") || firmware.contains("V5010_1035_")
					|| firmware.contains("V5020_1002_") || firmware.contains("V5030_1001_");
			if (hasExtendedData) {
				escMode = 1;
			}
		}
		initEscViews();
	}

	/**
	 * 读取保存的步进值，首次运行时写入默认值
	 */
	private void loadEscStep() {
		// A stored 0 counts as unset: 1 is written and escStep keeps its initializer 1, so
		// parseData never divides by 0 from here. Otherwise the stored value is read back; for
		// example, a stored 4 gives escStep 4.
		if (SharedPrefsUtils.getIntPref(context, "esc" + escIndex, 0) == 0) {
			// 默认值为1
			SharedPrefsUtils.putIntPref(context, "esc" + escIndex, 1);
		} else {
			escStep = SharedPrefsUtils.getIntPref(context, "esc" + escIndex, 1);
		}
	}

	/**
	 * 开始采样
	 */
	private void startRecording() {
		startIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.meter_play_pause));
		// recording must be true before replies arrive, because onServiceMessage drops 2001
		// packets otherwise. The delayed onHiddenChanged(false) resends command 2000 and
		// re-evaluates the extended panel.
		recording = true;
		paused = false;
		startTimer();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onHiddenChanged(false);
			}
		}, 20);
		// The log is opened only when auto-record is on. flush in stopRecording is guarded by the
		// same flag.
		if (recordEnabled) {
			CsvLogger.open(context, escMode);
		}
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		labelC = rootView.findViewById(R.id.label_c);
		labelD = rootView.findViewById(R.id.label_d);
		labelE = rootView.findViewById(R.id.label_e);
		labelF = rootView.findViewById(R.id.label_f);
		labelG = rootView.findViewById(R.id.label_g);
		labelH = rootView.findViewById(R.id.label_h);
		labelI = rootView.findViewById(R.id.label_i);
		labelJ = rootView.findViewById(R.id.label_j);
		labelK = rootView.findViewById(R.id.label_k);
		valueS3 = rootView.findViewById(R.id.text_value_s3);
		valueT3 = rootView.findViewById(R.id.text_value_t3);
		meterView = rootView.findViewById(R.id.meter_view);
		// These first bind to the default panel's "3"-suffixed views; initEscViews may later
		// rebind them to the extended panel.
		valueN = rootView.findViewById(R.id.text_value_n3);
		valueO = rootView.findViewById(R.id.text_value_o3);
		valueP = rootView.findViewById(R.id.text_value_p3);
		valueQ = rootView.findViewById(R.id.text_value_q3);
		valueR = rootView.findViewById(R.id.text_value_r3);
		startIcon = rootView.findViewById(R.id.icon_meter_start3);
		startIcon.setOnClickListener(this);
		tabRealtime = rootView.findViewById(R.id.tab_time);
		tabRealtime.setOnClickListener(this);
		tabRecords = rootView.findViewById(R.id.tab_record);
		tabRecords.setOnClickListener(this);
		tabSettings = rootView.findViewById(R.id.tab_settings);
		tabSettings.setOnClickListener(this);
		layoutTab1 = rootView.findViewById(R.id.layout_tab1);
		panelFrame = rootView.findViewById(R.id.panel_frame);
		layoutEsc = rootView.findViewById(R.id.layout_esc);
		panelRelative = rootView.findViewById(R.id.panel_relative);
		layoutTab3 = rootView.findViewById(R.id.layout_tab3);
		viewBottom = rootView.findViewById(R.id.view_bottom);
		// Restores the recording state when the view is rebuilt, from the string that
		// toggleRecording stores under "realTimeFragmentKey". It applies only while the client is
		// connected. The timer itself is started later by onStart.
		if (TalvefenService.isClientConnected()
				&& SharedPrefsUtils.getStringPref(context, "realTimeFragmentKey", null) != null
				&& SharedPrefsUtils.getStringPref(context, "realTimeFragmentKey", null).equals("true")) {
			recording = true;
			startIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.meter_play_pause));
		} else {
			startIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.meter_start));
		}
		expandableLayout = rootView.findViewById(R.id.expandable_layout);
		selectAllBox = rootView.findViewById(R.id.checkbox_all);
		deleteButton = rootView.findViewById(R.id.text_delete);
		cancelButton = rootView.findViewById(R.id.text_cancel);
		selectAllBox.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// 数据列表
		listView = rootView.findViewById(R.id.myList);
		// The list is loaded before the adapter is built, so the adapter starts with the current
		// files.
		loadCsvFiles(recordsDir);
		emptyView = rootView.findViewById(R.id.list_empty);
		listAdapter = new RecordsAdapter(context, csvFiles);
		listAdapter.setAllEdit(false);
		listView.setAdapter(listAdapter);
		// The order in which items are added defines the menu indexes 0 to 3 handled by the click
		// listener below: open, rename, share, delete.
		SwipeMenuCreator itemCreator = new SwipeMenuCreator() {

			@Override
			public void create(MenuGroup menu) {
				// create "Open" item
				MenuItem openItem = new MenuItem(context);
				openItem.setBackground(new ColorDrawable(Color.rgb(0, 0, 255)));
				openItem.setWidth(AppUtils.dpIntToPx(context, 60));
				openItem.setTitle(getString(R.string.menu_item1_open));
				openItem.setTitleSize(14);
				openItem.setTitleColor(Color.WHITE);
				menu.addItem(openItem);
				// create "Rename" item
				MenuItem renameItem = new MenuItem(context);
				renameItem.setBackground(new ColorDrawable(Color.rgb(128, 128, 128)));
				renameItem.setWidth(AppUtils.dpIntToPx(context, 70));
				renameItem.setTitle(getString(R.string.menu_item2_rename));
				renameItem.setTitleSize(14);
				renameItem.setTitleColor(Color.WHITE);
				menu.addItem(renameItem);
				// create "Share" item
				MenuItem shareItem = new MenuItem(context);
				shareItem.setBackground(new ColorDrawable(Color.rgb(153, 102, 51)));
				shareItem.setWidth(AppUtils.dpIntToPx(context, 60));
				shareItem.setTitle(getString(R.string.menu_item3_share));
				shareItem.setTitleSize(14);
				shareItem.setTitleColor(Color.WHITE);
				menu.addItem(shareItem);
				// create "Delete" item
				MenuItem deleteItem = new MenuItem(context);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
				deleteItem.setWidth(AppUtils.dpIntToPx(context, 60));
				deleteItem.setTitle(getString(R.string.menu_item4_delete));
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addItem(deleteItem);
			}
		};
		// set creator
		listView.setMenuCreator(itemCreator);
		// 给创建按钮各个位置赋予不同的事件
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, MenuGroup menu, int index) {
				switch (index) {
				case 0: // 打开记录文件
					// Opening is refused during a firmware upgrade and on rapid repeated taps.
					if (!FirmwareUpFragment.isUpgrading() && AppUtils.isNotFastClick()) {
						openRecordFile(csvFiles.get(position).getFilePath());
					}
					break;
				case 1: // 修改文件名
					FileNameDialog dialog = new FileNameDialog(context, getString(R.string.menu_item2_rename),
							csvFiles.get(position));
					dialog.setOnConfirmListener(new FileNameDialog.OnConfirmListener() {
						@Override
						public void onConfirm(String fileName, String oldFilePath) {
							renameFile(fileName, oldFilePath);
						}
					});
					dialog.show();
					break;
				case 2: // 分享
					shareFile(context, csvFiles.get(position).getFilePath());
					break;
				case 3: // 删除文件
					// Mode 0 tells showDeleteConfirm to delete only the file at this position.
					showDeleteConfirm(getString(R.string.label_warning_delete_confirm), 0, position);
					break;
				}
				return false;
			}
		});
		// 点击打开记录文件，多选模式下切换选中状态
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (FirmwareUpFragment.isUpgrading()) {
					return;
				}
				// A tap toggles the row's checkbox and its model flag. The loop then sets
				// select-all to true only if every row is checked; for example, with three rows
				// and the second unchecked, it sets true at row 0, then false at row 1, and stops.
				if (selectMode) {
					CheckBox checkBox = view.findViewById(R.id.list_checkbox);
					checkBox.setChecked(!checkBox.isChecked());
					csvFiles.get(position).setClickBoxStatus(checkBox.isChecked());
					for (int i = 0; i < csvFiles.size(); i++) {
						if (!csvFiles.get(i).getClickBoxStatus()) {
							selectAllBox.setChecked(false);
							break;
						} else {
							selectAllBox.setChecked(true);
						}
					}
				} else {
					openRecordFile(csvFiles.get(position).getFilePath());
				}
			}
		});
		// 文件长按进入多选模式后可以批量删除
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Entering select mode shows checkboxes on all rows and expands the bar holding
				// select-all, delete and cancel.
				selectMode = true;
				listAdapter.setAllEdit(true);
				// 打开删除选项
				if (!expandableLayout.isExpanded()) {
					expandableLayout.expand();
				}
				listAdapter.notifyDataSetChanged();
				return false;
			}
		});
		// 步进值与自动记录开关
		recordEnabled = AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getRl_record(), 1).equals("on");
		stepper = rootView.findViewById(R.id.stepper);
		applyButton = rootView.findViewById(R.id.button_apply_esc);
		applyButton.setOnClickListener(this);
		recordSwitch = rootView.findViewById(R.id.switch_record);
		recordHint = rootView.findViewById(R.id.label_record_hint);
		if (AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getRl_record(), 1).equals("on")) {
			recordHint.setVisibility(View.GONE);
			recordSwitch.setChecked(true);
		} else {
			recordHint.setVisibility(View.VISIBLE);
			recordSwitch.setChecked(false);
		}
		recordSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				// While recording, the change is not persisted and the switch is set back to its
				// state before the tap after 150 ms. toggleBusy stays true for 500 ms, so a listener
				// call caused by that setChecked falls inside the busy window and shows no second
				// toast. Because the setting cannot change while recording, recordEnabled is the
				// same at open and at flush.
				if (recording) {
					if (!toggleBusy) {
						toggleBusy = true;
						ToastUtils.showShortToast(context, R.string.warn_stop_record_first);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								recordSwitch.setChecked(!isChecked);
							}
						}, 150);
						TimerTask timerTask = new TimerTask() {
							@Override
							public void run() {
								toggleBusy = false;
							}
						};
						new Timer().schedule(timerTask, 500);
					}
				} else {
					// When not recording, the new choice is written to the first SetInfo row and
					// recordEnabled follows it at once.
					SetInfo setInfo = DataSupport.findFirst(SetInfo.class);
					if (isChecked) {
						setInfo.setRl_record("on");
						recordEnabled = true;
					} else {
						setInfo.setRl_record("off");
						recordEnabled = false;
					}
					// If the stored value is non-empty after normalizing, the row with id 1 is
					// updated; otherwise the object is saved as a new row.
					if (!AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getRl_record(), 1).equals("")) {
						setInfo.update(1);
					} else {
						setInfo.save();
					}
					recordHint.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				}
			}
		});
		// The stepper starts at escStep. For example, with 1 applied, moving to 3 enables apply
		// and moving back to 1 disables it again.
		stepper.setValue(escStep);
		stepValue = stepper.getValue();
		stepper.setOnValueChangeListener(new OnItemViewListener() {

			@Override
			public void onItemView(View view, int position) {
				if (position != stepValue) {
					applyButton.setAlpha(1F);
					applyButton.setEnabled(true);
				} else {
					applyButton.setAlpha(0.5F);
					applyButton.setEnabled(false);
				}
			}
		});
		// Runs last because initEscViews needs panelFrame, layoutEsc and rootView to be bound
		// first.
		refreshEscState();
	}

	/**
	 * 重置测量数据
	 */
	private void resetValues() {
		// Zeros every displayed value. stopRecording then sets the meter to -1 after this sets it
		// to 0.
		valueO.setText("0");
		valueP.setText("0");
		valueQ.setText("0");
		valueR.setText("0");
		valueN.setText("0");
		invalidateValues();
		meterView.setProgress(0);
		valueT3.setText("0");
		valueS3.setText("0");
	}

	/**
	 * 更新测量表格
	 */
	private void invalidateValues() {
		valueO.invalidate();
		valueP.invalidate();
		valueQ.invalidate();
		valueR.invalidate();
		valueN.invalidate();
	}

	/**
	 * 是否正在采样
	 */
	public static boolean isRecording() {
		return recording;
	}

	/**
	 * 打开记录文件
	 */
	private void openRecordFile(String filePath) {
		// Reads the whole file into rows and hands them to the chart/table activity as the
		// "file_datas" extra. An empty result shows a failure toast instead.
		ArrayList<CsvFileData> csvFileData = CsvLogger.readCsv(filePath);
		if (csvFileData.size() > 0) {
			// 打开表格
			Intent intent = new Intent(context, RecordChartsOrTablesActivity.class);
			intent.putExtra("file_datas", csvFileData);
			startActivity(intent);
		} else {
			ToastUtils.showToast(context, R.string.warn_failed_open_file, Toast.LENGTH_LONG);
		}
	}

	/**
	 * 读取指定文件夹下面的所有数据文件
	 */
	public static ArrayList<String> loadCsvFiles(String location) {
		// Results go into the static csvFiles, not the return value, which is always null.
		csvFiles.clear();
		File file = new File(location);
		File[] files = file.listFiles();
		// listFiles returns null when the path is not a readable directory. csvFiles is then left
		// empty.
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			// For a subdirectory, the rows found so far are copied, the recursive call clears
			// csvFiles and fills it with that subdirectory's sorted files, and the copy is
			// appended after them.
			if (files[i].isDirectory()) {
				System.out.println("---" + files[i].getAbsolutePath());
				ArrayList<CsvInfo> found = new ArrayList<CsvInfo>(csvFiles);
				loadCsvFiles(files[i].getAbsolutePath());
				csvFiles.addAll(found);
			} else {
				String fileName = files[i].getName();
				// For example, "run.csv" gives separatorIndex 3, extension "csv" and display name
				// "run". The extension test ignores case.
				int separatorIndex = fileName.lastIndexOf(".");
				String extensionName = fileName.substring(separatorIndex + 1);
				if (extensionName.equalsIgnoreCase("csv")) {
					CsvInfo csvInfo = new CsvInfo();
					csvInfo.setFilePath(files[i].getAbsolutePath());
					csvInfo.setFileName(fileName.substring(0, separatorIndex));
					csvInfo.setClickBoxStatus(false);
					csvInfo.setCreateTime(CsvLogger.getFileModifiedTime(files[i].getAbsolutePath(), 0));
					csvInfo.setLastModified(files[i].lastModified());
					csvFiles.add(csvInfo);
				}
			}
		}
		// 按最后修改时间排序
		Collections.sort(csvFiles, new Comparator<CsvInfo>() {
			@Override
			public int compare(CsvInfo o1, CsvInfo o2) {
				if (o1.getLastModified() < o2.getLastModified()) {
					return 1;
				} else if (o1.getLastModified() == o2.getLastModified()) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		return null;
	}

	/**
	 * 退出选择模式
	 */
	final void exitSelectMode() {
		// Reloading from disk creates fresh CsvInfo objects, which also clears every checkbox
		// flag.
		loadCsvFiles(recordsDir);
		selectMode = false;
		listAdapter.setAllEdit(false);
		if (expandableLayout.isExpanded()) {
			expandableLayout.collapse();
		}
		listAdapter.notifyDataSetChanged();
		if (csvFiles.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * 停止采样
	 */
	private void stopRecording() {
		recording = false;
		// paused=true stops onStart from restarting the timer. The log is flushed only under the
		// same recordEnabled flag that opened it.
		paused = true;
		stopTimer();
		startIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.meter_start));
		resetValues();
		meterView.setProgress(-1);
		if (recordEnabled) {
			CsvLogger.flush();
		}
	}

	private void updateDisplay(String voltage, String current, String mosTemperature, String rpm, String throttle,
			String pwm, String power, String capacitorTemperature) {
		valueO.setText(voltage);
		valueP.setText(current);
		valueQ.setText(mosTemperature);
		valueR.setText(rpm);
		valueN.setText(throttle);
		// pwm must be integer text, which parseData produces with "%.0f".
		meterView.setProgress(Integer.valueOf(pwm));
		// Power and capacitor temperature are shown only on the extended panel and only when both
		// are non-empty. The CSV row below is written with them either way.
		if (escMode == 1) {
			if (!power.equals("") && !capacitorTemperature.equals("")) {
				valueT3.setText(power);
				valueS3.setText(capacitorTemperature);
			}
		}
		invalidateValues();
		if (recordEnabled) {
			CsvLogger.writeRow(voltage, current, power, capacitorTemperature, mosTemperature, rpm, throttle, pwm);
		}
	}

	/**
	 * 实现文件分享
	 */
	public static void shareFile(Context context, String path) {
		File file = new File(path);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Uri uri;
		// On API 23 and below a file URI is used. Above that, getMediaUri can return null for a
		// missing, unindexed file, and the share then carries a null stream.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) { // Android7.0之前用原来方式
			uri = Uri.fromFile(file);
		} else {
			uri = getMediaUri(context, path);
		}
		shareIntent.setType("*/*");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.menu_item3_share)));
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param title
	 * @param message
	 */
	private void showMessageDialog(int title, int message) {
		// Not cancelable, so the dialog is closed only by its OK button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setCancelable(false);
		AlertDialog mDialog = builder.create();
		mDialog.setTitle(getString(title));
		mDialog.setMessage(getString(message));// 设置Message
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * 删除警告对话框
	 * 
	 * @param message
	 */
	private void showDeleteConfirm(String message, int mode, int position) {
		// mode 0 deletes the single file at position; any other mode deletes all checked files and
		// leaves select mode.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setCancelable(false);
		AlertDialog mDialog = builder.create();
		mDialog.setTitle(getString(R.string.label_warning));
		mDialog.setMessage(message);// 设置Message
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				AppUtils.showLoadingDialog(context, getString(R.string.warn_deleting));
				// Deletion runs 1500 ms after confirmation while a loading dialog is shown. In
				// mode 0 the row is removed only when deleteFile reports success, and the empty
				// view appears once the last row is gone.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mode == 0) {
							if (StorageUtils.getInstance(context).deleteFile(csvFiles.get(position).getFilePath())) {
								csvFiles.remove(position);
								listAdapter.notifyDataSetChanged();
								if (csvFiles.size() == 0) {
									emptyView.setVisibility(View.VISIBLE);
								}
							}
						} else {
							deleteChecked();
							exitSelectMode();
							selectAllBox.setChecked(false);
						}
						if (AppUtils.isLoadingShowing()) {
							AppUtils.dismissLoadingDialog();
						}
					}
				}, 1500);
			}
		});
		mDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * 判断状态码是否支持扩展数据
	 */
	private boolean isValidStatus(int sta) {
		// -1 means the packet carried no status digits, so such packets count as extended. For
		// example, a 26-character packet leaves status -1 and is treated as extended.
		return sta == -1 || sta == 1 || sta == 2 || sta == 11;
	}

	/**
	 * 解析采样数据
	 */
	private void parseData(String buffer) {
		int status = -1;
		// Packet layout depends on length. From 26 hex characters up, fields after the first eight
		// are shifted right by 4. For example, at 28 characters the status digits are 26..27,
		// while at 24 they are 22..23. A 26-character packet carries no status, so status stays
		// -1. Any packet must have at least 22 characters or a substring below throws.
		int startIndex = buffer.length() >= 26 ? 4 : 0;
		if (buffer.length() > 26 || buffer.length() == 24) {
			String statusDigits = buffer.substring(startIndex + 22, startIndex + 24);
			status = Integer.parseInt(statusDigits, 10);
		}
		// Decided once, from the first packet after creation. Later packets reuse it, so a later
		// status change does not switch layouts until onDestroy clears the flag.
		if (parsedFlag.equalsIgnoreCase("")) {
			if (isValidStatus(status)) {
				parsedFlag = "true";
			} else {
				parsedFlag = "false";
			}
		}
		// Default scales: voltage = raw/112.8 and current = raw*0.08.
		double voltageDivisor = 112.8F, currentScale = 0.08F;
		String capacitorTemperature = "";
		// Extended packets use chars 8..11 for the capacitor temperature and switch the voltage and
		// current scales. They also force escMode to 1 and the extended panel on, regardless of
		// refreshEscState.
		if (buffer.length() >= 26 && parsedFlag.equalsIgnoreCase("true")) {
			// Characters 8..11 are read as hex and scaled by 0.0001 before the logarithmic
			// conversion. A raw 0 makes both log terms infinite, and the text becomes "NaN".
			double capacitorNtc = Integer.parseInt(buffer.substring(8, 12), 16) * 0.0001;
			capacitorTemperature = "" + String.format(Locale.US, "%.1f", (85875 - Math.log(capacitorNtc) * 81439.6725) / (Math.log(capacitorNtc) * 298.15 + 3435));
			voltageDivisor = 59.1F;
			currentScale = 0.1F;
			escMode = 1;
			initEscViews();
		}
		// Voltage and current always sit in characters 0..7; only later fields move by startIndex.
		// At 28 characters, MOS NTC is 12..15, rpm 16..19, throttle 20..23 and PWM 24..25.
		int voltageRaw = Integer.parseInt(buffer.substring(0, 4), 16);
		int currentRaw = Integer.parseInt(buffer.substring(4, 8), 16);
		int mosNtcRaw = Integer.parseInt(buffer.substring(startIndex + 8, startIndex + 12), 16);
		int rpmRaw = Integer.parseInt(buffer.substring(startIndex + 12, startIndex + 16), 16);
		int throttleRaw = Integer.parseInt(buffer.substring(startIndex + 16, startIndex + 20), 16);
		int pwmRaw = Integer.parseInt(buffer.substring(startIndex + 20, startIndex + 22), 16);

		// Locale.US keeps the decimal point that Double.parseDouble below and the CSV rows expect.
		String voltageText = "" + String.format(Locale.US, "%.1f", voltageRaw / voltageDivisor);
		String currentText = "" + String.format(Locale.US, "%.1f", currentRaw * currentScale);
		String mosTemperatureText = "" + String.format(Locale.US, "%.1f", (98750 - Math.log(mosNtcRaw * 0.0001) * 81439.6725) / (Math.log(mosNtcRaw * 0.0001) * 298.15 + 3950));
		// Integer arithmetic. For example, rpmRaw 10 with escStep 1 gives "600", and with escStep
		// 7 gives "85" (600/7 truncated). escStep must not be 0.
		String rpmText = "" + rpmRaw * 60 / escStep;
		String throttleText = "" + throttleRaw;
		// Maps a raw byte 0..255 to a percentage; for example, 128/2.55 = 50.2 gives "50".
		String pwmText = String.format("%.0f", pwmRaw / 2.55);
		// The device or status overrides replace the divider scaling. For example, voltageRaw 1125
		// and currentRaw 50 normally give "10.0" (1125/112.8) and "4.0" (50*0.08). Under deviceType 2 or
		// status 0 they give "112.5" and "0.50". Under deviceType 3 or status 2, afc becomes
		// "6.25".
		if (deviceType == 2 || status == 0) {
			voltageText = String.format(Locale.US, "%.1f", voltageRaw * 0.1);
			currentText = String.format(Locale.US, "%.2f", currentRaw * 0.01);
		} else if (deviceType == 3 || status == 2) {
			currentText = String.format(Locale.US, "%.2f", currentRaw * 0.125);
		}
		// Power uses the rounded display texts; for example, "10.0" and "4.0" give "40.00".
		// Packets shorter than 26 characters get an empty power string.
		double voltage = Double.parseDouble(voltageText);
		double current = Double.parseDouble(currentText);
		updateDisplay(voltageText, currentText, mosTemperatureText, rpmText, throttleText, pwmText,
				buffer.length() >= 26 ? "" + String.format(Locale.US, "%.2f", voltage * current) : "", capacitorTemperature);
	}

	/**
	 * 控制采样开停
	 */
	private void toggleRecording() {
		// Starting sends command 2000 before startRecording. Stopping happens only while the
		// client is connected; otherwise recording stays true. Either way the resulting state is
		// stored for initViews to restore.
		if (!recording) {
			DeviceMessageHandler.setCommand(2000, 0);
			startRecording();
		} else {
			if (TalvefenService.isClientConnected()) {
				if (recording) {
					stopRecording();
				}
			}
		}
		SharedPrefsUtils.removePref(context, "realTimeFragmentKey");
		SharedPrefsUtils.putStringPref(context, "realTimeFragmentKey", "" + recording);
	}

	/**
	 * Stop采样定时器
	 */
	private void stopTimer() {
		if (sampleTimer != null) {
			sampleTimer.cancel();
			sampleTimer = null;
			// Dropping queued 2222 messages keeps an already-fired tick from sending one more
			// command after the stop.
			uiHandler.removeMessages(2222);
			timerRunning = false;
		}
	}

	/**
	 * 每隔200毫秒发送界面更新消息
	 */
	private void startTimer() {
		// Cancels any earlier timer, so at most one runs. The first tick comes after 200 ms, then
		// one every 200 ms on the timer thread, handed to uiHandler.
		if (sampleTimer != null) {
			stopTimer();
		}
		timerRunning = true;
		sampleTimer = new Timer();
		sampleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				uiHandler.sendEmptyMessage(2222);
			}
		}, 200, 200);
	}

	/**
	 * Re-reads each label's string resource, so all fixed texts follow the current configuration.
	 */
	public void refreshLocalizedText() {
		tabRealtime.setText(getString(R.string.tab_realtime));
		tabRecords.setText(getString(R.string.tab_record));
		labelC.setText(getString(R.string.label_c));
		labelD.setText(getString(R.string.label_d));
		labelE.setText(getString(R.string.label_e));
		labelF.setText(getString(R.string.label_f));
		labelG.setText(getString(R.string.label_g));
		labelH.setText(getString(R.string.label_h));
		labelI.setText(getString(R.string.label_i));
		labelJ.setText(getString(R.string.label_j));
		labelK.setText(getString(R.string.label_k));
		applyButton.setText(getString(R.string.Apply));
		recordHint.setText(getString(R.string.hint_record));
		emptyView.setText(getString(R.string.normal_list_empty));
		cancelButton.setText(getString(R.string.cancel));
		deleteButton.setText(getString(R.string.menu_item4_delete));
		selectAllBox.setText(getString(R.string.label_select_all));
	}

	/**
	 * 重命名数据文件
	 * 
	 * @param newName
	 * @param oldPath
	 */
	public void renameFile(String newName, String oldPath) {
		// The renamed file always goes directly into recordsDir with a ".csv" extension. The list
		// is reloaded only if the rename reports success.
		String newPath = recordsDir + "/" + newName + ".csv";
		if (StorageUtils.getInstance(context).renameFile(oldPath, newPath)) {
			loadCsvFiles(recordsDir);
			listAdapter.notifyDataSetChanged();
		}
	}

	public void onServiceMessage(String data, int command) {
		switch (command) {
		// Packets are parsed only while recording; empty data is ignored.
		case 2001:
			if (!data.equals("") && recording) {
				// 接收到一包数据开始解析数据
				parseData(data);
			}
			break;
		// "1" resumes sampling: it restarts the timer if needed and clears paused. Any other
		// non-null value stops the timer and sets paused. null is ignored.
		case 2002:
			if (recording) {
				if (data != null) {
					if (data.equals("1")) {
						if (!timerRunning) {
							// 开始采样转圈等待定时器
							startTimer();
						}
						paused = false;
					} else {
						if (timerRunning) {
							stopTimer();
						}
						paused = true;
					}
				}
			}
			break;
		case 2003:
			if (recording) {
				invalidateValues();
			}
			break;
		// Stops recording unconditionally, even if it was not running.
		case 2004:
			stopRecording();
			break;
		// Forwarded as a stop only while recording.
		case 99999:
			if (recording) {
				onServiceMessage("", 2004);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_settings:
			layoutTab1.setVisibility(View.GONE);
			panelRelative.setVisibility(View.GONE);
			layoutTab3.setVisibility(View.VISIBLE);
			tabRealtime.setTextColor(getResources().getColor(R.color.tab_selected));
			tabRealtime.setBackgroundColor(getResources().getColor(R.color.tab_normal));
			tabRecords.setTextColor(getResources().getColor(R.color.tab_selected));
			tabRecords.setBackgroundColor(getResources().getColor(R.color.tab_normal));
			tabSettings.setTextColor(getResources().getColor(R.color.tab_text_selected));
			tabSettings.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			viewBottom.setVisibility(View.GONE);
			break;
		case R.id.tab_time:
			layoutTab1.setVisibility(View.VISIBLE);
			panelRelative.setVisibility(View.GONE);
			layoutTab3.setVisibility(View.GONE);
			tabRealtime.setTextColor(getResources().getColor(R.color.tab_text_selected));
			tabRealtime.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			tabRecords.setTextColor(getResources().getColor(R.color.tab_selected));
			tabRecords.setBackgroundColor(getResources().getColor(R.color.tab_normal));
			tabSettings.setTextColor(getResources().getColor(R.color.tab_selected));
			tabSettings.setBackgroundColor(getResources().getColor(R.color.tab_normal));
			viewBottom.setVisibility(View.VISIBLE);
			break;
		// Refused while recording, so escStep never changes in the middle of a session. Otherwise
		// the stepper value is stored under "esc"+escIndex, becomes escStep, and the apply button
		// is disabled again.
		case R.id.button_apply_esc:
			if (recording) {
				ToastUtils.showShortToast(context, R.string.warn_stop_record_first);
				return;
			}
			stepValue = stepper.getValue();
			if (stepValue == 1) {
				stepper.setText("1");
			}
			applyButton.setAlpha(0.5F);
			applyButton.setEnabled(false);
			SharedPrefsUtils.removePref(context, "esc" + escIndex);
			SharedPrefsUtils.putIntPref(context, "esc" + escIndex, stepper.getValue());
			escStep = stepValue;
			invalidateValues();
			break;
		// Refused while recording. Switching to the records tab reloads the file list through
		// exitSelectMode.
		case R.id.tab_record:
			if (recording) {
				ToastUtils.showShortToast(context, R.string.warn_stop_record_first);
				return;
			}
			layoutTab1.setVisibility(View.GONE);
			panelRelative.setVisibility(View.VISIBLE);
			layoutTab3.setVisibility(View.GONE);
			tabRealtime.setTextColor(getResources().getColor(R.color.tab_selected));
			tabRealtime.setBackgroundColor(getResources().getColor(R.color.tab_normal));
			tabRecords.setTextColor(getResources().getColor(R.color.tab_text_selected));
			tabRecords.setBackgroundColor(getResources().getColor(R.color.tab_selected));
			tabSettings.setTextColor(getResources().getColor(R.color.tab_selected));
			tabSettings.setBackgroundColor(getResources().getColor(R.color.tab_normal));
			viewBottom.setVisibility(View.GONE);
			exitSelectMode();
			break;
		case R.id.icon_meter_start:
		case R.id.icon_meter_start3:
			// Start/stop needs a connected client, a device not flagged by isReadToFFF, and the
			// stored reserve_1 setting "on"; otherwise a toast or warning dialog is shown instead.
			if (!TalvefenService.isClientConnected()) {
				ToastUtils.showShortToast(context, R.string.toast_unconnected);
			} else {
				if (netInfo.isReadToFFF()) {
					ToastUtils.showToast(context, R.string.warn_reset_read_fff, Toast.LENGTH_LONG);
					return;
				}
				if (TalvefenService.isClientConnected()
						&& !AppUtils.normalizeString(DataSupport.findFirst(SetInfo.class).getReserve_1(), 1)
								.equals("on")) {
					showMessageDialog(R.string.label_warning, R.string.warn_switch_off);
				} else {
					toggleRecording();
				}
			}
			break;
		case R.id.checkbox_all:
			// By the time onClick runs, the checkbox has already toggled itself. Every row then
			// copies its new state.
			selectAllBox.setChecked(selectAllBox.isChecked());
			for (int i = 0; i < csvFiles.size(); i++) {
				csvFiles.get(i).setClickBoxStatus(selectAllBox.isChecked());
			}
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.text_delete:
			// Deletion needs at least one checked row; otherwise only a toast is shown.
			boolean hasSelect = false;
			for (int i = 0; i < csvFiles.size(); i++) {
				if (csvFiles.get(i).getClickBoxStatus()) {
					hasSelect = true;
				}
			}
			if (!hasSelect) {
				ToastUtils.showShortToast(context, R.string.warn_no_file_selected);
				return;
			}
			showDeleteConfirm(getString(R.string.label_warning_delete_checked_confirm), 1, 0);
			break;
		case R.id.text_cancel:
			exitSelectMode();
			break;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_layout2, null);
		context = getActivity();
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		MainActivity mainActivity = (MainActivity) context;
		// recordsDir and escStep must be set before initViews, which loads the list from
		// recordsDir and starts the stepper at escStep.
		recordsDir = StorageUtils.getInstance(context).getAppDir() + "/Records";
		loadEscStep();
		initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		parsedFlag = "";
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			// When the fragment becomes visible, it refreshes the list, resends command 2000 if
			// recording, and re-evaluates the extended panel. startRecording also calls this
			// directly.
			listAdapter.notifyDataSetChanged();
			if (recording) {
				// 开始数据采样
				DeviceMessageHandler.setCommand(2000, 0);
			}
			refreshEscState();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated on each resume because the firmware string can change between connections.
		detectDeviceType();
	}

	@Override
	public void onStart() {
		// Pairs with onStop: the timer is restarted only if recording was not paused by the device
		// or by stopRecording.
		if (recording) {
			if (TalvefenService.isClientConnected()) {
				if (!timerRunning && !paused) {
					startTimer();
				}
			}
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (recording) {
			if (TalvefenService.isClientConnected()) {
				if (timerRunning && !paused) {
					stopTimer();
				}
			}
		}
		super.onStop();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
	 * timer ticks are handled there, and each one sends command 990004 to the service.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2222) {
				AppUtils.sendServiceCommand(context, 990004, 0);
			}
			super.handleMessage(msg);
		}
	};
}
