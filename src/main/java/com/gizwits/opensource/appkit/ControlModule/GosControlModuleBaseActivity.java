/*
 * Holds the data point values of one connected device, routes the device callbacks of the Gizwits
 * SDK to overridable hooks, and parses each received data report into those values. The listener
 * field forwards every SDK callback to the protected method of the same name, which does nothing
 * here, so a subclass overrides only the hooks it needs. A received report is passed to
 * getDataFromReceiveDataMap, which writes the shared static fields, shows any true alert or fault
 * in a toast, and stores binary payloads in four slots chosen by their second byte. Instance flags
 * record which slots have been filled, and currentBinary tells the caller which slot the last call
 * filled.
 */
package com.gizwits.opensource.appkit.ControlModule;

import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.opensource.appkit.CommonModule.GosBaseActivity;
import com.gizwits.opensource.appkit.utils.HexStrUtils;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All data point and binary fields are static, so every instance of this class and its subclasses
 * reads and writes the same values. A screen therefore sees the values last parsed by any
 * instance, not only its own.
 */
public class GosControlModuleBaseActivity extends GosBaseActivity {

	/** 内部方法调用常量 */
	static protected final String MCU_HARDVER_KEY = "mcuHardVersion";
	static protected final String MCU_SOFTVER_KEY = "mcuSoftVersion";
	static protected final String PRODUCT_KEY = "productKey";
	static protected final String WIFI_FIRMWAREID_KEY = "wifiFirmwareId";
	static protected final String WIFI_FIRMWAREVER_KEY = "wifiFirmwareVer";
	static protected final String WIFI_HARDVER_KEY = "wifiHardVersion";
	static protected final String WIFI_SOFTVER_KEY = "wifiSoftVersion";

	/** Data point constants */
	static protected final String KEY_REMOTE_WATER = "remote_water";
	/**
	 * These keys, with KEY_REMOTE_WATER above, are compared one by one with the keys of the "data"
	 * map in getDataFromReceiveDataMap. A key that matches none of them is ignored.
	 */
	static protected final String KEY_REMOTE_ECHO = "remote_echo";
	static protected final String KEY_MODE_PUSH_MODE = "mode_push_mode";
	static protected final String KEY_MODE_DESCALE_MODE = "mode_descale_mode";
	static protected final String KEY_MODE_REFUELING_CLEAN = "mode_refueling_clean";
	static protected final String KEY_MODE_RESET_DEFAULT = "mode_reset_default";
	static protected final String KEY_MODE_RESET_VIRTUAL_WALL = "mode_reset_virtual_wall";
	static protected final String KEY_STATUS_SENSOR_HEALTH = "status_sensor_health";
	static protected final String KEY_REMOTE_TASK = "remote_task";
	static protected final String KEY_MODE_SET_CLEANABILITY = "mode_set_cleanability";
	static protected final String KEY_STATUS_WORK_STATE = "status_work_state";
	static protected final String KEY_STATUS_ROBOT_STATUS = "status_robot_status";
	static protected final String KEY_STATUS_WATER_TANK = "status_water_tank";
	static protected final String KEY_STATUS_TRASH_CAN = "status_trash_can";
	static protected final String KEY_MODE_REPEAT_CLEAN = "mode_repeat_clean";
	static protected final String KEY_MODE_SPRAY_LEVEL = "mode_spray_level";
	static protected final String KEY_MODE_VACUUM_LEVEL = "mode_vacuum_level";
	static protected final String KEY_MODE_MOPPING_FREQ = "mode_mopping_freq";
	static protected final String KEY_MODE_WALK_SPEED = "mode_walk_speed";
	static protected final String KEY_STATUS_BATTERY_LEVEL = "status_battery_level";
	static protected final String KEY_STATUS_ROBOT_TEMPERATURE = "status_robot_temperature";
	static protected final String KEY_OTA_MCU = "ota_mcu";
	static protected final String KEY_STATUS_ERROR_CODE = "status_error_code";
	static protected final String KEY_STATUS_TOTAL_WORK_HOUR = "status_total_work_hour";
	static protected final String KEY_STATUS_THIS_WORK_HOUR = "status_this_work_hour";
	static protected final String KEY_STATUS_MOPPED_AREA = "status_mopped_area";
	static protected final String KEY_MODE_SCHEDULING = "mode_scheduling";
	static protected final String KEY_MODE_VIRTUAL_WALL = "mode_virtual_wall";
	static protected final String KEY_STATUS_HOSTING = "status_hosting";
	static protected final String KEY_STATUS_MODEL = "status_model";
	static protected final String KEY_STATUS_VERSION = "status_version";
	static protected final String KEY_STATUS_NICKNAME = "status_nickname";
	static protected final String KEY_STATUS_POSTURE_BATCH = "status_posture_batch";
	static protected final String KEY_STATUS_DOCKER_COORDNATE = "status_docker_coordnate";
	static protected final String KEY_INITIAL_MAP_CONFIG = "initial_map_config";
	static protected final String KEY_INITIAL_PERFORMANCE_CONFIG = "initial_performance_config";
	static protected final String KEY_USER_COMMAND = "user_command";

