/*
 * Drop-down list that appears below an anchor view and shows each PlaneSoftData's firmware version
 * string. Tapping a row hands that item to the listener and closes the popup. showSpPop works as a
 * toggle: it stores the arrow image, rotates it to 180 and shows the list, or rotates the arrow
 * back and dismisses. The dismiss listener uses that stored arrow, so the popup should only be
 * shown through showSpPop.
 */
package com.talvefen.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvefen.app.R;
import com.talvefen.app.db.PlaneSoftData;
import com.talvefen.app.utils.CommonUtil;

import java.util.List;

public class SpinnerForPopWindow extends PopupWindow {

    private Context mContext;
    private ListView spListView;
    private List<PlaneSoftData> listData;
    private SpinnerForPopWindowListener listener;
    private ImageView arrowImg;

    public SpinnerForPopWindow(Context mContext, List<PlaneSoftData> listData, SpinnerForPopWindowListener listener) {

        this.mContext = mContext;
        this.listData = listData;
        this.listener = listener;
        initView();
    }

    @SuppressLint("NewApi")
    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.spinner_for_popwindow, null);
        setContentView(view);
        setFocusable(true);
        setTouchable(true);
        // Together with the background drawable set below, this lets a touch outside the popup
        // dismiss it.
        setOutsideTouchable(true);
        update();
        setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        spListView = view.findViewById(R.id.spListView);
        SpinnerAdapter adapter = new SpinnerAdapter(mContext, listData);
        spListView.setAdapter(adapter);
        spListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter displays, so the row and the item
                // passed on always match.
                listener.onSpinnerForPopWindowListener(listData.get(position));
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// By the time onDismiss runs the popup is no longer showing, so this resets the
				// arrow after any close, including an outside touch.
				if(!isShowing()){
					arrowImg.animate().rotation(0);
				}
				
			}
		});
    }


    /**
     * 显示popWindow窗口
     *
     * @param view
     */
    @SuppressLint("NewApi")
	public void showSpPop(View view,ImageView arrowImg) {
    	this.arrowImg = arrowImg;
    	if(!isShowing()){
    		
    		arrowImg.animate().rotation(180);	
    		// The popup is 20% wider than the anchor; a 300px anchor gives 360px.
    		setWidth((int)(view.getMeasuredWidth() * 1.2));
    		// An empty list still gets a 200px popup. Otherwise each row gets 36dp, converted by
    		// CommonUtil.dip2px; three rows at 72px each give 216px.
    		if(listData.size() == 0){
    			setHeight(200);
    		}else{
    			setHeight(listData.size()*(CommonUtil.dip2px(mContext, 36)));
    		}
    		
            // Anchors the popup directly under the view with no offset.
            showAsDropDown(view, 0, 0);
    	}else{
    		arrowImg.animate().rotation(0);
    		dismiss();
    	}
       
    }

    

	@Override
	public boolean isShowing() {
		return super.isShowing();
	}



	public interface SpinnerForPopWindowListener {
        void onSpinnerForPopWindowListener(PlaneSoftData data);
    }

    class SpinnerAdapter extends BaseAdapter {
        private List<PlaneSoftData> alistData;
        private Context mContext;

        public SpinnerAdapter(Context mContext, List<PlaneSoftData> alistData) {
            this.mContext = mContext;
            this.alistData = alistData;
        }

        @Override
        public int getCount() {

            return alistData.size();
        }

        @Override
        public Object getItem(int position) {

            return alistData.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row position serves as the id, so ids follow list order rather than the data.
            return position;
        }

        /**
         * Recycled rows keep their ViewHolder in the view tag, so the text view is looked up only
         * once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.itemValue = convertView.findViewById(R.id.item_value);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            PlaneSoftData data = alistData.get(position);
            mViewHolder.itemValue.setText(data.getFirm_ver());
            System.out.println("111111--------"+position);
            return convertView;
        }

        class ViewHolder {
            TextView itemValue;
        }
    }

}
