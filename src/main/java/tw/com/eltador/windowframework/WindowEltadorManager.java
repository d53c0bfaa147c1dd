/*
 * Keeps one shared list of WindowEltador devices, matched by MAC address, and stores it through
 * TinyDB as a single text string. addDevice and deleteDevice change the list and write it back
 * through saveDevice, which encodes it with HobottoString. loadDevice reads either that string
 * through StringToEltador or, on the first run, the DeviceDB records through readMachines, then
 * builds each device's model. mContext is shared state that every TinyDB or DeviceDB access
 * depends on.
 */
package tw.com.eltador.windowframework;

import android.content.Context;
import android.util.Log;

import com.ixtetia.legee7.publicfile.TinyDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that keeps the list of known devices and persists it through TinyDB.
 * mContext must be set before saveDevice, loadDevice or readMachines are called.
 */
public class WindowEltadorManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static WindowEltadorManager instance = new WindowEltadorManager();

    public Context mContext;

    private WindowEltadorManager() {
    }

    public static WindowEltadorManager getInstance() {
        return instance;
    }

    public static WindowEltador createWindowEltadorByModal(WindowEltador.EltadorModel modal) {
        WindowEltador eltador = new WindowEltador(modal);
        // Sets eltadorModel again after passing modal to the constructor, so the field holds modal
        // whatever the constructor does with it.
        eltador.eltadorModel = modal;
        return eltador;
    }

    public static WindowEltador createWindowEltador(String modal) {
        WindowEltador.EltadorModel model = WindowEltador.getDeviceModelbyString(modal);
        WindowEltador eltador = new WindowEltador(model);
        eltador.eltadorModel = model;
        return eltador;
    }

    /**
     * Package-visible and returned directly by getWindowEltadorDeviceList, so outside edits to
     * that list skip saveDevice.
     */
    ArrayList<WindowEltador> legeeDeviceList = new ArrayList<WindowEltador>();

    public WindowEltador getWindowEltadorDevice(int idx) {
        return legeeDeviceList.get(idx);
    }

    public ArrayList<WindowEltador> getWindowEltadorDeviceList() {
        return legeeDeviceList;
    }

    public int getWindowEltadorDeviceCount() {
        return legeeDeviceList.size();
    }

    public boolean isSameDevice(String mac) {
        boolean isSame = false;
        for (int i = 0; i < legeeDeviceList.size(); i++) {
            if (legeeDeviceList.get(i).isYour(mac)) {
                isSame = true;
                break;
            }
        }
        return isSame;
    }

    public void addDevice(WindowEltador object) {
        // Any device with the same MAC is removed first, so each MAC appears once and the new
        // object goes to the end of the list.
        if (isSameDevice(object.getMacAddress())) removeDeviceByMacAddress(object.getMacAddress());
        legeeDeviceList.add(object);
        saveDevice();
    }

    public void deleteDevice(WindowEltador hobotobject) {
        // Removes by equals on the object, not by MAC, and saves even when nothing matched.
        legeeDeviceList.remove(hobotobject);
        saveDevice();
    }

    public void removeDeviceByMacAddress(String mac) {
        // Only the first match is removed and nothing is saved; addDevice saves right after
        // calling this.
        for (int i = 0; i < legeeDeviceList.size(); i++) {
            WindowEltador hobotobject = legeeDeviceList.get(i);
            if (hobotobject.isYour(mac)) {
                legeeDeviceList.remove(i);
                break;
            }
        }
    }

    public void saveDevice() {
        String str = HobottoString(legeeDeviceList);
        TinyDB db = new TinyDB(mContext);
        db.putString("WindowEltadorObj", str);
    }

    boolean bConvertOldFile = false;

    /**
     * On the first run the ConvertOldFile flag is missing, so the list is taken from the DeviceDB
     * records. After that the flag is set and later runs read the TinyDB string.
     */
    public void loadDevice() {

        TinyDB db = new TinyDB(mContext);
        bConvertOldFile = db.getBoolean("ConvertOldFile");
        if (bConvertOldFile) {
            String str = db.getString("WindowEltadorObj");
            legeeDeviceList = (ArrayList<WindowEltador>) StringToEltador(str);
        } else {
            legeeDeviceList = readMachines();
            bConvertOldFile = true;
            db.putBoolean("ConvertOldFile", true);
            saveDevice();
        }

        // Runs on both paths, and the list is saved again afterward.
        createDeviceModel();
        saveDevice();
    }

    public void createDeviceModel() {
        for (int i = 0; legeeDeviceList != null && i < legeeDeviceList.size(); i++) {
            WindowEltador windowEltador = legeeDeviceList.get(i);
            windowEltador.createModel();
            windowEltador.setModelBaseData();
        }
    }

    /**
     * Parses the "name/mac/model" records that HobottoString writes, joined by commas; a name's
     * "%", "/" and "," are read back from "%25", "%2F" and "%2C". An empty string or null gives an
     * empty list.
     */
    public static List<WindowEltador> StringToEltador(String str) {
        List<WindowEltador> devices = new ArrayList<WindowEltador>();
        if (str == null || str.length() == 0) return devices;
        // split(",") drops trailing empty pieces, while split("/", -1) keeps empty fields, so
        // "a//2S" gives an empty MAC. Each record needs at least two slashes or tmp2[2] throws
        // ArrayIndexOutOfBoundsException.
        String tmpstr[] = str.split(",");
        for (int i = 0; i < tmpstr.length; i++) {
            String tmp = tmpstr[i];
            String tmp2[] = tmp.split("/", -1);
            WindowEltador device = new WindowEltador();
            device.name = tmp2[0].replace("%2C", ",").replace("%2F", "/").replace("%25", "%");
            device.macAddress = tmp2[1];
            device.modal = tmp2[2];
            devices.add(device);
        }
        return devices;
    }

    public static String HobottoString(List<WindowEltador> devices) {
        if (devices == null || devices.size() == 0) return "";
        String str = "";
        for (int i = 0; i < devices.size(); i++) {
            // The % is escaped before / and , so a name already holding "%2C" becomes "%252C" and
            // decodes back to "%2C", while "a,b" is written as "a%2Cb". A null name is written as
            // the text null. The MAC and model are not escaped.
            str += String.valueOf(devices.get(i).name).replace("%", "%25").replace("/", "%2F").replace(",", "%2C") + "/";
            str += devices.get(i).macAddress + "/";
            str += devices.get(i).modal;
            str += ",";
        }
        // Drops the last comma, so two devices give "n1/m1/2S,n2/m2/R3".
        return str.substring(0, str.length() - 1);
    }

    public boolean isNameExist(String name, String mac) {
        for (int i = 0; i < legeeDeviceList.size(); i++) {
            WindowEltador wdb = legeeDeviceList.get(i);
            // True only when a device with a different MAC uses the name, so a device can keep its
            // own current name.
            if (wdb.getName().equals(name) && !wdb.isYour(mac)) return true;
        }
        return false;
    }

    public WindowEltador getDevice(int idx) {
        return legeeDeviceList.get(idx);
    }

    public ArrayList<WindowEltador> readMachines() {
        DeviceDB db = new DeviceDB(mContext);
        List<DeviceRecord> apps = db.getAllData(db);
        ArrayList<WindowEltador> objs = new ArrayList<WindowEltador>();

        for (int i = 0; i < apps.size(); i++) {
            DeviceRecord deviceRecord = apps.get(i);
            WindowEltador obj = new WindowEltador();
            obj.name = deviceRecord.getDISPLAYNAME();
            obj.macAddress = deviceRecord.getMAC();
            obj.modal = deviceRecord.getMODEL();
            // Strips "ELTADOR" from the stored model, so "ELTADOR2S" becomes "2S".
            if (obj.modal != null) obj.modal = obj.modal.replace("ELTADOR", "");
            objs.add(obj);
            Log.d("LOGCAT", " deviceRecord name=" + deviceRecord.getDISPLAYNAME());
        }
        return objs;
    }
}
