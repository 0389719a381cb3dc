/*
 * Drop-down list of PlaneSoftData entries shown under an anchor view, with each row showing its
 * firmware version. toggleDropDown opens or closes the popup and rotates an arrow image to match.
 * Choosing a row passes that entry to the OnPlaneSoftSelectedListener and closes the popup.
 * toggleDropDown must run before any dismiss, because the dismiss listener rotates the arrow it
 * stores.
 */
package app.dialog;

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

import java.util.List;

import app.util.AppUtils;

public class PlaneSoftPopup extends PopupWindow {

    private Context context;
    private ListView listView;
    private OnPlaneSoftSelectedListener listener;
    private List<PlaneSoftData> planeSofts;
    private ImageView arrowView;

    public PlaneSoftPopup(Context context, List<PlaneSoftData> planeSofts, OnPlaneSoftSelectedListener listener) {
        this.context = context;
        this.planeSofts = planeSofts;
        this.listener = listener;
        initView();
    }

    @SuppressLint("NewApi")
    private void initView() {
        // The constructor calls this once, so the content, touch handling and list are ready
        // before the first toggle.
        View view = LayoutInflater.from(context).inflate(R.layout.dropdown_up_win_menu_list, null);

        this.setContentView(view);
        this.setFocusable(true);// 设置PopupWindow可获得焦点
        this.setTouchable(true);// 设置PopupWindow可触摸
        // With focus and outside touches enabled, a tap outside closes the popup and runs the
        // dismiss listener below.
        this.setOutsideTouchable(true);// 设置PopupWindow可触摸窗口外
        this.update();
        this.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        listView = view.findViewById(R.id.plane_soft_list_view);
        PlaneSoftAdapter adapter = new PlaneSoftAdapter(context, planeSofts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listener.onPlaneSoftSelected(planeSofts.get(i));
                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // isShowing is false after a dismiss, so the arrow turns back to 0 degrees however
                // the popup was closed.
                if (!isShowing()) {
                    arrowView.animate().rotation(0);
                }
            }
        });
    }

    public void toggleDropDown(View view, ImageView imageView) {
        // Stored so the dismiss listener can reset this same arrow later.
        arrowView = imageView;
        if (!isShowing()) {
            imageView.animate().rotation(180);//翻转180度
            // The popup is 1.2 times the anchor's measured width, e.g. 300 pixels gives 360.
            this.setWidth((int) (view.getMeasuredWidth()*1.2));//设置宽度
            // An empty list gets a fixed height of 200 pixels. Otherwise each entry gets 36 dp as
            // converted by AppUtils.dpToPx, so if that gives 72, three entries take 216.
            if (planeSofts.size() == 0) {
                setHeight(200);
            } else {
                setHeight(AppUtils.dpToPx(context, 36) * planeSofts.size());
            }
            // Opens directly below the anchor, with no offset.
            showAsDropDown(view, 0, 0);
        } else {
            imageView.animate().rotation(0);
            dismiss();
        }
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    public interface OnPlaneSoftSelectedListener{
        void onPlaneSoftSelected(PlaneSoftData data);
    }

    class PlaneSoftAdapter extends BaseAdapter{

        private Context context;
        private List<PlaneSoftData> items;

        public PlaneSoftAdapter(Context context,List<PlaneSoftData> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            if(view == null){
                holder = new ViewHolder();
                // Inflates a row only when there is no recycled view, and keeps its holder in the
                // tag for reuse.
                view = LayoutInflater.from(context).inflate(R.layout.dropdown_menu_list_item_up,null);
                holder.firmVerView = view.findViewById(R.id.firm_ver_view);

                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            PlaneSoftData planeSoftData = items.get(i);
            holder.firmVerView.setText(planeSoftData.getFirm_ver());

            System.out.println("111111--------" + i);
            return view;
        }

        class ViewHolder{
           TextView firmVerView;
        }
    }
}
