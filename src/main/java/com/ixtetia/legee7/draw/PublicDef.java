/*
 * Holds the app-wide constants for a robot-cleaner client: map-drawing sizes, command and
 * acknowledgement codes, action sub-codes, login kinds, model names, download locations and file
 * names. One eagerly built shared object carries the small amount of mutable state: the D7 and
 * store flags, the map grid (rows, columns, pitch), the node size and the drawing sizes derived
 * from the grid. Callers reach it through getInstance, so a write to any public field or a call to
 * setMapConfig changes what every other caller reads next. The model-dependent getters choose
 * between D7 and non-D7 values by reading bD7App at call time.
 */
package com.ixtetia.legee7.draw;

public class PublicDef {

    /**
     * Created once when the class is initialized and handed out by getInstance; the constructor is
     * private, so no second instance can be made from outside.
     */
    private static PublicDef instance = new PublicDef();

    /**
     * Read by isD7App, and through it by getWechatAppID and getHomeName, so flipping this public
     * field at run time switches both results for every caller.
     */
    public boolean bD7App = false;
    public boolean bGooglePlay = true;

    /**
     * The initializer sets true, but the constructor body runs after field initializers and sets
     * it to false, so the shared instance starts with false.
     */
    public boolean bUseAddRobotOld = true;

    /**
     * Six map kinds; the enum carries no data or behaviour of its own.
     */
    public static enum MapType {
		BlankMap,
		StaticMap,
		DynamicMap,
		RobotPosition,
        CurrentMap,
        ZoneMap
	}

    public static final double MAX_ZOOM_RATIO = 4.0;
    
    public static final int n4PointSize = 32; //N4 * N4 = 1024 points

    /**
     * Starting grid of 1000 by 1000 with pitch 50; setMapConfig overwrites the last three, and
     * LEGEE7_MAX_MAP is the numerator it divides by the row count.
     */
    public int LEGEE7_MAX_MAP = 2000;
    public int LEGEE7_MAP_ROW = 1000;
    public int LEGEE7_MAP_COL = 1000;
    public int LEGEE7_MAP_GRID_SIZE = 50;

    /**
     * Values repeat across these groups (ZONE_CLEAN_SETTING and FULL_MODE are both 0,
     * VIRTUAL_WALL_SETTING and AREA_MODE both 1), so a value alone does not tell which group it
     * came from.
     */
    public static final int ZONE_CLEAN_SETTING = 0;
    public static final int FULL_MODE = 0;
    public static final int AREA_MODE = 1;
    public static final int ZONE_SETTING = 2;
    
    public static final int VIRTUAL_WALL_SETTING = 1;
    
    public static final int MAX_ROOM_DATA = 200;
    
    public static final int dashedLength = 5;
    public static final int dashedGap = 1;
    
    public static final int SCALE_STEP = 6;
    
    //Grey Color ARGB
    public static final int lightGrayColor = 0xFFAAAAAA;
    
    /**
     * Download and voice codes; SCHEDULE_VOICE and DELETE_ALL_VOICE share 0x0B, so these codes
     * only read correctly together with the command they travel with.
     */
    public static final int START_DOWNLOAD_FILE			                = 0x00;
    public static final int SEND_DATA_BLOCK_ACTION						= 0x01;
    public static final int SCHEDULE_VOICE                              = 0x0B;
    public static final int VOICE_INFO_LEN                              = 0x09;
    public static final int SCHEDULE_VOICE_INFO_LEN                     = 0x61; //0x61=>97
    /**
     * Three less than SCHEDULE_VOICE_INFO_LEN (94 against 97).
     */
    public static final int SAVE_SCHEDULE_VOICE_INFO_LEN                = 0x5e; //0x5e=>94
    public static final int NEW_SCHEDULE                                = 0x0C;
    public static final int DELETE_ALL_VOICE                            = 0x0B;
    public static final int DELETE_ALL_VOICE_ACTION			            = 0x03;
    
    public static final int DOWNLOAD_DATA_PACKET_INDEX                  = 1;
    
    
    /**
     * Enable, disable and delete use 1, 2 and 0 here, the same pattern as the schedule and
     * schedule-voice action groups below.
     */
    public static final int ENABLE_VOICE_ACTION							= 0x01;
    public static final int DISABLE_VOICE_ACTION						= 0x02;
    public static final int DELETE_VOICE_ACTION						    = 0x00;
    /**
     * 80, the same as MAP_NAME_LEN and twice ROOM_NAME_LEN.
     */
    public static final int TIME_VOICE_NAME_LEN                         = 0x50;  // 0x50 => 80
    public static final int SET_PLAY_OTA_VOICE                          = 0x01;  // 0x01 => set OTA voice 
    