	/** 以下定义多字段连接时，单字段的数据类型转换前处理方式 */
	//ota_mcu字段转换参数
	static protected final int OTA_MCU_RATIO = 1;
	static protected final int OTA_MCU_ADDITION = 0;
	static protected final int OTA_MCU_OFFSET = 0;
	//mode_vacuum_level字段转换参数
	static protected final int MODE_VACUUM_LEVEL_RATIO = 1;
	static protected final int MODE_VACUUM_LEVEL_ADDITION = 0;
	static protected final int MODE_VACUUM_LEVEL_OFFSET = 1;
	//mode_walk_speed字段转换参数
	static protected final int MODE_WALK_SPEED_RATIO = 1;
	static protected final int MODE_WALK_SPEED_ADDITION = 0;
	static protected final int MODE_WALK_SPEED_OFFSET = 1;
	//mode_repeat_clean字段转换参数
	static protected final int MODE_REPEAT_CLEAN_RATIO = 1;
	static protected final int MODE_REPEAT_CLEAN_ADDITION = 0;
	static protected final int MODE_REPEAT_CLEAN_OFFSET = 1;
	//mode_spray_level字段转换参数
	static protected final int MODE_SPRAY_LEVEL_RATIO = 1;
	static protected final int MODE_SPRAY_LEVEL_ADDITION = 0;
	static protected final int MODE_SPRAY_LEVEL_OFFSET = 1;
	//mode_mopping_freq字段转换参数
	static protected final int MODE_MOPPING_FREQ_RATIO = 1;
	static protected final int MODE_MOPPING_FREQ_ADDITION = 0;
	static protected final int MODE_MOPPING_FREQ_OFFSET = 1;
	//binary字段填充参数
	static protected byte[] data_binary0;
	/**
	 * With data_binary0 above, these hold the binary payloads whose second byte is 00, 01, 02 and
	 * 03. A slot is replaced whenever a matching payload arrives, as long as at least one of the
	 * four done flags is still false.
	 */
	static protected byte[] data_binary1;
	static protected byte[] data_binary2;
	static protected byte[] data_binary3;


	/** Data point variables 数据点变量 */
	static protected boolean data_remote_water;
	/**
	 * Each field is overwritten only when its key is present in a report, so a key missing from a
	 * report leaves the previous value in place. Until a first report arrives, booleans stay false
	 * and ints stay 0.
	 */
	static protected boolean data_remote_echo;
	static protected boolean data_mode_push_mode;
	static protected boolean data_mode_descale_mode;
	static protected boolean data_mode_refueling_clean;
	static protected boolean data_mode_reset_default;
	static protected boolean data_mode_reset_virtual_wall;
	static protected boolean data_status_sensor_health;
	/**
	 * Starts at -1 instead of the default 0, and keeps -1 until a report carries remote_task.
	 */
	static protected int data_remote_task = -1;
	static protected int data_mode_set_cleanability;
	static protected int data_status_work_state;
	static protected int data_status_robot_status;
	static protected int data_status_water_tank;
	static protected int data_status_trash_can;
	static protected int data_mode_repeat_clean;
	static protected int data_mode_spray_level;
	static protected int data_mode_vacuum_level;
	static protected int data_mode_mopping_freq;
	static protected int data_mode_walk_speed;
	static protected int data_status_battery_level;
	static protected int data_status_robot_temperature;
	static protected int data_ota_mcu;
	static protected int data_status_error_code;
	static protected int data_status_total_work_hour;
	static protected int data_status_this_work_hour;
	/**
	 * Declared as double because the parser accepts this value as either an Integer or a Double.
	 */
	static protected double data_status_mopped_area;
	/**
	 * Each array is the object taken from the report map, stored as is. It stays null until a
	 * report with its key arrives.
	 */
	static protected byte[] data_mode_scheduling;
	static protected byte[] data_mode_virtual_wall;
	static protected byte[] data_status_hosting;
	static protected byte[] data_status_model;
	static protected byte[] data_status_version;
	static protected byte[] data_status_nickname;
	static protected byte[] data_status_posture_batch;
	static protected byte[] data_status_docker_coordnate;
	static protected byte[] data_initial_map_config;
	static protected byte[] data_initial_performance_config;
	static protected byte[] data_user_command;

