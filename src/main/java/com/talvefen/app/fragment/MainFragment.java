/*
 * Hosts four tab screens in one content area, shows the device connection state and drives a
 * sliding side panel. onCreateView binds the views, hands the message handler to the host
 * activity, then opens the activity's current tab. Messages that reach the handler are sorted by
 * their what and arg1 values and forwarded to whichever tab fragments exist, each with its own
 * numeric code. Tab fragments are created on first display and afterwards only hidden and shown.
 * removeFragments or clearFragmentRefs drop them, so the next showTab builds new ones.
 */
package com.talvefen.app.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvefen.app.R;
import com.talvefen.app.activity.MainActivity;
import com.talvefen.app.service.TalvefenService;
import com.talvefen.app.utils.StatusBarTool;

import java.util.Timer;
import java.util.TimerTask;

import app.device.DeviceMessageHandler;
import app.util.AppUtils;
import app.util.ToastUtils;

/**
 * A single click listener serves every clickable view; onClick dispatches on the view id.
 */
public class MainFragment extends Fragment implements View.OnClickListener{
	/**
	 * Created in the constructor and given to MainActivity in onCreateView, so service messages
	 * arrive here; it also runs this fragment's delayed posts.
	 */
	private Handler handler ;
	private Context context;
	private LinearLayout statusBarView;
	private ParamSetFragment paramSetFragment;
	private RealTimeFragment realTimeFragment;
	private FirmwareUpFragment firmwareUpFragment;
	private WifiSetFragment wifiSetFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private MainActivity activity;
	private View rootView;
	private ImageView statusIcon;
	private AnimationDrawable connectAnimation;
	private Button actionButton;
	/**
	 * Set by a connect button click and cleared by the next 110001 message, so only the first
	 * reply after a click can switch the status icon to the success animation.
	 */
	private boolean connecting;

	private LinearLayout paramTab, realTimeTab, firmwareTab, wifiTab;
	private TextView paramTabText, realTimeTabText, firmwareTabText, wifiTabText;
	private ImageView paramTabIcon, realTimeTabIcon, firmwareTabIcon, wifiTabIcon;

	/**
	 * The highlighted tab, kept so selectTab can restore the previous tab's colours when another
	 * is chosen.
	 */
	private LinearLayout selectedTabLayout;
	private ImageView selectedTabIcon;
	private TextView selectedTabText;

	private LinearLayout slideContainer;
	private RelativeLayout slidePanel;
	private View slideMask;
	private LinearLayout slideHandle;
	/**
	 * Starts true, so the first toggle, posted from onCreateView, slides the panel out of view.
	 */
	private Boolean panelOpen = true;

