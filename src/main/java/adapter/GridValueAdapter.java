package adapter;

import android.content.Context;

import com.talvefen.app.adapter.ParamItemMenuAdapter;
import com.talvefen.app.entity.ValueRange;

import java.util.List;

/**
 * Value cells of a parameter row with up to four values; ParamItemMenuAdapter draws them.
 */
public class GridValueAdapter extends ParamItemMenuAdapter {

    public GridValueAdapter(Context context, List<ValueRange> values) {
        super(context, values);
    }

    public void setSelectedPosition(int position) {
        setPosition(position);
    }
}
