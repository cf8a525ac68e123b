/*
 * Manages the device table of saved devices, each with a user name, device name, address and an
 * isdefault flag marking the device in use. insertDevice adds a device only when its address is
 * new, clearing every default flag through clearDefaultDevice first. setDefaultDevice then marks
 * one row by id, and getDefaultDevice and getAllDevices read rows back as OptionEntry objects.
 * None of these methods catch exceptions, so database errors reach the caller.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model2.OptionEntry;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao extends BaseDao{
    private static DeviceDao instance;

    public DeviceDao() {
        super("credits");
    }

    public static DeviceDao getInstance() {
        if (instance == null) {
            instance = new DeviceDao();
        }
        return instance;
    }

    /**
     * 删除一台电脑
     * @param id 电脑id
     * @return 删除的行数
     */
    public int deleteDevice(int id){
        SQLiteDatabase db = getWriteDatabase();
        // Returns the number of rows removed, which is 0 when no row has that id.
        int deleted = db.delete("device","id = ?", new String[]{id+""});
        return deleted;
    }

    /**
     * 添加新的设备, 设备地址已存在时不添加
     * @param optionEntry
     * @return 新行的ID, 未添加时为 -1
     */
    public long insertDevice(OptionEntry optionEntry){
        // The address taken from getAddress() decides whether a device already exists. Returns -1
        // when the address is already stored, and also when the insert fails.
        SQLiteDatabase db = getWriteDatabase();
        long id = -1;
        Cursor cursor=db.rawQuery("SELECT id FROM device WHERE deviceaddress=?", new String[]{
                optionEntry.getAddress()
        });
        // A count of 0 means no stored row has this address.
        if (cursor.getCount()==0){
            // Default flags are cleared before the insert, so only the new row can be default
            // afterwards. If the entry itself is not default, no row is left marked.
            clearDefaultDevice();
            ContentValues contentValues = new ContentValues();
            contentValues.put("username", optionEntry.getUsername());
            contentValues.put("devicename", optionEntry.getDeviceName());
            contentValues.put("deviceaddress", optionEntry.getAddress());
            contentValues.put("isdefault", optionEntry.isDefault());
            id = db.insert("device",null,contentValues);
        }
        cursor.close();
        return id;
    }

    /**
     * 修改一台电脑为使用状态
     * @param optionEntry 电脑的信息
     * @return 0 修改失败 1 修改成功
     */
    public int setDefaultDevice(OptionEntry optionEntry){
        SQLiteDatabase db = getWriteDatabase();
        int affected= 0;
        ContentValues values = new ContentValues();
        values.put("isdefault", "1");

        // Other rows are not cleared here, so having a single default depends on
        // clearDefaultDevice running first. The result is the number of rows updated, 0 when the
        // id is missing.
        affected = db.update("device", values, "id=?", new String[]{
                optionEntry.getId()+""
        });
        return affected;
    }

    /**
     * 清除所有的电脑为非使用状态
     * @return 总是 true
     */
    public boolean clearDefaultDevice(){
        SQLiteDatabase db = getWriteDatabase();
        // The ids of flagged rows are read through the cursor, and each is reset to 0 with its own
        // update; when no row is flagged, nothing is written.
        Cursor cursor = db.rawQuery("SELECT id FROM device WHERE isdefault=?", new String[]{"1"});
        if (cursor!=null){
            while(cursor.moveToNext()){
                ContentValues values = new ContentValues();
                values.put("isdefault", "0");
                db.update("device", values, "id=?", new String[]{
                        cursor.getInt(0) + ""
                });
            }
            cursor.close();
        }
        return true;
    }

    /**
     * 获取所有的电脑并且返回电脑的集合
     * @return 电脑的集合
     */
    public List<OptionEntry> getAllDevices(){
        SQLiteDatabase db=getWriteDatabase();
        Cursor cursor=db.rawQuery("SELECT id,username, devicename,deviceaddress, isdefault FROM device", null);
        List<OptionEntry> deviceList=new ArrayList<OptionEntry>();
        while(cursor.moveToNext()){
            String isdefaultStr = cursor.getString(4);
            // Any isdefault value other than the text "0" reads as default.
            boolean isDefault = !isdefaultStr.equals("0");
            OptionEntry optionEntry=new OptionEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),isDefault);
            deviceList.add(optionEntry);
        }
        if (cursor != null) {
            cursor.close();
        }
        return deviceList;
    }

    /**
     * 获取当前默认的电脑, 没有时返回 null
     * @return 当前默认的电脑
     */
    public OptionEntry getDefaultDevice(){
        SQLiteDatabase db=getWriteDatabase();
        Cursor cursor=db.rawQuery("SELECT id,username, devicename,deviceaddress, isdefault FROM device WHERE isdefault=?", new String[]{"1"});
        List<OptionEntry> deviceList=new ArrayList<OptionEntry>();
        // Returns null when no row is flagged.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        while(cursor.moveToNext()){
            String isdefaultStr = cursor.getString(4);
            boolean isDefault = !isdefaultStr.equals("0");
            OptionEntry optionEntry=new OptionEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),isDefault);
            deviceList.add(optionEntry);
        }
        if (cursor != null) {
            cursor.close();
        }
        // When several rows are flagged, the first row the query returns is used; the query has no
        // ORDER BY.
        return deviceList.get(0);
    }
}
