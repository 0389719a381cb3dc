/*
 * Drives an expandable list of parameters, with one group per parameter and exactly one child row
 * holding that parameter's value picker. Each group compares two parallel index lists in NetInfo:
 * getNumList holds the current value and getNumUpList the pending one, and when they differ the
 * group shows the pending value in red. Picking a value in a child row goes through
 * updateSelectedValue. That method writes the new entry into getNumUpList and repaints the group
 * header through the holder cached in groupHolders, so the header updates without rebuilding the
 * list.
 */
package com.talvefen.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.entity.TabItem;
import com.talvefen.app.entity.ValueRange;
import com.talvefen.app.utils.CommonUtil;
import com.talvefen.app.utils.ToastUtils;
import com.talvefen.app.widget.HorRecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParamItemsAdapter extends BaseExpandableListAdapter {
    private List<TabItem> listData;
    private NetInfo netInfos;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Keeps the last holder bound for each group position, so updateSelectedValue can repaint a
     * group row without a full refresh. Entries are overwritten on every bind.
     */
    private Map<Integer, GroupViewHolder> groupHolders = new HashMap<Integer, GroupViewHolder>();
    private Map<Integer, ChildViewHolder> childHolders = new HashMap<Integer, ChildViewHolder>();

    private int selectPosition = -1;
    /**
     * Screen width in pixels, read once; child rows split it into grid column widths.
     */
    private int screenWidth;

    public ParamItemsAdapter(Context context, List<TabItem> tabItems, NetInfo netInfos) {
        this.mContext = context;
        this.listData = tabItems;
        this.netInfos = netInfos;
        inflater = LayoutInflater.from(mContext);
        screenWidth = CommonUtil.getScreenWidthOrHeight(mContext, 0, 0);

    }

    @Override
    public int getGroupCount() {
        // The group count follows getNumList while rows read listData and getNumUpList at the same
        // index, so all three lists must be at least this long.
        return netInfos.getNumList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Log.d("smyhvae", "-->"+groupPosition);
        // Every group has exactly one child: the row that holds the value picker.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return netInfos.getNumList().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_param_settings_item, null);
            holder = new GroupViewHolder();
            holder.itemName = view.findViewById(R.id.txt_title);
            holder.itemValue = view.findViewById(R.id.txt_info);
            holder.lineView = view.findViewById(R.id.lineView);
            holder.itemLayout = view.findViewById(R.id.itemLayout);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        TabItem tabItem = listData.get(groupPosition);
        holder.itemName.setText(tabItem.getItem_name());
        String valueStr;
        // Entries in both lists are used directly as positions in the item's value range list. For
        // example, numList 2 with numUpList 0 shows option 0 in red, while 2 with 2 shows option 2
        // in the normal color.
        if (netInfos.getNumUpList().get(groupPosition).intValue() != netInfos.getNumList().get(groupPosition).intValue()) {
            holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.color.main_red));
            valueStr = tabItem.getValueRangeList().get(netInfos.getNumUpList().get(groupPosition)).getValue();
        } else {
            holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.color.text_color));
            valueStr = tabItem.getValueRangeList().get(netInfos.getNumList().get(groupPosition)).getValue();
        }
        holder.itemValue.setText(valueStr);


        if (groupPosition == 0) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        // The backgrounds make the rows look like one rounded card. A lone row is fully rounded
        // and the first row is rounded on top. The last row is rounded at the bottom only while
        // collapsed, because when expanded its child row sits below it. All other rows get the
        // plain middle shape.
        if (listData.size() <= 1) {
            holder.itemLayout.setBackgroundResource(R.drawable.param_bg_round);
        } else {
            if (groupPosition == 0) {
                holder.itemLayout.setBackgroundResource(R.drawable.param_bg_top);
            } else if (groupPosition == (listData.size() - 1) && (isExpanded == false)) {
                holder.itemLayout.setBackgroundResource(R.drawable.param_bg_bottom);
            } else {
                holder.itemLayout.setBackgroundResource(R.drawable.param_bg_shape);
            }
        }

        // Registered so updateSelectedValue can update this row later. A recycled holder no
        // longer shows the group it was bound to before.
        groupHolders.values().remove(holder);
        groupHolders.put(groupPosition, holder);
        return view;
    }

    /**
     * Time in milliseconds of the last click that moved a scrolling picker, shared by all child
     * rows; 0 means the next click is accepted.
     */
    private long lastClickTime;

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        final ChildViewHolder cHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_param_settings_items_item, null);
            cHolder = new ChildViewHolder();
            cHolder.horGridView = view.findViewById(R.id.horGridView);
            cHolder.hsMainMenu = view.findViewById(R.id.hd_main_menu);
            view.setTag(cHolder);
        } else {
            cHolder = (ChildViewHolder) view.getTag();
        }
        final TabItem itemData = listData.get(groupPosition);
        // Up to four options fit in a fixed grid, and more than four use the horizontally
        // scrolling picker instead; only one of the two views is visible at a time.
        if (itemData.getValueRangeList().size() <= 4) {
            cHolder.hsMainMenu.setVisibility(View.GONE);
            cHolder.horGridView.setVisibility(View.VISIBLE);
            // Example: with a 1080 px screen and 99 dp converting to 297 px, the grid gets 783 px.
            // With three options each column is then 783 / 4 = 195 px, since the divisor is the
            // option count plus one.
            int rightLayoutWidth = screenWidth - CommonUtil.dip2px(mContext, 99);
            final ParamItemMenuAdapter menuAdapter = new ParamItemMenuAdapter(mContext, listData.get(groupPosition).getValueRangeList());
            cHolder.horGridView.setColumnWidth(rightLayoutWidth / (itemData.getValueRangeList().size() + 1));
            cHolder.horGridView.setVerticalScrollBarEnabled(false);
            cHolder.horGridView.setHorizontalScrollBarEnabled(false);
            cHolder.horGridView.setAdapter(menuAdapter);
            // The grid highlights the pending index, not the current one, so a choice not yet
            // applied stays marked when the row is rebound.
            menuAdapter.setPosition(netInfos.getNumUpList().get(groupPosition));
            cHolder.horGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    updateSelectedValue(groupPosition, itemData.getValueRangeList().get(position));
                    menuAdapter.setPosition(position);
                    menuAdapter.notifyDataSetChanged();

                    // Shows a hint when the second option of the Reverse item, under either of its
                    // two labels, is picked.
                    if (listData.size() != 0 && (itemData.getItem_name().equals("Reverse") || itemData.getItem_name().equals("反推")) && position == 1) {
                        ToastUtils.show(mContext, R.string.toach_reverse_hint);     //弹出Toast提示
                    }
                }
            });


        } else {
            cHolder.hsMainMenu.setVisibility(View.VISIBLE);
            cHolder.horGridView.setVisibility(View.GONE);

            // A new picker adapter is created on every bind, so a recycled row never keeps the
            // options of another group.
            ParamItemMenuRecyAdapter menuAdapter = new ParamItemMenuRecyAdapter(mContext, itemData.getValueRangeList());

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            cHolder.hsMainMenu.setLayoutManager(layoutManager);

            cHolder.hsMainMenu.setOnSelectedPositionChangedListener(new HorRecyclerView.OnSelectedPositionChangedListener() {
                @Override
                public void onSelectedPositionChanged(int position) {
                    // The bounds check skips positions the scrolling picker reports past the end
                    // of the option list.
                    if (itemData.getValueRangeList().size() > position) {
                        updateSelectedValue(groupPosition, itemData.getValueRangeList().get(position));
                    }
                }
            });

            // Like the grid, the scrolling picker starts on the pending index rather than the
            // current one.
            cHolder.hsMainMenu.setInitPos(netInfos.getNumUpList().get(groupPosition));
            cHolder.hsMainMenu.setAdapter(menuAdapter);
            menuAdapter.setItemClickListener(new ParamItemMenuRecyAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A click within 200 ms of the last accepted one is dropped and resets the
                    // timer. For example, clicks at 1000, 1150 and 1300 ms move the picker, do
                    // nothing, then move it again, because 1300 is compared against 0.
                    if (Math.abs(lastClickTime - System.currentTimeMillis()) < 200) {
                        lastClickTime = 0;
                    } else {
                        cHolder.hsMainMenu.moveToPosition(position);
                        lastClickTime = System.currentTimeMillis();
                    }
                }
            });
        }

        childHolders.put(groupPosition, cHolder);
        return view;
    }

    /**
     * 记录选中的值,并刷新对应分组显示的值
     */
    @SuppressLint("ResourceType")
    public void updateSelectedValue(int groupPosition, ValueRange valueRange) {
        String valueStr = valueRange.getValue();

        // The key id of the chosen value becomes the pending index, which getGroupView later uses
        // as a position in the value range list, so key ids must match option positions.
        netInfos.getNumUpList().set(groupPosition, valueRange.getKeyId());

        // The pending value is saved even when no header has been bound for this group yet; the
        // header reads it on its next bind.
        if ((groupHolders.get(groupPosition) == null)) {
            return;
        }
        GroupViewHolder holder = groupHolders.get(groupPosition);
        // The value turns red only when it differs from the current one, so picking the current
        // value again clears the red.
        if (netInfos.getNumUpList().get(groupPosition).intValue() != netInfos.getNumList().get(groupPosition).intValue()) {
            holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.color.main_red));
        } else {
            holder.itemValue.setTextColor(ContextCompat.getColor(mContext, R.drawable.select_text));
        }
        holder.itemValue.setText(valueStr);

    }


    public void setTabItemLists(List<TabItem> listData) {
        // Replaces the rows without redrawing; call notifyDataSetChanged afterwards.
        this.listData = listData;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    public class GroupViewHolder {
        TextView itemName;
        TextView itemValue;
        View lineView;
        LinearLayout itemLayout;
    }

    public class ChildViewHolder {
        HorRecyclerView hsMainMenu;
        GridView horGridView;
    }


}
