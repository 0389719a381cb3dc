package com.talvefen.app;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.db.ParamSetData;
import com.talvefen.app.db.SetInfo;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

/**
 * Creates, on a first start, the rows with id 1 that the screens and the service read with
 * findFirst and write with update(1).
 */
public class TalvefenApplication extends LitePalApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        if (DataSupport.findFirst(LocalData.class) == null) {
            new LocalData().save();
        }
        if (DataSupport.findFirst(SetInfo.class) == null) {
            new SetInfo().save();
        }
        if (DataSupport.findFirst(ParamSetData.class) == null) {
            new ParamSetData().save();
        }
    }
}
