/*
 * Wraps the DeviceDao singleton to add, delete, list and choose the default OptionEntry device;
 * each method forwards a single call and returns the DAO's result unchanged.
 */
package com.obnovia.xunxin.biz.qqcg.service;

import android.content.Context;

import app.db.dao.DeviceDao;
import app.model2.OptionEntry;

import java.util.List;

public class DeviceListService {

    private Context mcontext = null;

    public DeviceListService(Context context) {
        mcontext = context;
    }

    public long add(OptionEntry item) {
        return DeviceDao.getInstance().insertDevice(item);

    }
    public int deleteDevice(int id) {
        return DeviceDao.getInstance().deleteDevice( id);
    }

    public List<OptionEntry> getAllDevice( ) {

        return DeviceDao.getInstance().getAllDevices();
    }

    public OptionEntry getDefaultDevice() {

        return DeviceDao.getInstance().getDefaultDevice();
    }

    public boolean setAllNoDefault() {

        return DeviceDao.getInstance().clearDefaultDevice();
    }

    /**
     * This makes only the setDefaultDevice call; clearing other defaults is the separate
     * setAllNoDefault call.
     */
    public int setDefultDevice( OptionEntry device) {

        return DeviceDao.getInstance().setDefaultDevice(device);
    }
}
