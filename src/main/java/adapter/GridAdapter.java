package adapter;

import android.content.Context;

import com.talvefen.app.adapter.RecordTablesAdapter;
import com.talvefen.app.entity.CsvFileData;

import java.util.ArrayList;

/**
 * 记录表格: RecordTablesAdapter under the name GridFragment uses.
 */
public class GridAdapter extends RecordTablesAdapter {

    public GridAdapter(Context context, ArrayList<CsvFileData> fileData) {
        super(context, fileData);
    }
}
