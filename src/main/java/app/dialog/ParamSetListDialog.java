/*
 * Lists saved ParamSetData parameter sets for the ESC name and firmware version held in a NetInfo,
 * and lets the user apply or delete them. Tapping a row turns its hex parameter string into a list
 * of byte values, closes the dialog and hands the list to the ParamSetFragment through
 * applyNumUpList. Swiping a row reveals a single delete item, which removes the stored rows with
 * that name and the matching PNG image. The dialog closes once the list is empty. The context must
 * be an Activity for the size lookups.
 */
package app.dialog;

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
import com.talvefen.app.swipemenulistview.SwipeMenuListView;
import com.talvefen.app.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

import app.menu.MenuAdapter;
import app.menu.MenuGroup;
import app.menu.MenuItem;
import app.menu.SwipeMenuCreator;
import app.util.AppUtils;
import app.util.ImageUtil;

import org.litepal.crud.DataSupport;

/*
 * 参数表 设置
 */
public class ParamSetListDialog extends Dialog {

    private Context context;
    private SwipeMenuListView listView;
    private ParamSetAdapter adapter;
    /**
     * Collects the decoded parameter values. A row tap appends to this list before it is handed to
     * the fragment.
     */
    private List<Integer> paramBytes = new ArrayList<>();
    private NetInfo netInfo;
    private ParamSetFragment fragment;

    public ParamSetListDialog(Context context,NetInfo netInfo, ParamSetFragment fragment) {
        super(context, R.style.commonDialog);
        this.context = context;
        this.netInfo = netInfo;
        this.fragment = fragment;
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
        setContentView(R.layout.dialog_param_set_list);
        setCanceledOnTouchOutside(true);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        if (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) context).getWindowManager().getDefaultDisplay().getHeight()) {
            // The width uses the shorter display side, with integer division first: a 1080 side
            // gives 1080 / 3 = 360, times 2.5 = 900.
            params.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() / 3 * 2.5);
        } else {
            params.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 3 * 2.5);
        }
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);

        String firmVer = netInfo.getEsc3Str();

        // A null or empty firmware version becomes the literal "*****", so the query below matches
        // rows whose s_firmVer holds that string.
        if (netInfo.getEsc3Str() == null || netInfo.getEsc3Str().equals("")) {
            firmVer = "*****";
        } else {
            firmVer = netInfo.getEsc3Str();
        }

        //  按电调名称+固件版本查询
        final List<ParamSetData> paramSets = DataSupport.where("s_escName=? and s_firmVer=?", netInfo.getEsc2Str(), firmVer).find(ParamSetData.class);

        // One list, paramSets, backs the adapter and both listeners, so removing from it keeps
        // positions in step with the rows shown.
        listView = findViewById(R.id.list_view);
        adapter = new ParamSetAdapter(context, paramSets);
        listView.setAdapter(adapter);

        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(MenuGroup menu) {
                // create "delete" item
                MenuItem deleteItem = new MenuItem(context);
                // set item background
                deleteItem.setBackground(new ColorDrawable(
                        Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(AppUtils.dpIntToPx(context, 60));
                // set item title
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, MenuGroup menu, int index) {
                switch (index) {
                    case 0:
                        // Deletes every stored row with this name, not only the one shown, and
                        // returns how many were removed. The image file and list entry are removed
                        // only when at least one row was deleted.
                        int count = DataSupport.deleteAll(ParamSetData.class, "s_name = ?", paramSets.get(position).getS_name());
                        if (count > 0) {
                            // The image path is the image directory plus the set's name plus
                            // ".png".
                            StorageUtils.getInstance(context).deleteFile(ImageUtil.getImageDir(context) +
                                    paramSets.get(position).getS_name() + ".png");
                            paramSets.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                        // Closes the dialog once the last set has been deleted.
                        if (paramSets.size() == 0) {
                            dismiss();
                        }
                        break;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String s_param = paramSets.get(position).getS_param();
                // Reads the string two hex digits at a time, e.g. "0A1F" gives 10 then 31. An odd
                // final character is skipped because length / 2 rounds down. A non-hex pair makes
                // parseInt throw NumberFormatException.
                for (int i = 0; i < s_param.length() / 2; i++) {
                    int value = Integer.parseInt(s_param.substring(i * 2, i * 2 + 2), 16);
                    paramBytes.add(value);
                }
                // The dialog is dismissed before the fragment receives the values.
                dismiss();
                fragment.applyNumUpList(paramBytes);
            }
        });
    }

    /**
     * Shows each set's name and saved time. It extends MenuAdapter, the adapter type this swipe
     * list is given.
     */
    private class ParamSetAdapter extends MenuAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<ParamSetData> items;

        public ParamSetAdapter(Context context, List<ParamSetData> items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_param_set_list_item, null);
                holder = new ViewHolder();
                holder.nameView =  convertView.findViewById(R.id.name_view);
                holder.timeView = convertView.findViewById(R.id.time_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ParamSetData data = items.get(position);
            String name = data.getS_name();
            holder.nameView.setText(name);
            // Concatenating with "" makes the time a String, so setText shows it as text; a bare
            // int would be read as a resource id.
            holder.timeView.setText(data.getS_time() + "");

            return convertView;
        }

        public class ViewHolder {
            TextView nameView;
            TextView timeView;
        }
    }
}
