/*
 * Lets the user pick the app language from a fixed two-entry list, with the entry matching the
 * stored LocalData language checked when the dialog opens. Tapping a row only moves the check mark
 * through the inner adapter. The confirm view writes the chosen name into the first LocalData row,
 * sends a service command through AppUtils, notifies the LanguageListener and dismisses. Choosing
 * the language passed in as currentLanguage skips the write and the callback. The context must be
 * an Activity for the size lookups.
 */
package app.dialog;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;

import org.litepal.crud.DataSupport;

/*
 *语言选择
 */
public class LanguageDialog extends Dialog {

    private Context context;
    private LanguageAdapter adapter;
    private ListView listView;
    private TextView confirmView;

    private List<Map<String, String>> languages;
    /**
     * The display names are also the stored values: the chosen entry is saved to LocalData and
     * compared with currentLanguage as-is.
     */
    private String[] languageNames = {"简体中文", "English"};

    /**
     * Index of the checked row in languages. It is kept in step with the adapter's
     * selectedPosition.
     */
    private int selectedIndex = 0;
    private String currentLanguage;
    private LanguageListener listener;

    public LanguageDialog(Context context,LanguageListener listener, String currentLanguage) {
        super(context, R.style.commonDialog);
        this.context = context;
        this.listener = listener;
        this.currentLanguage = currentLanguage;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3 * 2;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_language);
        setCanceledOnTouchOutside(true);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        if (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) context).getWindowManager().getDefaultDisplay().getHeight()) {
            // The width is two thirds of the shorter display side, e.g. a 1920x1080 screen gives
            // 1080 / 3 * 2 = 720.
            params.width = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight() / 3 * 2;
        } else {
            params.width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3 * 2;
        }
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        listView = findViewById(R.id.language_list);
        confirmView = findViewById(R.id.confirm_view);

        languages = new ArrayList<>();
        // Each row is a map with the single key "mName", which the adapter reads for its label.
        for (int i = 0; i < languageNames.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("mName", languageNames[i]);
            languages.add(map);
        }
        adapter = new LanguageAdapter(context, languages);

        // Each entry is checked against the normalized stored language. A match stops the loop at
        // that index; with no match selectedIndex stays 0, so the first entry is checked.
        for (int i = 0; i < languages.size(); i++) {
            if (AppUtils.normalizeString(DataSupport.findFirst(LocalData.class).getLanguage(), 1).equals(languages.get(i).get("mName"))) {
                selectedIndex = i;
                break;
            } else {
                selectedIndex = 0;
            }
        }
        adapter.setSelectedPosition(selectedIndex);
        listView.setAdapter(adapter);
        //获取焦点
        listView.setFocusable(true);
        listView.setClickable(true);
        listView.setPressed(true);
        listView.setEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                adapter.setSelectedPosition(position);
                // Redraws the rows so the check mark moves. Nothing is saved until confirm is
                // tapped.
                adapter.notifyDataSetChanged();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking the language already in use closes the dialog without touching storage,
                // the service or the listener.
                if (currentLanguage.equals(languages.get(selectedIndex).get("mName"))) {
                    dismiss();
                    return;
                }
                LocalData localData = DataSupport.findFirst(LocalData.class);
                localData.setLanguage(languages.get(selectedIndex).get("mName"));
                // This reads the row again from the database, so the test sees the stored language
                // from before setLanguage above. A non-empty value updates the existing row by id;
                // an empty one saves it instead.
                if (!AppUtils.normalizeString(DataSupport.findFirst(LocalData.class).getLanguage(), 1).equals("")) {
                    localData.update(localData.getId());
                } else {
                    localData.save();
                }
                AppUtils.sendServiceCommand(context, 990009, 1);

                // The callback fires only while the dialog is still showing, and dismiss always
                // follows.
                if (LanguageDialog.this.isShowing()) {
                    listener.onLanguageSelected(languages.get(selectedIndex).get("mName"));
                }
                dismiss();
            }
        });

    }

    /**
     * Draws each language as a row with a name and a check box, and checks only the row at
     * selectedPosition.
     */
    private class LanguageAdapter extends BaseAdapter {
        private Context context;
        private List<Map<String, String>> languages;
        private int selectedPosition;

        public LanguageAdapter(Context context, List<Map<String, String>> languages) {
            this.context = context;
            this.languages = languages;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // A new row is inflated only when there is no recycled view. Recycled rows reuse
                // the holder kept in their tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.sn_list_item_layout, null);
                holder.nameView =  convertView.findViewById(R.id.sn_name);
                holder.checkBox =  convertView.findViewById(R.id.sn_check_box);
                holder.divider =  convertView.findViewById(R.id.line_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> map = languages.get(position);
            holder.nameView.setText(map.get("mName"));

            // The first row has no divider above it, and every later row shows one.
            if (position == 0) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            if (selectedPosition == position) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }

        public class ViewHolder {
            TextView nameView;
            CheckBox checkBox;
            View divider;
        }
    }

    public interface LanguageListener{
        void onLanguageSelected(String language);
    }
}
