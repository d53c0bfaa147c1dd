/*
 * Stores saved devices in one SQLite table, where each row holds a MAC address, display name,
 * model and add time under an auto-increment id. Each query and update method takes a DeviceDB
 * helper and opens that helper's database. getRecord maps cursor rows to DeviceRecord by column
 * position, so every SELECT * result depends on the column order set in the CREATE TABLE
 * statement. Single-row lookups return null when nothing matches, and list lookups return an empty
 * list.
 */
package tw.com.eltador.windowframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceDB  extends SQLiteOpenHelper {
    // 表格名稱
    public static final String TABLE_NAME = "LocalDevice";

    public final String KEY_ID = "id";         //唯一識別碼 Unique ID
    public final String MAC = "macAddress";        //Device mac address
    public final String DISPLAY_NAME = "displayName"; //SN
    public final String MODEL = "model"; //Model
    public final String ADD_TIME = "addTime"; //Device new add time

    // 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
    public static final int VERSION = 1;

    // 資料庫檔名
    public static final String DATABASE_NAME = "tw.com.eltador.remote";

    // 建立表格SQL指令
    public final String SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ADD_TIME + " INTEGER, " +
            MAC + " TEXT, " +
            DISPLAY_NAME + " TEXT, " +
            MODEL + " TEXT " +
            ")";

    /**
     * The database file is opened or created only when getReadableDatabase or getWritableDatabase
     * is first called, and onCreate runs only if the file does not exist yet.
     */
    public DeviceDB(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //do nothing
    }

    // 回呼函式
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldv, int newv) {
        db.setVersion(oldv);
    }

    // 新增參數指定的物件
    public final DeviceRecord insertData(DeviceDB helper, DeviceRecord device) {
        // 建立準備新增資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(MAC, device.getMAC());
        cv.put(DISPLAY_NAME, device.getDISPLAYNAME());
        cv.put(ADD_TIME, device.getADDTIME());
        cv.put(MODEL, device.getMODEL());
        // The row is written through the given helper's connection, not this one's. insert returns -1 on
        // failure, and that value is stored as the ID.
        SQLiteDatabase hbdb = helper.getWritableDatabase();
        long ID_temp = hbdb.insert(TABLE_NAME, null, cv);
        device.setID(ID_temp);
        return device;
    }

    // 修改參數指定的物件
    public final boolean updateData(DeviceDB helper, DeviceRecord device) {
        // 建立準備修改資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(MAC, device.getMAC());
        cv.put(DISPLAY_NAME, device.getDISPLAYNAME());
        cv.put(ADD_TIME, device.getADDTIME());
        cv.put(MODEL, device.getMODEL());
        // 設定修改資料的條件為記錄id
        // 格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + device.getID();
        SQLiteDatabase hbdb = helper.getWritableDatabase();
        // 執行修改資料並回傳修改的資料數量是否成功
        return hbdb.update(TABLE_NAME, cv, where, null) > 0;
    }

    // 刪除參數指定編號的資料
    public final int deleteData(DeviceDB helper, long id) {
        // 設定條件為編號，格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 刪除指定編號資料並回傳刪除的資料數量
        SQLiteDatabase hbdb = helper.getWritableDatabase();
        return hbdb.delete(TABLE_NAME, where, null);

    }

    // 讀取並依照編號反排序所有記錄
    public final List<DeviceRecord> getAllData(DeviceDB helper) {
        List<DeviceRecord> result = new ArrayList<>();
        SQLiteDatabase hbdb = helper.getReadableDatabase();
        Cursor cursor =  hbdb.rawQuery("SELECT * FROM " +
                "`"+ TABLE_NAME +"` " +
                " ORDER BY `"+KEY_ID+"` DESC ",null);


        while (cursor.moveToNext()) {

            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    // 讀取多筆資料並依照建立日期反排序
    public final ArrayList<DeviceRecord> getAllDataByMac(DeviceDB helper, String mac) {
        ArrayList<DeviceRecord> result = new ArrayList<>();
        SQLiteDatabase hbdb = helper.getReadableDatabase();
        // The MAC is bound as a query argument, so any character in it is matched literally and
        // not parsed as SQL.
        Cursor cursor =  hbdb.rawQuery("SELECT * FROM " +
                "`"+ TABLE_NAME +"` " +
                "where `"+MAC+"`=?" +
                " ORDER BY `"+ADD_TIME+"` DESC ", new String[]{mac});
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }
    public final ArrayList<DeviceRecord> getAllLiveDataByMac(DeviceDB helper, String mac) {
        ArrayList<DeviceRecord> result = new ArrayList<>();
        SQLiteDatabase hbdb = helper.getReadableDatabase();
        Cursor cursor =  hbdb.rawQuery("SELECT * FROM " +
                "`"+ TABLE_NAME +"` " +
                "where `MAC`=?" +" AND "+ "`STATUS`"+"!='"+99+"'", new String[]{mac});
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }
    /**
     * Matches displayName exactly; SQLite's default comparison makes the match case-sensitive.
     */
    public final ArrayList<DeviceRecord> getAllDataBySN(DeviceDB helper, String SN) {
        ArrayList<DeviceRecord> result = new ArrayList<>();
        // 利用rawQuery()查詢
        SQLiteDatabase hbdb = helper.getReadableDatabase();
        Cursor cursor =  hbdb.rawQuery("SELECT * FROM " +
                "`"+ TABLE_NAME +"` " +
                "where `"+DISPLAY_NAME+"`=?", new String[]{SN});
        // 讀取查詢結果的每一筆資料
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    // 讀取指定編號的資料物件
    public final DeviceRecord getData(DeviceDB helper, long id) {
        // 設定查詢資料的條件為編號
        // 格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        DeviceRecord device = null;

        // 查詢資料並取得Cursor物件
        SQLiteDatabase hbdb = helper.getReadableDatabase();
        Cursor result = hbdb.query(TABLE_NAME ,null,where,null,null,null,null,null);

        // 如果有查詢到資料
        if (result.moveToFirst()) {
            // 讀取包裝一筆資料的物件
            device = getRecord(result);
        }

        result.close();
        return device;
    }
    /**
     * With AUTOINCREMENT ids, the highest id is the most recently inserted row. Returns null on an
     * empty table.
     */
    public final DeviceRecord getNewData(DeviceDB helper) {
        DeviceRecord itemRecord = null;

        SQLiteDatabase hbdb = helper.getReadableDatabase();
        Cursor cursor =  hbdb.rawQuery("SELECT * FROM " +
                "" + TABLE_NAME +" " +
                "ORDER BY " +
                ""+KEY_ID+" DESC " +
                "LIMIT 1",null);

        if (cursor.moveToFirst()) {
            // 讀取包裝一筆資料的物件
            itemRecord = getRecord(cursor);
        }
        cursor.close();
        return itemRecord;
    }
    // 把Cursor目前的資料包裝為物件
    public final DeviceRecord getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        DeviceRecord result = new DeviceRecord();

        Log.d("Cursor",cursor.getString(0));
        // 欄位順序: id, addTime, macAddress, displayName, model
        result.setID(cursor.getLong(0));
        result.setMAC(cursor.getString(2));
        result.setDISPLAYNAME(cursor.getString(3));
        result.setMODEL(cursor.getString(4));
        result.setADDTIME(cursor.getString(1));

        // 回傳結果
        return result;

    }

    /**
     * COUNT(*) returns one row even for an empty table, so this yields 0 there; the guard leaves
     * count at 0 if no row comes back.
     */
    public final int getCountData(DeviceDB helper) {
        // 取得資料表資料數量的SQL指令
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;

        // 執行SQL指令
        SQLiteDatabase hbdb = helper.getReadableDatabase();
        Cursor result = hbdb.rawQuery(sql,null);

        // 取得查詢的結果，第一個數值是0欄位的資料
        int count = 0;
        if (result.moveToNext()) {
            count = result.getInt(0);
        }
        result.close();

        return count;
    }

}