    /**
     * Four distinct sub-codes, 1 to 4, for the LULU command; reading parameters uses 0
     * (GET_LULU_PARAMETER).
     */
    public static final int SET_LULU_PARAMETER                          = 0x01;        
    public static final int SET_LULU_START_WASH                         = 0x02;  
    public static final int SET_LULU_START_DRYING                       = 0x03;
    public static final int SET_LULU_STOP                               = 0x04;
    
    public static final int ENABLE_SCHEDULE_ACTION                      = 0x01;
    public static final int DISABLE_SCHEDULE_ACTION                     = 0x02;
    public static final int DELETE_SCHEDULE_ACTION                      = 0x00;
    /**
     * SET and GET reuse 1 and 0, the same values as ENABLE_SCHEDULE_ACTION and
     * DELETE_SCHEDULE_ACTION.
     */
    public static final int SET_SCHEDULE_ACTION                         = 0x01;
    public static final int GET_SCHEDULE_ACTION                         = 0x00;

    public static final int ENABLE_SCHEDULE_VOICE_ACTION                = 0x01; // 0x01 => enable
    public static final int DISABLE_SCHEDULE_VOICE_ACTION               = 0x02; // 0x02 => disable
    public static final int DELETE_SCHEDULE_VOICE_ACTION                = 0x00; // 0x00 => delete
    public static final int SET_SCHEDULE_VOICE_OBJ_ACTION               = 0x02; // 0x02 => set other schedule
    public static final int DOWNLOAD_SCHEDULE_VOICE_ACTION              = 0x00; // 0x00 => Download schedule voice
    
    public static final int ENTER_LULU_ENG_PAGE_ACTION                  = 0xc8; // 0xc8 => Enter Lulu Eng Page
    
    public static final int GET_LULU_PARAMETER                          = 0x00;
    
    public static final int SET_LOW_CROSS_ACTION                        = 0x00;
    public static final int SAVE_CURTAIN_ACTION                         = 0x03;
    public static final int SAVE_LOW_CROSS_ACTION                       = 0x04;
    
    /**
     * Wash and dry flags are 1 for on and 0 for off.
     */
    public static final int NORMAL_WASH                                 = 0x01;
    public static final int NORMAL_DRY                                  = 0x01;
    public static final int NOT_WASH                                    = 0x00;
    public static final int NOT_DRY                                     = 0x00;
    
    /**
     * Decimal 32767.
     */
    public static final int NONE_DOCKER_POSITION                        = 0x7fff;
    
    public static final int CleanSensor                                 = 0x35;
    public static final int CleanSensorAck                              = 0x36;
    
    public static final int FULL_LOCATION                               = 13;
    public static final int LEGEE7_RESTORE_AREA_SELECT                  = 16;
    public static final int LOW_CROSS                                   = 15;
    public static final int LEGEE7_CHILD_LOCK                           = 16;
    public static final int LEGEE7_CURTAIN                              = 16;

    public static final int LEGEED8_DOCKER_ANGLE                        = 18;
    public static final int LEGEED7_WIFI_OTA                            = 16;
    public static final int LEGEED8_SUPPORT_LULU                        = 20;

    public static final int LEGEED7_RESTORE_AREA_SELECT                 = 16;