	/**
	 * Slides by the container's measured width: with a 300 px container, closing animates
	 * translationX from 0 to -300 over 300 ms, and opening runs it back. The mask is visible and
	 * clickable only while open, and its click toggles again. Returns early before views are
	 * bound.
	 */
	private void toggleSlidePanel() {
		if (slideContainer == null) return;
		int panelW = slideContainer.getMeasuredWidth();
		if (panelOpen) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(slidePanel, "translationX", 0, -panelW));
			set.setDuration(300).start();
			panelOpen = false;
			if (slideMask != null) {
				slideMask.setVisibility(View.GONE);
				slideMask.setOnClickListener(null);
			}
		} else {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(slidePanel, "translationX", -panelW, 0));
			set.setDuration(300).start();
			panelOpen = true;
			if (slideMask != null) {
				slideMask.setVisibility(View.VISIBLE);
				slideMask.setOnClickListener(this);
			}
		}
	}
	
	//发送全局handler
	public MainFragment() {
		// The message text comes from msg.obj.toString() and arg1 picks a sub-code. A tab that has
		// not been shown yet is null, so its messages are dropped.
		handler  = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String messageStr = msg.obj.toString();
				int messageArg1 = msg.arg1;
				
				switch (msg.what) {
				// The same text goes to the realtime and parameter tabs, then the activity's
				// connect state is set to 1.
				case 99999:
					if (realTimeFragment != null) {
						realTimeFragment.onServiceMessage(messageStr, 99999);
					}
					if (paramSetFragment != null) {
						paramSetFragment.onServiceMessage(messageStr, 99999);
					}
					activity.setConnectState(1);
					break;
					
				case 110000:
					if (paramSetFragment != null) {
						paramSetFragment.onServiceMessage(messageStr, 1006);
					}
					
					if (realTimeFragment != null) {
						realTimeFragment.onServiceMessage(messageStr, 2004);
					}
					break;
					
				// The connecting flag is cleared whether or not the mode is active, so a later
				// message of this kind leaves the icon alone. The parameter tab receives the text
				// 200 ms later.
				case 110001:
					if (connecting) {
						if (TalvefenService.isModeActive()) {
							actionButton.setVisibility(View.GONE);
							statusIcon.setImageResource(R.drawable.talvefen_device_animation_success);
							connectAnimation =(AnimationDrawable) statusIcon.getDrawable();
							connectAnimation.start();
						}
						connecting=false;
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (paramSetFragment != null) {
								paramSetFragment.onServiceMessage(messageStr, 1001);
							}
						}
					}, 200);
					break;
					
				// arg1 values 0, 1 and 2 map to 1002, 1003 and 1004; any other value is dropped.
				case 110002:
					if (paramSetFragment != null) {
						if (messageArg1==0) {
							paramSetFragment.onServiceMessage(messageStr, 1002);
							
						} else if(messageArg1==1){
							paramSetFragment.onServiceMessage(messageStr, 1003);
						} else if(messageArg1==2){
							paramSetFragment.onServiceMessage(messageStr, 1004);
						}
					}
					break;
					
				// Only arg1 0 is forwarded; other values do nothing.
				case 110003:
					if (messageArg1==0) {
						if (paramSetFragment != null) {
							paramSetFragment.onServiceMessage(messageStr, 1005);
						}
					}
					break;
					
				// arg1 0, 1 and 2 map to 3001, 3002 and 3003 for the firmware tab.
				case 310001:
					if (firmwareUpFragment != null) {
						if (messageArg1==0) {
							firmwareUpFragment.onServiceMessage(messageStr, 3001);
						}else if (messageArg1==1) {
							firmwareUpFragment.onServiceMessage(messageStr, 3002);
						}else if (messageArg1==2) {
							firmwareUpFragment.onServiceMessage(messageStr, 3003);
						}
					}
					break;
					
				// arg1 0 maps to 2001 and 1 to 2003; other values are dropped.
				case 210001:
					
					if (realTimeFragment != null) {
						if (messageArg1==0) {
							realTimeFragment.onServiceMessage(messageStr, 2001);
						} else if (messageArg1==1) {
							realTimeFragment.onServiceMessage(messageStr, 2003);
						}
					}
				
					break;
					
				// The wifi tab receives arg1 as text, not the message object.
				case 410001:
					if(wifiSetFragment != null) {
						wifiSetFragment.onServiceMessage("" + messageArg1, 4001);
					}
					break;
				default:
					break;
				}		
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Works in one transaction: every added tab is hidden, then the chosen one is highlighted and
	 * either created and added to realtime_content or just shown. For example, the first
	 * showTab(1) builds a RealTimeFragment and later calls only show it. An id outside 0 to 3
	 * hides everything and shows nothing, yet it still commits and notifies.
	 */
	public void showTab(int tabId) {
		FragmentTransaction tx = fragmentTransaction = fragmentManager.beginTransaction();
		hideFragments(tx);
		switch (tabId) {
		case 0:
			selectTab(paramTab, paramTabIcon, paramTabText);
			if (paramSetFragment == null) {
				paramSetFragment = new ParamSetFragment();
				tx.add(R.id.realtime_content, paramSetFragment);
			} else {
				tx.show(paramSetFragment);
			}
			break;
		case 1:
			selectTab(realTimeTab, realTimeTabIcon, realTimeTabText);
			if (realTimeFragment == null) {
				realTimeFragment = new RealTimeFragment();
				tx.add(R.id.realtime_content, realTimeFragment);
			} else {
				tx.show(realTimeFragment);
			}
			break;
		case 2:
			selectTab(firmwareTab, firmwareTabIcon, firmwareTabText);
			if (firmwareUpFragment == null) {
				firmwareUpFragment = new FirmwareUpFragment();
				tx.add(R.id.realtime_content, firmwareUpFragment);
			} else {
				tx.show(firmwareUpFragment);
			}
			break;
		case 3:
			selectTab(wifiTab, wifiTabIcon, wifiTabText);
			if (wifiSetFragment == null) {
				wifiSetFragment = new WifiSetFragment();
				tx.add(R.id.realtime_content, wifiSetFragment);
			} else {
				tx.show(wifiSetFragment);
			}
			break;
		}
		tx.addToBackStack(null);
		// Lets the switch run even after the activity has saved its state; the transaction may
		// then be missing from the restored state.
		tx.commitAllowingStateLoss();
		notifyTabSelected(tabId);
	}

	/**
	 * The realtime fragment hears the new tab index with code 2002 only while it exists and is
	 * recording. Any tab except 2 puts the device handler in "Param" mode, so the firmware tab is
	 * the only one that leaves the mode as it was.
	 */
	private void notifyTabSelected(int tabId) {
		if (realTimeFragment != null && RealTimeFragment.isRecording()) {
			realTimeFragment.onServiceMessage(String.valueOf(tabId), 2002);
		}

		if (tabId != 2) {
			DeviceMessageHandler.setMode("Param");
		}
	}

	/**
	 * Shows a loading dialog, sends command 990000 with argument 1 after one second, and closes
	 * the dialog after three seconds from a one-shot Timer, which runs on the timer's own thread.
	 */
	private void startConnecting() {

		AppUtils.showLoadingDialog(context,
				getString(R.string.string_talvefen_is_connecting));

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				AppUtils.sendServiceCommand(context,
						990000, 1);
			}
		}, 1 * 1000);
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (AppUtils.isLoadingShowing()) {
					AppUtils.dismissLoadingDialog();
				}
				// Cancelling after the single run lets the timer thread end.
				timer.cancel();
			}
		};
		timer.schedule(task, 1000 * 3);
	}


	
	/**
	 * Only fragments already added to the manager are hidden; created but unattached ones are
	 * skipped.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (paramSetFragment != null&&paramSetFragment.isAdded()) {
			transaction.hide(paramSetFragment);
		}
		if (realTimeFragment != null&&realTimeFragment.isAdded()) {
			transaction.hide(realTimeFragment);
		}
		if (firmwareUpFragment != null&&firmwareUpFragment.isAdded()) {
			transaction.hide(firmwareUpFragment);
		}
		if (wifiSetFragment != null&&wifiSetFragment.isAdded()) {
			transaction.hide(wifiSetFragment);
		}
	}

	/**
	 * On KitKat and later a spacer is sized to the status bar height, with a gray background below
	 * Marshmallow. The status icon shows the disconnect image when no client is connected;
	 * otherwise it shows an animation, the success one when the mode is active. The cast assumes
	 * both animation drawables are frame animations.
	 */
	private void initViews() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				statusBarView = rootView.findViewById(R.id.status_bar_view);

			ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
			statusBarView.setVisibility(View.VISIBLE);
			layoutParams.height = StatusBarTool.getStatusBarHeight(context, 1);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				statusBarView.setBackgroundColor(ContextCompat.getColor(context,R.color.gray3));
			}
		}
		statusIcon = rootView.findViewById(R.id.connect_status_image);
		if (!TalvefenService.isClientConnected()) {
				statusIcon.setImageResource(R.drawable.disconnect);
		} else {
			statusIcon.setImageResource(R.drawable.talvefen_device_animation);
			if (TalvefenService.isModeActive()) {
				statusIcon.setImageResource(R.drawable.talvefen_device_animation_success);
			}
			connectAnimation = (AnimationDrawable)statusIcon.getDrawable();
			connectAnimation.start();
		}

		statusIcon.setOnClickListener(this);

		actionButton = rootView.findViewById(R.id.connect_bt);
		actionButton.setOnClickListener(this);
		// The button appears only in the connected-but-inactive state, when connecting can help.
		if (TalvefenService.isClientConnected()&&!TalvefenService.isModeActive()) {
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
		}

		paramTab = rootView.findViewById(R.id.tab_param);
		realTimeTab = rootView.findViewById(R.id.tab_realtime);
		firmwareTab = rootView.findViewById(R.id.tab_firmware);
		wifiTab = rootView.findViewById(R.id.tab_wifi);
		paramTab.setOnClickListener(this);
		realTimeTab.setOnClickListener(this);
		firmwareTab.setOnClickListener(this);
		wifiTab.setOnClickListener(this);

		paramTabText = rootView.findViewById(R.id.tab_param_text);
		realTimeTabText = rootView.findViewById(R.id.tab_realtime_text);
		firmwareTabText = rootView.findViewById(R.id.tab_firmware_text);
		wifiTabText = rootView.findViewById(R.id.tab_wifi_text);
		paramTabText.setOnClickListener(this);
		realTimeTabText.setOnClickListener(this);
		firmwareTabText.setOnClickListener(this);
		wifiTabText.setOnClickListener(this);

		paramTabIcon = rootView.findViewById(R.id.tab_param_icon);
		realTimeTabIcon = rootView.findViewById(R.id.tab_realtime_icon);
		firmwareTabIcon = rootView.findViewById(R.id.tab_firmware_icon);
		wifiTabIcon = rootView.findViewById(R.id.tab_wifi_icon);

		// Enabled state marks the highlighted icon. The parameter icon starts enabled to match the
		// parameter tab seeded as selected in onCreateView.
		paramTabIcon.setEnabled(true);
		realTimeTabIcon.setEnabled(false);
		firmwareTabIcon.setEnabled(false);
		wifiTabIcon.setEnabled(false);

		slideContainer = rootView.findViewById(R.id.slide_container);
		slidePanel = rootView.findViewById(R.id.slide_panel);
		slideMask = rootView.findViewById(R.id.slide_mask);
		slideHandle = rootView.findViewById(R.id.slide_handle);
		// The mask gets its listener only when the panel opens, in toggleSlidePanel.
		slideHandle.setOnClickListener(this);
	}

	/**
	 * Sends command 990000 with argument 4 right away. Three seconds later it checks whether the
	 * mode became active. If so, it shows a connected dialog for another three seconds, sends
	 * 990001 with 0 and tells the activity; if not, it shows a toast.
	 */
	private void connectDevice() {
		AppUtils.showLoadingDialog(context, getString(R.string.string_searching));
		AppUtils.sendServiceCommand(context,
				990000,
				4);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (AppUtils.isLoadingShowing()) {
					AppUtils.dismissLoadingDialog();
				}
				// The screen was left meanwhile: nothing more to show or open.
				if (!isAdded()) return;

				if (TalvefenService.isModeActive()) {
					AppUtils.showLoadingDialog(context,
							getString(R.string.string_connected));
					AppUtils.sendServiceCommand(context,
							990001 , 0);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (AppUtils.isLoadingShowing()) {
								AppUtils.dismissLoadingDialog();
							}
						}
					}, 3000);
					if (activity!=null) {
						activity.onDeviceConnected(0);
					}
				} else {
					ToastUtils.showShortToast(context,
							R.string.string_talvefen_command_send_delay);
				}
			}
		}, 3000);
	}
	
	/**
	 * The connect button is refused with a toast while the realtime tab is recording. Otherwise
	 * connecting is set before connectDevice so the coming 110001 message can update the icon.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.connect_bt:
				if (RealTimeFragment.isRecording()) {
					ToastUtils.showShortToast(context, R.string.device_in_autowork);
					return;
				}
				connecting = true;
				connectDevice();
				break;

			// The icon dims to 0.4 for 300 ms as press feedback. A connected client starts the
			// connect sequence; otherwise the activity's connect state is set to 1.
			case R.id.connect_status_layout:
			case R.id.connect_status_image:
				statusIcon.setAlpha(0.4f);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						statusIcon.setAlpha(1f);
					}
				}, 300);
				if (TalvefenService.isClientConnected()) {
					startConnecting();
				} else {
					if (activity != null) {
						activity.setConnectState(1);
					}
				}
				break;

			// Each tab's root and its label lead to the same tab index.
			case R.id.tab_param:
			case R.id.tab_param_text:
				showTab(0);
				break;
			case R.id.tab_realtime:
			case R.id.tab_realtime_text:
				showTab(1);
				break;
			case R.id.tab_firmware:
			case R.id.tab_firmware_text:
				showTab(2);
				break;
			case R.id.tab_wifi:
			case R.id.tab_wifi_text:
				showTab(3);
				break;

			// Both the handle and the open-panel mask close or open the panel.
			case R.id.slide_handle:
			case R.id.slide_mask:
				toggleSlidePanel();
				break;
		}
	}

	/**
	 * The order matters: context and activity must be set before initViews uses them, and
	 * fragmentManager before showTab. The handler goes to the activity before any tab exists, so
	 * early messages for tabs are dropped.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_realtime ,null);
		
		context = getActivity();
		activity = (MainActivity) context;
		activity.setHandler(handler);
		fragmentManager= getFragmentManager();
		initViews();

		// Posted 200 ms later so the container has been measured; before layout, getMeasuredWidth
		// returns 0 and the slide would move nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleSlidePanel();
			}
		}, 200);

		// Seeding the selection with the parameter tab means showTab(0) changes no colours, while
		// any other tab takes the highlight from it.
		if (paramTab != null && paramTabIcon != null && paramTabText != null) {
			selectedTabLayout = paramTab;
			selectedTabIcon = paramTabIcon;
			selectedTabText = paramTabText;
			int mode = activity.getCurrentTab();
			showTab(mode);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The four references are reset, so showTab creates fresh instances for them.
	 */
	public void clearFragmentRefs() {
		paramSetFragment = null;
		realTimeFragment = null;
		firmwareUpFragment = null;
		wifiSetFragment = null;
	}

	/**
	 * Each added tab is removed in its own committed transaction, then the references are cleared.
	 */
	public void removeFragments() {
		if (paramSetFragment != null && paramSetFragment.isAdded()) {
			fragmentManager.beginTransaction().remove(paramSetFragment).commit();
		}
		if (realTimeFragment != null && realTimeFragment.isAdded()) {
			fragmentManager.beginTransaction().remove(realTimeFragment).commit();
		}
		if (firmwareUpFragment != null && firmwareUpFragment.isAdded()) {
			fragmentManager.beginTransaction().remove(firmwareUpFragment).commit();
		}
		if (wifiSetFragment != null && wifiSetFragment.isAdded()) {
			fragmentManager.beginTransaction().remove(wifiSetFragment).commit();
		}
		clearFragmentRefs();
	}

	/**
	 * Relies on initViews having run, since it writes straight into the bound views. Tab fragments
	 * that have not been added are skipped.
	 */
	public void refreshLocalizedText() {
		paramTabText.setText(getString(R.string.tab_params));
		realTimeTabText.setText(getString(R.string.tab_realtime));
		firmwareTabText.setText(getString(R.string.tab_firmware));
		wifiTabText.setText(getString(R.string.tab_wifi));
		actionButton.setText(getString(R.string.connect_device));

		if (paramSetFragment != null && paramSetFragment.isAdded()) {
			paramSetFragment.refreshLocalizedText();
		}
		if (realTimeFragment != null && realTimeFragment.isAdded()) {
			realTimeFragment.refreshLocalizedText();
		}
		if (firmwareUpFragment != null && firmwareUpFragment.isAdded()) {
			firmwareUpFragment.refreshLocalizedText();
		}
		if (wifiSetFragment != null && wifiSetFragment.isAdded()) {
			wifiSetFragment.refreshLocalizedText();
		}
	}

	/**
	 * Does nothing if the tab is already selected. Otherwise the new tab becomes white text on
	 * mal_blue with its icon enabled, and the previous one goes back to light grey text on dark
	 * grey with its icon disabled.
	 */
	public void selectTab(LinearLayout tab,  ImageView tabIcon, TextView tabText) {
		if (tab != selectedTabLayout) {
			tabIcon.setEnabled(true);
			tabText.setTextColor(getResources().getColor(R.color.white));
			tab.setBackgroundColor(getResources().getColor(R.color.mal_blue));
			tabText.setBackgroundColor(getResources().getColor(R.color.mal_blue));
			if (selectedTabIcon != null) {
				selectedTabIcon.setEnabled(false);
			}
			if (selectedTabText != null) {
				selectedTabText.setTextColor(getResources().getColor(R.color.light_grey));
				selectedTabText.setBackgroundColor(getResources().getColor(R.color.dark_grey));
			}
			if (selectedTabLayout != null) {
				selectedTabLayout.setBackgroundColor(getResources().getColor(R.color.dark_grey));

			}
			selectedTabLayout = tab;
			selectedTabIcon = tabIcon;
			selectedTabText = tabText;
		}
	}
}
