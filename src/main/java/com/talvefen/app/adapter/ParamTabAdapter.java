/*
 * Backs an expandable parameter list in which every group is one TabItem with exactly one child
 * row. netInfo holds two parallel index lists: numList with each group's saved value index and
 * numUpList with the pending choice. getGroupView shows the pending value in the primary color
 * when the two differ, and the saved value in gray otherwise. The child row is a picker for the
 * group's values, a GridView for up to four values or a HorRecyclerView for more, and both routes
 * write choices through updateSelectedValue. Header holders are cached by position so that a
 * choice restyles the visible header at once.
 */
package com.talvefen.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.talvefen.app.R;
import com.talvefen.app.entity.NetInfo;
import com.talvefen.app.entity.TabItem;
import com.talvefen.app.entity.ValueRange;
import com.talvefen.app.widget.HorRecyclerView;

import app.util.AppUtils;
import app.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * def_tab_txt竖排ListView的Adapter
 */

public class ParamTabAdapter extends BaseExpandableListAdapter {
    private List<TabItem> tabItems;
    private LayoutInflater inflater;
    private Context context;
    private NetInfo netInfo;
    private int screenWidth;

    /**
     * Maps each group position to the header holder currently bound to it; getGroupView keeps at
     * most one position per holder.
     */
    private Map<Integer, GroupHolder> groupHolders = new HashMap<>();
    private Map<Integer, ChildHolder> childHolders = new HashMap<>();

    public ParamTabAdapter(Context context, List<TabItem> tabItems, NetInfo netInfo) {
        this.context = context;
        this.tabItems = tabItems;
        this.netInfo = netInfo;
        inflater = LayoutInflater.from(context);
        screenWidth = AppUtils.getScreenDimension(this.context, 0, 0);
    }