    /**
     * Only bit 7 is set, so it fits in a single byte and can be tested with a mask.
     */
    public static final int ONE_TIME_BIT                                = 0x80;
    /**
     * Request codes with their acknowledgements; often the acknowledgement is the next value
     * (ASK_ZONE_MAP 0x47 and 0x48), but not in every case, as GET_COMBINE_DTAT 0x6a pairs with
     * 0xa6.
     */
    public static final int ZONE_MAP_ACTION                             = 0x89;
    public static final int ZONE_MAP_ACTION_ACK                         = 0x8a;
    public static final int SPLIT_ROOM_ACK                              = 0x56;
    public static final int ASK_LOG_DATA                                = 0x4b;
    public static final int ASK_ZONE_MAP_INFO                           = 0x4f;
    public static final int ASK_LOG_DATA_ACK                            = 0x4c;
    public static final int SET_CUSTOM_ZONE                             = 0x74;
    public static final int SET_CUSTOM_ZONE_ACK                         = 0x75;
    public static final int ASK_ZONE_MAP_INFO_ACK                       = 0x50;
    public static final int ASK_SCHEDULE_DETAIL                         = 0x9c;
    public static final int ASK_SCHEDULE_DETAIL_ACK                     = 0x9d;
    public static final int UPLOAD_SCHEDULE_VOICE                       = 0x6b;
    public static final int ASK_ZONE_MAP                                = 0x47;
    public static final int ASK_ZONE_MAP_ACK                            = 0x48;
    public static final int ASK_CURRENT_MAP                             = 0x49;
    public static final int ASK_CURRENT_MAP_ACK                         = 0x4a;
    public static final int ASK_ZONE_MAP_THUMB                          = 0x72;
    public static final int ASK_ZONE_MAP_THUMB_ACK                      = 0x73;
    public static final int ASK_ALL_MAP_INFO                            = 0x85;
    public static final int ASK_ALL_MAP_INFO_ACK                        = 0x86;
    public static final int ASK_THUMB_TIMESTAMP                         = 0xa4;
    public static final int ASK_THUMB_TIMESTAMP_ACK                     = 0xa5;
    public static final int GET_STATUS                                  = 0x68;
    public static final int GET_STATUS_ACK                              = 0x69;
    public static final int GET_COMBINE_DTAT                            = 0x6a;
    public static final int GET_COMBINE_DTAT_ACK                        = 0xa6;
    public static final int DOWNLOAD_SCHEDULE_VOICE                     = 0x98;
    public static final int DOWNLOAD_SCHEDULE_VOICE_ACK                 = 0x99;
    public static final int GET_SCHEDULE_VOICE_LIST                     = 0x96;
    public static final int GET_SCHEDULE_VOICE_LIST_ACK                 = 0x97;
    public static final int ASK_SCHEDULE_LIST                           = 0x9a;
    public static final int ASK_SCHEDULE_LIST_ACK                       = 0x9b;
    public static final int SAVE_ALL_WALL_COMMAND                       = 0xa1;
    public static final int SAVE_ALL_WALL_COMMAND_ACK                   = 0xa2;
    public static final int SAVE_ALL_WALL_COMMAND_FINISH_ACK            = 0xa3;
    public static final int SAVE_ROOM                                   = 0x94;
    public static final int SAVE_ROOM_ACK                               = 0x95;
    public static final int SET_ROOM_NAME                               = 0x8b;
    public static final int SET_DEFAULT_ROOM_NAME_NAD_PUSH              = 0x92;
    public static final int SET_DEFAULT_ROOM_NAME_NAD_PUSH_ACK          = 0x93;
    public static final int SET_ROOM_NAME_ACK                           = 0x8c;
    public static final int SAVE_MAP_INFO                               = 0x87;
    public static final int SAVE_MAP_INFO_ACK                           = 0x88;
    public static final int READY_DOWNLOAD_AUDIO                        = 0x46; //70
    public static final int ASK_STRAT_DOWNLOAD_AUDIO                    = 0x45; //69
    public static final int ASK_DYNAMIC_MAP_ACK                         = 0x08;
    public static final int ASK_DYNAMIC_MAP                             = 0x07;
    public static final int ASK_VOICE_FILE_INFO_ACK                     = 0x58; //88
    public static final int ASK_VOICE_FILE_INFO                         = 0x57; //87
    public static final int ASK_VOICE_FILE_DATA                         = 0x60; //96
    public static final int SEND_VOICE_FILE                             = 0x59; //89
    public static final int SEND_VOICE_FILE_ACK                         = 0x5a; //90
    public static final int VOICE_ACTION                                = 0x5b; //91
    public static final int VOICE_ACTION_ACK                            = 0x5c; //92
    public static final int ASK_STATIC_MAP                              = 0x12;
    public static final int ASK_AUDIO_FW_TEST_ACK                       = 0x04;
    public static final int ASK_VOICE_OBJ_INFO                          = 0x8f;
    public static final int ASK_VOICE_OBJ_INFO_ACK                      = 0x90;
    public static final int SET_SCHEDULE_VOICE_ACTION                   = 0x6c;
    public static final int SET_SCHEDULE_VOICE_ACTION_ACK               = 0x6d;
    public static final int SET_ROBOT_PROPERTY                          = 0x70;
    public static final int SET_ROBOT_PROPERTY_ACK                      = 0x71;
    public static final int SET_LULU_COMMAND                            = 0x78;
    public static final int SET_LULU_COMMAND_ACK                        = 0x79;
    public static final int SCHEDULE_ACTION_ACK                         = 0x6f;
    public static final int SCHEDULE_ACTION                             = 0x6e;
    /**
     * GET_DEVICE_STATUS_SN and GET_STATUS_SN both hold 0x64, so either name gives the same code.
     */
    public static final int GET_DEVICE_STATUS_SN                        = 0x64;
    public static final int GET_STATUS_SN                               = 0x64;
    public static final int VIRTUAL_WALL_COMMAND_ACK                    = 0x82;
    public static final int VIRTUAL_WALL_COMMAND                        = 0x81;
    public static final int CLEANING_EDIT_WALL                          = 14;
    public static final int FORBIDDEN_AREA_COMMAND                      = 0x83;
    public static final int FORBIDDEN_AREA_COMMAND_ACK                  = 0x84;
    public static final int SELECT_AREA_NOW                             = 0x08;
    /**
     * The 0x prefix makes this hexadecimal despite the extra leading zero, so the value is 16, not
     * an octal number.
     */
    public static final int QUERY_STATIC_MAP                            = 0x010;
    public static final int MERGE_ROOM                                  = 0x53;
    public static final int MERGE_ROOM_ACK                              = 0x54;
    /**
     * Pairs with SPLIT_ROOM_ACK (0x56), declared further up.
     */
    public static final int SPLIT_ROOM																= 0x55;