	/**
	 * Created once and then reused, so a new message replaces the text of the toast already on
	 * screen instead of queueing a second toast.
	 */
	private Toast mToast;
	// 静态地图文件填充标志
	protected int currentBinary = -1;//0~3
	/**
	 * These flags are per instance while the slots are static, so a new instance starts with all
	 * four false and refills the shared slots. Once all four are true, further binary payloads are
	 * skipped.
	 */
	protected boolean done0 = false;
	protected boolean done1 = false;
	protected boolean done2 = false;
	protected boolean done3 = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up/home button closes the activity, and the item is still passed on to the
		// superclass afterward.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void myToast(String str) {
		// The toast is built from the application context on the first call and only updated with
		// setText after that.
		if (mToast != null) {
			mToast.setText(str);
		} else {
			mToast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
		}
		mToast.show();
	}

	/**
	 * 隐藏软键盘
	 */
	protected void hideKeyBoard() {
		// The decor view's token is used, so the keyboard is hidden no matter which view inside
		// the window has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * When format is a Double, its string form is used as the DecimalFormat pattern. Any other
	 * object, null included, gives plain rounding: Math.round rounds half up, so 2.5 gives "3" and
	 * -2.5 gives "-2".
	 */
	protected String formatValue(double value, Object format) {
		String output = "";
		if (format instanceof Double) {
			DecimalFormat df = new DecimalFormat(format.toString());
			output = df.format(value);
		} else {
			output = Math.round(value) + "";
		}
		return output;
	}

	/**
	 * These hooks have empty bodies and are reached only through gizWifiDeviceListener below.
	 * Subclasses override them to react to SDK events.
	 */
	protected void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {

	}

	protected void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {

	}

	protected void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {

	}

	protected void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {

	}

	protected void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {

	}

	// 设置订阅和数据接收回调监听
	public GizWifiDeviceListener gizWifiDeviceListener = new GizWifiDeviceListener() {
		// Each override passes its arguments unchanged to the enclosing activity's hook of the
		// same name, using the qualified this to avoid calling itself.
		@Override
		public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
			GosControlModuleBaseActivity.this.didSetSubscribe(result, device, isSubscribed);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int sn) {
			GosControlModuleBaseActivity.this.didReceiveData(result, device, dataMap, sn);
		}

		@Override
		public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) {
			GosControlModuleBaseActivity.this.didGetHardwareInfo(result, device, hardwareInfo);
		}

		@Override
		public void didSetCustomInfo(GizWifiErrorCode result, GizWifiDevice device) {
			GosControlModuleBaseActivity.this.didSetCustomInfo(result, device);
		}

		@Override
		public void didUpdateNetStatus(GizWifiDevice device, GizWifiDeviceNetStatus netStatus) {
			GosControlModuleBaseActivity.this.didUpdateNetStatus(device, netStatus);
		}
	};

	/**
	 * 接收设备上报的数据，根据Key值解析出上报的数据内容
	 *
	 * @param dataMap 接收到的数据
	 */
	@SuppressWarnings("unchecked")
	protected void getDataFromReceiveDataMap(ConcurrentHashMap<String, Object> dataMap) {
		// The "data" entry is a nested map from data point name to value. Every key is checked
		// against every constant with separate ifs, not else-if, and keys that match none are
		// skipped. ConcurrentHashMap holds no null values, so the value fetched for a key seen
		// during iteration is non-null unless another thread removes it meanwhile. A value of an
		// unexpected type makes the cast throw ClassCastException.
		if (dataMap.get("data") != null) {
			ConcurrentHashMap<String, Object> data = (ConcurrentHashMap<String, Object>) dataMap.get("data");
			Iterator i = data.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				if (key.equals(KEY_REMOTE_WATER)) {
					data_remote_water = (Boolean) data.get(key);
				}
				if (key.equals(KEY_REMOTE_ECHO)) {
					data_remote_echo = (Boolean) data.get(key);
				}
				if (key.equals(KEY_MODE_PUSH_MODE)) {
					data_mode_push_mode = (Boolean) data.get(key);
				}
				if (key.equals(KEY_MODE_DESCALE_MODE)) {
					data_mode_descale_mode = (Boolean) data.get(key);
				}
				if (key.equals(KEY_MODE_REFUELING_CLEAN)) {
					data_mode_refueling_clean = (Boolean) data.get(key);
				}
				if (key.equals(KEY_MODE_RESET_DEFAULT)) {
					data_mode_reset_default = (Boolean) data.get(key);
				}
				if (key.equals(KEY_MODE_RESET_VIRTUAL_WALL)) {
					data_mode_reset_virtual_wall = (Boolean) data.get(key);
				}
				if (key.equals(KEY_STATUS_SENSOR_HEALTH)) {
					data_status_sensor_health = (Boolean) data.get(key);
				}
				if (key.equals(KEY_REMOTE_TASK)) {
					// Integer values are unboxed into int fields. A report that sends another
					// numeric type, such as a Long, fails this cast.
					data_remote_task = (Integer) data.get(key);
				}
				if (key.equals(KEY_MODE_SET_CLEANABILITY)) {
					data_mode_set_cleanability = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_WORK_STATE)) {
					data_status_work_state = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_ROBOT_STATUS)) {
					data_status_robot_status = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_WATER_TANK)) {
					data_status_water_tank = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_TRASH_CAN)) {
					data_status_trash_can = (Integer) data.get(key);
				}
				if (key.equals(KEY_MODE_SPRAY_LEVEL)) {
					data_mode_spray_level = (Integer) data.get(key);
				}
				if (key.equals(KEY_MODE_VACUUM_LEVEL)) {
					data_mode_vacuum_level = (Integer) data.get(key);
				}
				if (key.equals(KEY_MODE_MOPPING_FREQ)) {
					data_mode_mopping_freq = (Integer) data.get(key);
				}
				if (key.equals(KEY_MODE_WALK_SPEED)) {
					data_mode_walk_speed = (Integer) data.get(key);
				}
				if (key.equals(KEY_MODE_REPEAT_CLEAN)) {
					data_mode_repeat_clean = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_BATTERY_LEVEL)) {
					data_status_battery_level = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_ROBOT_TEMPERATURE)) {
					data_status_robot_temperature = (Integer) data.get(key);
				}
				if (key.equals(KEY_OTA_MCU)) {
					data_ota_mcu = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_ERROR_CODE)) {
					data_status_error_code = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_TOTAL_WORK_HOUR)) {
					data_status_total_work_hour = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_THIS_WORK_HOUR)) {
					data_status_this_work_hour = (Integer) data.get(key);
				}
				if (key.equals(KEY_STATUS_MOPPED_AREA)) {
					// Mopped area may arrive as an Integer or a Double. An Integer is unboxed and
					// widened, so 12 becomes 12.0; anything else is cast to Double.
					if (data.get(key) instanceof Integer) {
						data_status_mopped_area = (double) (Integer) data.get(key);
					} else {
						data_status_mopped_area = (Double) data.get(key);
					}
				}
				if (key.equals(KEY_MODE_SCHEDULING)) {
					// From here on, raw byte payloads are stored by reference. A later change to
					// the map's array would show up in the field.
					data_mode_scheduling = (byte[]) data.get(key);
				}
				if (key.equals(KEY_MODE_VIRTUAL_WALL)) {
					data_mode_virtual_wall = (byte[]) data.get(key);
				}
				if (key.equals(KEY_STATUS_HOSTING)) {
					data_status_hosting = (byte[]) data.get(key);
				}
				if (key.equals(KEY_STATUS_MODEL)) {
					data_status_model = (byte[]) data.get(key);
				}
				if (key.equals(KEY_STATUS_VERSION)) {
					data_status_version = (byte[]) data.get(key);
				}
				if (key.equals(KEY_STATUS_NICKNAME)) {
					data_status_nickname = (byte[]) data.get(key);
				}
				if (key.equals(KEY_STATUS_POSTURE_BATCH)) {
					data_status_posture_batch = (byte[]) data.get(key);
				}
				if (key.equals(KEY_STATUS_DOCKER_COORDNATE)) {
					data_status_docker_coordnate = (byte[]) data.get(key);
				}
				if (key.equals(KEY_INITIAL_MAP_CONFIG)) {
					data_initial_map_config = (byte[]) data.get(key);
				}
				if (key.equals(KEY_INITIAL_PERFORMANCE_CONFIG)) {
					data_initial_performance_config = (byte[]) data.get(key);
				}
				if (key.equals(KEY_USER_COMMAND)) {
					data_user_command = (byte[]) data.get(key);
				}
			}
		}

		// Collects the true alerts and faults of this report into one message, so at most one
		// toast is shown per report.
		StringBuilder warn = new StringBuilder();
		if (dataMap.get("alerts") != null) {
			ConcurrentHashMap<String, Object> alert = (ConcurrentHashMap<String, Object>) dataMap.get("alerts");
			Iterator i = alert.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				// Only entries whose value is true are reported. An alert key X with value true
				// adds the line "报警:X=true".
				Boolean value = (Boolean) alert.get(key);
				if (value) {
					warn.append("报警:" + key + "=true\n");
				}
			}
		}

		// Faults are handled like alerts but labelled "故障". Alerts are added first, so they appear
		// above faults in the message.
		if (dataMap.get("faults") != null) {
			ConcurrentHashMap<String, Object> faults = (ConcurrentHashMap<String, Object>) dataMap.get("faults");
			Iterator i = faults.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				Boolean value = (Boolean) faults.get(key);
				if (value) {
					warn.append("故障:" + key + "=true\n");
				}
			}
		}

		// The header is added only when at least one line was collected, and trim removes the
		// final newline. A single alert X yields "[设备故障或报警]\n报警:X=true".
		if (warn.length() > 0) {
			warn.insert(0, "[设备故障或报警]\n");
			myToast(warn.toString().trim());
		}
		// Reset before the binary check, so a report without a binary payload, or one arriving
		// after all four slots are filled, leaves currentBinary at -1.
		currentBinary = -1;
		// Binary payloads are taken until all four slots have been filled at least once; after
		// that, this instance ignores them.
		if (dataMap.get("binary") != null && !(done0 && done1 && done2 && done3)) {
			byte[] binary = (byte[]) dataMap.get("binary");
			//目前只填充静态地图
			String ascii = HexStrUtils.bytesToHexString(binary);
			String map_flag = ascii.substring(2, 4);
			// A flag other than 00 to 03 matches no branch, so no slot or flag changes and
			// currentBinary stays -1. A repeated flag overwrites its slot with the newer payload.
			if (map_flag.equals("00")) {
				done0 = true;
				data_binary0 = binary;
				currentBinary = 0;
				Log.d("Static Map", "Fill Static Map 0" + HexStrUtils.bytesToHexString(GosControlModuleBaseActivity.data_binary0));
			} else if (map_flag.equals("01")) {
				done1 = true;
				data_binary1 = binary;
				currentBinary = 1;
				Log.d("Static Map", "Fill Static Map 1=" + HexStrUtils.bytesToHexString(GosControlModuleBaseActivity.data_binary1));
			} else if (map_flag.equals("02")) {
				done2 = true;
				data_binary2 = binary;
				currentBinary = 2;
				Log.d("Static Map", "Fill Static Map 2" + HexStrUtils.bytesToHexString(GosControlModuleBaseActivity.data_binary2));
			} else if (map_flag.equals("03")) {
				done3 = true;
				data_binary3 = binary;
				currentBinary = 3;
				Log.d("Static Map", "Fill Static Map 3" + HexStrUtils.bytesToHexString(GosControlModuleBaseActivity.data_binary3));
			}
		}
	}

}
