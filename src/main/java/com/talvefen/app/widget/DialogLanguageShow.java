/*
 * Lets the user pick the app language from a fixed two-entry list and stores the choice. onCreate
 * builds one map per language and checks the entry equal to the language stored in the first
 * LocalData row; tapping a row only moves that check. On confirm, if the chosen name differs from
 * clickStr, the dialog writes it to LocalData, sends a message through CommonUtil.sendtoService
 * and informs the LanguageSetListener before closing. Choosing the same name only closes the
 * dialog.
 */
package com.talvefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.db.LocalData;
import com.talvefen.app.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogLanguageShow extends Dialog {

	private List<Map<String, String>> listData;
	private ListView languageListView;
	private Context mContext;
	private LanguageAdapter adapter;
	/**
	 * Index into listData of the checked row, kept in step with the adapter's index.
	 */
	private int selectId = 0;
	private TextView confirm;
	private String clickStr;
	private LanguageSetListener listener;

	/**
	 * These exact strings are what gets stored in LocalData and compared with clickStr, so
	 * changing one changes what matches.
	 */
	private String[] languages = { "简体中文", "English" };

	public DialogLanguageShow(Context context, LanguageSetListener listener,
			String clickStr) {
		super(context, R.style.AlertDialog);
		this.mContext = context;
		this.listener = listener;
		this.clickStr = clickStr;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth() / 3 * 2;
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setAttributes(wl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_language);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		// Width is two thirds of the shorter display side. A 1920x1080 landscape screen gives
		// 1080/3 * 2 = 720.
		if (((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth() > ((Activity) mContext).getWindowManager()
						.getDefaultDisplay().getHeight()) {
			wl.width = ((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getHeight() / 3 * 2;
		} else {
			wl.width = ((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getWidth() / 3 * 2;
		}
		wl.gravity = Gravity.CENTER;
		getWindow().setAttributes(wl);
		languageListView = findViewById(R.id.languageListView);
		confirm = findViewById(R.id.confirm);
		listData = new ArrayList<Map<String, String>>();
		for (int i = 0; i < languages.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("mName", languages[i]);
			listData.add(map);
		}
		adapter = new LanguageAdapter(mContext, listData);
		// The stored value, passed through CommonUtil.isOnNull, is compared with each name in
		// turn. If nothing matches, selectId ends at 0, the first entry.
		for (int i = 0; i < listData.size(); i++) {
			String language = LocalData.findFirst(LocalData.class)
					.getLanguage();
			String storedLanguage = CommonUtil.isOnNull(language, 1);
			if (storedLanguage
					.equals(listData.get(i).get("mName"))) {
				selectId = i;
				break;
			} else {
				selectId = 0;
			}
		}
		// setSelection only records the index; the check marks are drawn once the adapter is
		// attached to the list.
		adapter.setSelection(selectId);
		languageListView.setAdapter(adapter);
		languageListView.setFocusable(true);
		languageListView.setClickable(true);
		languageListView.setPressed(true);
		languageListView.setEnabled(true);
		languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping only moves the check mark; nothing is saved until confirm.
				selectId = position;
				adapter.setSelection(position);
				adapter.notifyDataSetChanged();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// clickStr is compared with the chosen name. When they are equal, nothing is saved
				// and no message is sent.
				if (clickStr.equals(listData.get(selectId).get("mName"))) {
					dismiss();
				} else {
					LocalData localData = LocalData
							.findFirst(LocalData.class);
					localData.setLanguage(listData.get(selectId).get(
							"mName"));
					String language = LocalData
							.findFirst(LocalData.class)
							.getLanguage();
					// The first row is read again here. The result of CommonUtil.isOnNull on its
					// language decides between updating the row by id and saving it.
					if(!CommonUtil.isOnNull(language, 1).equals("")){
						localData.update(localData.getId());
					}else{						
						localData.save();
					}
					// 通知语言已切换
					CommonUtil.sendtoService(mContext,
							990009, 1);
					// The listener is called only while the dialog is still showing, before
					// dismiss.
					if (isShowing()) {
						listener.languageMessage(listData.get(selectId).get(
								"mName"));
					}
					dismiss();
				}
			}
		});
	}

	/**
	 * Adapter in which index marks the single checked row; getSelection returns the map at that
	 * index.
	 */
	private class LanguageAdapter extends BaseAdapter {
		private List<Map<String, String>> listData;
		private Context mContext;
		private int index;

		public LanguageAdapter(Context mContext,
				List<Map<String, String>> listData) {
			this.mContext = mContext;
			this.listData = listData;
		}

		public void setSelection(int index) {
			this.index = index;
		}

		public Map<String, String> getSelection() {
			return (Map<String, String>) getItem(index);
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			TextView languageItem;
			CheckBox checkBox;
			View line;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.dialog_language_item, null);
				holder = new ViewHolder();
				holder.languageItem = convertView
						.findViewById(R.id.languageItem);
				holder.checkBox = convertView
						.findViewById(R.id.checkBox);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = listData.get(position);
			holder.languageItem.setText(map.get("mName"));
			// The divider is hidden only for the first row.
			if (position == 0) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			// Each bind sets the checkbox both ways, because recycled rows keep their previous
			// checked state.
			if (index == position) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			return convertView;
		}

	}

	/**
	 * Callback that receives the newly chosen language name after it has been stored.
	 */
	public interface LanguageSetListener {
		public void languageMessage(String language);
	}
}