    public static final int CURTAIN_AREA_COMMAND                        = (0x9e);
    public static final int CURTAIN_AREA_COMMAND_ACK                    = (0x9f);
    
    /**
     * Each login kind has its own value, from 0 for none up to 6.
     */
    public final static int EMail_Login = 1;
    public final static int None_Login = 0;
    public final static int Facebook_Login = 2;
    public final static int Wechat_Login = 3;
    public final static int QQ_Login = 4;
    public final static int Apple_Login = 5;
    public final static int Google_Login = 6;

    public static final String THIRD_PARTY_LOGIN = "ThirdPartyLogin";


    // Google sign-in client IDs
    public static final String Google_Client_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String Google_Client_ID_D7 = "YOUR_GOOGLE_CLIENT_ID_D7.apps.googleusercontent.com";

    public static final int RENAME_ACTION = 1;
    
    public static final String HOTSPOT_CONNECT = "2.0.0";
    public static final String WIFI_CONNECT = "1.0.0";
    
    public static final String HOTSPOT_TAG = "   ";
    public static final String WIFI_TAG = "j6vu04";
    
    public static final int RobotPostureSize = 0x0B;
    
    public static final int MAP_NAME_LEN                          = (80);
    public static final int ROOM_NAME_LEN                          = (40);

    /**
     * The default of 2000 lies within the allowed range of 600 to 8000.
     */
    public static final int CUSTOM_ZONE_DEFAULT_SIZE = 2000;
    public static final int CUSTOM_ZONE_MAX = 8000;
    public static final int CUSTOM_ZONE_MIN = 600;

    /**
     * The map record lengths differ by four (88 against 84).
     */
    public static final int MAP_INFO_LEN                          = (88);
    public static final int MAP_STRUCT_LEN                         = (84);
    
    public static final int ROOM_STRUCT_LEN                            = (43);

    /**
     * Three distinct save states, numbered 1 to 3.
     */
    public static final int MAP_NO_SAVE                                = (1);
    public static final int MAP_SAVE_OK                                = (2);
    public static final int QUICK_MAP_NO_SAVE			       = (3);

    public static final int DEFAULT_Config_Scale = 20;
    public static final int DEFAULT_LEGEE7_Robot_Dim = 30;
    public static final int DEFAULT_LEGEE7_Docker_Dim = 30;
    public static final int DEFAULT_LEGEE7_LINE_WIDTH = 2;
    public static final int DEFAULT_LEGEE7_BOX_WIDTH = 30;

    public static final int DEFAULT_LEGEE7_MAP_GRID_SIZE = 50;
    public static final int DEFAULT_LEGEE7_MAP_ROW = 100;
    public static final int DEFAULT_LEGEE7_MAP_COL = 100;
    public static final int DEFAULT_LEGEE7_MAX_MAP = 2000;

