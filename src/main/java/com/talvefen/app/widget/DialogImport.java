/*
 * Lists stored parameter sets that match the connected device; the user can delete one by swiping
 * or load one by tapping. onCreate queries ParamSetData through LitePal using the name from
 * netInfo and the firmware text, with the same placeholder as the export dialog when the firmware
 * is empty. The adapter and both listeners share the one list returned by that query, so a removal
 * shows in the view after notifyDataSetChanged. A tap decodes the stored hex string into integers
 * and hands them to ParamSetFragment.ImportMessage.
 */
package com.talvefen.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.fragment.ParamSetFragment;
import com.talvefen.app.swipemenulistview.BaseSwipListAdapter;
import com.talvefen.app.swipemenulistview.SwipeMenu;
import com.talvefen.app.swipemenulistview.SwipeMenuCreator;
import com.talvefen.app.swipemenulistview.SwipeMenuItem;
import com.talvefen.app.swipemenulistview.SwipeMenuListView;
import com.talvefen.app.utils.CommonUtil;
import com.talvefen.app.utils.FileHelper;
import com.talvefen.app.utils.ScreenShotHelper;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DialogImport extends Dialog {
	private Context mContext;
	private NetInfo netInfo;
	private SwipeMenuListView imListView;
	private ParamSetFragment paramSetFragment;
	private ImportAdapter adapter;
	/**
	 * Holds the values decoded from a tapped record, passed to ImportMessage.
	 */
	private List<Integer> upList = new ArrayList<Integer>();

	public DialogImport(Context context, NetInfo netInfo,
			ParamSetFragment paramSetFragment) {
		super(context, R.style.AlertDialog);
		this.mContext = context;
		this.netInfo = netInfo;
		this.paramSetFragment = paramSetFragment;
	}

	public void onContentChanged() {
		super.onContentChanged();
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = ((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getWidth() / 3 * 2;
		getWindow().setAttributes(wl);

		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_import);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wl = getWindow().getAttributes();

		if (((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getWidth() > ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getHeight()) {
			// Width is 2.5 thirds of the shorter display side. A portrait screen 720 pixels wide
			// gives 720/3 = 240, and 240 * 2.5 = 600 pixels.
			wl.width = (int) (((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getHeight() / 3 * 2.5);
		} else {
			wl.width = (int) (((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getWidth() / 3 * 2.5);
		}
		wl.gravity = Gravity.CENTER;
		getWindow().setAttributes(wl);
		String firmVerStr = netInfo.getEsc3Str();
		if (netInfo.getEsc3Str() == null || netInfo.getEsc3Str().equals("")) {
			firmVerStr = "*****";
		}
		// Both fields must match exactly. With no match the list is empty, but the dialog still
		// opens.
		final List<ParamSetData> datas = DataSupport
				.where("s_escName=? and s_firmVer=?", netInfo.getEsc2Str(),
						firmVerStr).find(ParamSetData.class);
		imListView = findViewById(R.id.importList);
		adapter = new ImportAdapter(mContext, datas);
		imListView.setAdapter(adapter);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);

				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));

				// The only swipe item is a delete button 60 dp wide, converted to pixels for the
				// current screen density.
				deleteItem.setWidth(CommonUtil.convertDpToPx(mContext, 60));

				deleteItem.setTitle("删除");

				deleteItem.setTitleSize(16);

				deleteItem.setTitleColor(Color.WHITE);

				menu.addMenuItem(deleteItem);
			}
		};
		imListView.setMenuCreator(creator);
		imListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// Index 0 is the delete button, the single item the creator adds.
						switch (index) {
						case 0:
							// The delete matches on s_name alone, so every row with that name is
							// removed, whatever its device or firmware fields hold. The name also
							// gives the screenshot file path.
							int deleted = DataSupport
									.deleteAll(
											ParamSetData.class,
											"s_name = ?",
											datas.get(position).getS_name());
							// The file and the list are changed only when the database reports at
							// least one deleted row.
							if (deleted > 0) {
								FileHelper.deleteFiles(ScreenShotHelper.sdPath
										+ datas.get(position).getS_name()
										+ ".png");
								datas.remove(position);
								adapter.notifyDataSetChanged();
							}
							// After the last entry is removed, the dialog closes itself.
							if (datas.size() == 0) {
								dismiss();
							}
							break;
						}
						return false;
					}
				});
		imListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String s_param = datas.get(position).getS_param();
				// 每两个十六进制字符解析为一个参数值
				for (int i = 0; i < (s_param.length() / 2); i++) {
					String subStr = s_param.substring(i * 2, i * 2 + 2);
					// Radix 16 gives 0 to 255 for each pair. For example, "0A1F" yields 10 and
					// then 31. An odd final character is skipped by length/2, and a non-hex pair
					// throws NumberFormatException.
					int hex2int = Integer.parseInt(subStr, 16);
					upList.add(hex2int);
				}
				// The dialog is dismissed before the fragment receives the values.
				dismiss();
				paramSetFragment.ImportMessage(upList);
			}
		});
	}

	/**
	 * Adapter over the same list the listeners edit; item ids are just positions.
	 */
	private class ImportAdapter extends BaseSwipListAdapter {
		private List<ParamSetData> allData;
		private LayoutInflater inflater;
		private Context mContext;

		public ImportAdapter(Context mContext, List<ParamSetData> list) {
			this.mContext = mContext;
			inflater = LayoutInflater.from(this.mContext);
			this.allData = list;
		}

		@Override
		public int getCount() {
			return allData.size();
		}

		@Override
		public Object getItem(int position) {
			return allData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			TextView dataTv;
			TextView dataTimeTv;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Each row is inflated once and then reused through the ViewHolder kept in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_import_item,
						null);
				holder = new ViewHolder();
				holder.dataTv = convertView
						.findViewById(R.id.datasTv);
				holder.dataTimeTv = convertView
						.findViewById(R.id.dataTimeTv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ParamSetData data = this.allData.get(position);
			String s_name = data.getS_name();
			holder.dataTv.setText(s_name);
			// Appending "" turns a null time into the text "null" instead of throwing.
			holder.dataTimeTv.setText(data.getS_time() + "");
			return convertView;
		}

	}

}
