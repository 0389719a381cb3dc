package adapter;

import android.content.Context;

import com.talvefen.app.adapter.RecordsAdapter;
import com.talvefen.app.entity.CsvInfo;

import java.util.ArrayList;

/**
 * 记录文件列表: RecordsAdapter under the name and calls RealTimeFragment uses.
 */
public class CsvListAdapter extends RecordsAdapter {

    public CsvListAdapter(Context context, ArrayList<CsvInfo> csvInfos) {
        super(context, csvInfos);
    }

    public void setSelectMode(boolean selectMode) {
        setAllEdit(selectMode);
    }
}