    /**
     * Starts at 2000 / 1000 = 2, the same value setMapConfig produces for 1000 rows when
     * LEGEE7_MAX_MAP is 2000.
     */
    public int Config_Scale = DEFAULT_LEGEE7_MAX_MAP / 1000;
    /**
     * These starting sizes match what setMapConfig computes at scale 2: 30 * 2 / 2 = 30 for robot,
     * docker and box, and 2 * 2 / 2 = 2 for the line.
     */
    public int Robot_Dim = DEFAULT_LEGEE7_Docker_Dim;
    public int Docker_Dim = DEFAULT_LEGEE7_Docker_Dim;
    public int LINE_WIDTH = DEFAULT_LEGEE7_LINE_WIDTH;
    public int BOX_WIDTH = DEFAULT_LEGEE7_BOX_WIDTH;
    
    public static final String UPGRADE_URL = "http://www.vendor.example/legee_document/LEGEE7/";
    public static final String PDF_URL = "http://www.vendor.example/legee_document/LEGEE7/UM/";
    public static final String HELP_URL = "http://www.vendor.example/legee_document/help/";

    /**
     * Each model has three spellings: a model name with an underscore, a compact name, and a
     * display name; a fixed string covers an unknown model.
     */
    public static final String LEGEED8_MODEL_NMAE =     "LEGEE_D8";
    public static final String LEGEED7_MODEL_NMAE =     "LEGEE_D7";
    public static final String LEGEE7_MODEL_NMAE  =     "LEGEE7";
    public static final String LEGEE_UNKNOW_MODEL_NMAE= "UNKNOW LEGEE";

    public static final String LEGEED8_NMAE =              "LEGEED8";
    public static final String LEGEED7_NMAE =              "LEGEED7";
    public static final String LEGEE7_NMAE  =              "LEGEE7";

    public static final String LEGEED8_DISPLAY_NMAE =     "LEGEE-D8";
    public static final String LEGEED7_DISPLAY_NMAE =     "LEGEE-D7";
    public static final String LEGEE7_DISPLAY_NMAE  =     "LEGEE 7";

    /**
     * getHomeName returns one of these two according to bD7App.
     */
    public static final String LEGEED7_HOME =     "EltadorHomeD7";
    public static final String LEGEE7_HOME  =     "EltadorHome";

    /**
     * Help, manual and firmware locations are kept per model, with separate test folders for
     * firmware.
     */
    public static final String LEGEED8_HELP_URL = "http://www.vendor.example/legee_document/LEGEED8/help/";
    public static final String LEGEED7_HELP_URL = "http://www.vendor.example/legee_document/LEGEED7/help/";
    public static final String LEGEE7_HELP_URL  = "http://www.vendor.example/legee_document/LEGEE7/help/";

    public static final String LEGEED8_PDF_URL = "http://vendor.example/legee_document/LEGEED8/UM/";
    public static final String LEGEED7_PDF_URL = "http://vendor.example/legee_document/LEGEED7/UM/";
    public static final String LEGEE7_PDF_URL  = "http://vendor.example/legee_document/LEGEE7/UM/";

    public static final String LEGEED8_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED8/FW_OTA/";
    public static final String LEGEED7_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/";
    public static final String LEGEE7_UPGRADE_URL  = "https://www.vendor.example/legee_document/LEGEE7/FW_OTA/";

    public static final String LEGEED8_ALPHA_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED8/FW_OTA/RemoteD8_V_test/";
    public static final String LEGEED8_TEST_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED8/FW_OTA/TEST/";
    public static final String LEGEED7_TEST_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED7/FW_OTA/TEST/";
    public static final String LEGEE7_TEST_UPGRADE_URL  = "https://www.vendor.example/legee_document/LEGEE7/FW_OTA/TEST/";

    /**
     * OTA info file names per model plus model-less LEGEE_ ones; LEGEED8_UPGRADE_FILE_ALPHA holds
     * the same name as LEGEED8_UPGRADE_FILE.
     */
    public static final String LEGEED8_UPGRADE_FILE = "legeed8_ota_info.txt";
    public static final String LEGEED8_UPGRADE_FILE_TEST = "legeed8_ota_info_test.txt";
    public static final String LEGEED8_UPGRADE_FILE_ALPHA = "legeed8_ota_info.txt";
    public static final String LEGEED7_UPGRADE_FILE = "legeed7_ota_info.txt";
    public static final String LEGEED7_UPGRADE_FILE_TEST = "legeed7_ota_info_test.txt";
    public static final String LEGEE7_UPGRADE_FILE  = "legee7_ota_info.txt";
    public static final String LEGEE7_UPGRADE_FILE_TEST  = "legee7_ota_info_test.txt";
    public static final String LEGEE_UPGRADE_FILE = "legee_ota_info.txt";
    public static final String LEGEE_UPGRADE_FILE_TEST = "legee_ota_info_test.txt";