    /**
     * 更新选中的值
     *
     * @param groupPosition
     * @param valueRange
     */
    @SuppressLint("ResourceType")
    public void updateSelectedValue(int groupPosition, ValueRange valueRange) {
        String value = valueRange.getValue();
        // The stored keyId is later used as an index into the group's value list, so each keyId
        // must equal its value's position.
        netInfo.getNumUpList().set(groupPosition, valueRange.getKeyId());
        // Only a header that has already been bound is restyled here. Other headers pick up the
        // new value when getGroupView next draws them.
        if (groupHolders.get(groupPosition) != null) {
            GroupHolder holder = groupHolders.get(groupPosition);
            // The int casts compare the two list entries by value rather than as boxed objects.
            if((int) netInfo.getNumUpList().get(groupPosition) != (int) netInfo.getNumList().get(groupPosition)){
                holder.valueText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));//设置高亮
            }else
            holder.valueText.setTextColor(ContextCompat.getColor(context,R.drawable.select_text));//设置灰色
            holder.valueText.setText(value);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return 1;
    }

    public void setTabItems(List<TabItem> tabItems) {
        this.tabItems = tabItems;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_def_grid_horrecyclr_group_param, null);
            childHolder = new ChildHolder();
            childHolder.gridView = convertView.findViewById(R.id.gv_def_horrecycler_param);
            childHolder.horRecycler = convertView.findViewById(R.id.hrv_horrecycler_param);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        final TabItem tabItem = tabItems.get(groupPosition);
        // Up to four values use the grid; five or more switch to the scrolling picker.
        if (tabItem.getValueRangeList().size() <= 4) {
            childHolder.horRecycler.setVisibility(View.GONE);
            childHolder.gridView.setVisibility(View.VISIBLE);
            int gridViewWidth = screenWidth - AppUtils.dpToPx(context, 99.0F);
            final ParamItemMenuAdapter valueAdapter = new ParamItemMenuAdapter(context, tabItems.get(groupPosition).getValueRangeList());
            // The columns split the width left after 99 dp into count + 1 parts. Example:
            // screenWidth 1080 px, 99 dp converted to 297 px, and three values give (1080 - 297) /
            // 4 = 195 px per column.
            childHolder.gridView.setColumnWidth(gridViewWidth / (tabItem.getValueRangeList().size() + 1));
            childHolder.gridView.setVerticalScrollBarEnabled(false);
            childHolder.gridView.setHorizontalScrollBarEnabled(false);
            childHolder.gridView.setAdapter(valueAdapter);
            // The grid starts on the group's pending index, which points into the same value list.
            valueAdapter.setPosition(netInfo.getNumUpList().get(groupPosition));
            childHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    updateSelectedValue(groupPosition, tabItem.getValueRangeList().get(position));//调用修改选中值的方法
                    valueAdapter.setPosition(position);
                    valueAdapter.notifyDataSetChanged();//刷新Adapter
                    if (tabItems.size() != 0) {
                        // Choosing index 1 of the item named "Reverse" or "反推" also shows a
                        // warning toast.
                        if ((tabItem.getItem_name().equals("Reverse") || tabItem.getItem_name().equals("反推")) && position == 1) {
                            ToastUtils.showShortToast(context, R.string.switch_reverse_lower_value);
                        }
                    }
                }
            });
        } else {
            //参数项的个数 尺寸范围的个数 默认值的索引 以及 显示值都是动态配置的
            //所以只需要根据需求传不同的参数 通用Adapter就可以处理不同的信息了
            childHolder.horRecycler.setVisibility(View.VISIBLE);
            childHolder.gridView.setVisibility(View.GONE);
            final ParamItemMenuRecyAdapter adapter = new ParamItemMenuRecyAdapter(context, tabItem.getValueRangeList());
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//设置横向排列方式
            childHolder.horRecycler.setLayoutManager(layoutManager);
            childHolder.horRecycler.setOnSelectedPositionChangedListener(new HorRecyclerView.OnSelectedPositionChangedListener() {
                @Override
                public void onSelectedPositionChanged(int position) {
                    // Positions at or past the size of the value list are ignored.
                    if (tabItem.getValueRangeList().size() > position)
                        updateSelectedValue(groupPosition, tabItem.getValueRangeList().get(position));
                }
            });

            //设置初始索引项
            childHolder.horRecycler.setInitPos(netInfo.getNumUpList().get(groupPosition));

            childHolder.horRecycler.setAdapter(adapter);//添加适配器
            final ChildHolder childHolderRef = childHolder;
            adapter.setItemClickListener(new ParamItemMenuRecyAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    //200毫秒内的重复点击忽略
                    if (Math.abs(lastClickTime - System.currentTimeMillis()) < 200) {
                        lastClickTime = 0;
                        return;
                    }
                    childHolderRef.horRecycler.moveToPosition(position);
                    lastClickTime = System.currentTimeMillis();//更新时间值
                }
            });
        }
        childHolders.put(groupPosition, childHolder);
        return convertView;
    }

    private long lastClickTime;

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    /**
     * 可以通过组的位置得到组元素
     *
     * @param groupPosition
     * @return
     */
    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's saved value index, not a TabItem.
        return netInfo.getNumList().get(groupPosition);//返回当前位置的索引
    }

    @Override
    public int getGroupCount() {
        // The group count follows numList, so tabItems and numUpList need at least as many
        // entries.
        return netInfo.getNumList().size();//返回当前布局列表项数
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder = null;//控制 标题 值 分界线
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_def_txt_group_param, null);
            groupHolder = new GroupHolder();
            groupHolder.titleText = convertView.findViewById(R.id.tv_def_txt_param_title);//通过ID找到
            groupHolder.valueText = convertView.findViewById(R.id.tv_def_txt_param_value);
            groupHolder.divider = convertView.findViewById(R.id.v_def_txt_divider);
            groupHolder.background = convertView.findViewById(R.id.ll_ll_def_txt_bg);
            convertView.setTag(groupHolder);//转化完成
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        TabItem item = tabItems.get(groupPosition);//获取仓库中的列表项
        groupHolder.titleText.setText(item.getItem_name());
        String value;
        int keyId = netInfo.getNumUpList().get(groupPosition);
        int savedKeyId = netInfo.getNumList().get(groupPosition);
        // Both indices address the group's value list directly, so each must lie within its size.
        if (keyId != savedKeyId) {
            groupHolder.valueText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));//设置高亮
            value = item.getValueRangeList().get(keyId).getValue();//高亮显示
        } else {
            groupHolder.valueText.setTextColor(ContextCompat.getColor(context, R.color.my_gray_weak));//设置灰色
            value = item.getValueRangeList().get(savedKeyId).getValue();
        }
        groupHolder.valueText.setText(value);
        if (groupPosition == 0) {
            groupHolder.divider.setVisibility(View.GONE);//分界线
        } else {
            groupHolder.divider.setVisibility(View.VISIBLE);
        }
        // A lone group gets the single shape, and the first group gets the top shape. The last
        // group gets the bottom shape only while collapsed; when expanded, its child row follows
        // it, so it takes the divider shape like the middle rows.
        if (tabItems.size() <= 1) {
            groupHolder.background.setBackgroundResource(R.drawable.def_txt_param_single);//1
        } else {
            if (groupPosition == 0) {
                groupHolder.background.setBackgroundResource(R.drawable.def_txt_param_top);//2
            } else if (groupPosition == tabItems.size() - 1 && !isExpanded) {
                groupHolder.background.setBackgroundResource(R.drawable.def_txt_param_bottom);//3
            } else {
                groupHolder.background.setBackgroundResource(R.drawable.def_txt_param_divider);//4
            }
        }
        // A recycled holder no longer shows the group it was bound to before.
        groupHolders.values().remove(groupHolder);
        groupHolders.put(groupPosition, groupHolder);//设置组索引
        return convertView;//返回视图
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class ChildHolder {
        GridView gridView;
        HorRecyclerView horRecycler;
    }

    public class GroupHolder {
        TextView titleText;
        TextView valueText;
        View divider;
        LinearLayout background;
    }

    public void onGroupSelected(int groupPosition) {

    }
}