    /**
     * The develop and test names are identical for both the ad file and the notice file.
     */
    public static final String APP_AD_FILE_DEVELOP = "legeeapp_ad.txt";
    public static final String APP_AD_FILE_DEVELOP_TEST = "legeeapp_ad.txt";
    public static final String APP_NOTICE_FILE_DEVELOP = "legeeapp_notice.txt";
    public static final String APP_NOTICE_FILE_DEVELOP_TEST = "legeeapp_notice.txt";

    /**
     * getWechatAppID picks between these two by bD7App.
     */
    public static final String  WECHAT_APPID_D7 = "YOUR_WECHAT_APP_ID_D7";
    public static final String  WECHAT_APPID = "YOUR_WECHAT_APP_ID";
    /**
     * Current and older log file names.
     */
    public static final String  NICE_LOG_FILE = "nicesoft.txt";
    public static final String  NICE_LOG_FILE_OLD = "nicesoft-old.txt";

    public int getD8NodeSize()
    {
        // Returns the instance field declared further down; it starts at 60 and changes only
        // through setD8NodeSize or a direct write.
        return D8_NODE_SIZE;
    }

    public boolean isD7App()
    {
        return bD7App;
    }

    public boolean isGooglePlay()
    {
        return bGooglePlay;
    }

    public String getWechatAppID()
    {
        // Decided on each call, so a later change to bD7App is reflected at once.
        return isD7App() ? WECHAT_APPID_D7 : WECHAT_APPID;
    }

    public String getHomeName()
    {
        return isD7App() ? LEGEED7_HOME : LEGEE7_HOME;
    }

    // Rescales the drawing sizes to the new map resolution
    public void setMapConfig(int row, int col, int pitch) {
        // The three stored values are returned unchanged by getRow, getCol and getPitch; row must
        // not be 0, because the division below would throw ArithmeticException.
        this.LEGEE7_MAP_ROW = row;
        this.LEGEE7_MAP_COL = col;
        this.LEGEE7_MAP_GRID_SIZE = pitch;
        // Only the row count enters the scale, and integer division truncates: 1000 rows give 2,
        // 500 give 4, 600 give 3, 1500 give 1, and more than 2000 give 0, which makes every size
        // below 0.
        this.Config_Scale = this.LEGEE7_MAX_MAP/this.LEGEE7_MAP_ROW;
        // Each size is default times scale, then halved, with the multiply first so nothing is
        // lost before the divide; at scale 3 this gives 30 * 3 / 2 = 45 for robot, docker and box
        // and 2 * 3 / 2 = 3 for the line, and at scale 1 gives 15 and 1.
        this.Robot_Dim = DEFAULT_LEGEE7_Docker_Dim*this.Config_Scale/2;
        this.Docker_Dim = DEFAULT_LEGEE7_Docker_Dim*this.Config_Scale/2;
        this.LINE_WIDTH = DEFAULT_LEGEE7_LINE_WIDTH*this.Config_Scale/2;
        this.BOX_WIDTH = DEFAULT_LEGEE7_BOX_WIDTH*this.Config_Scale/2;
    }

    /**
     * Instance initializers run in text order before the constructor body, so this is already 60
     * when the constructor runs despite its position.
     */
    public int D8_NODE_SIZE = 60;

    /**
     * Return the grid last passed to setMapConfig, or the initial 1000, 1000 and 50 if it was
     * never called.
     */
    public int getRow() {
        return this.LEGEE7_MAP_ROW;
    }

    public int getCol() {
        return this.LEGEE7_MAP_COL;
    }

    public int getPitch() {
        return this.LEGEE7_MAP_GRID_SIZE;
    }

    /**
     * Runs after all field initializers, so this assignment wins over the true set where the field
     * is declared.
     */
    private PublicDef() {
        bUseAddRobotOld = false;

    }

    public void setD8NodeSize(int size)
    {
        // Stores any value as given; nothing here checks its range.
        D8_NODE_SIZE = size;
    }

    public boolean isUseAddRobotOld()
    {
        return bUseAddRobotOld;
    }

    /**
     * Returns the same object on every call, so all readers share its public fields and map
     * settings.
     */
    public static PublicDef getInstance() {
        return instance;
    }
}
