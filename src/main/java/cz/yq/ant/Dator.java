/*
 * Holds the app's settings and lists in static fields and copies most values into a
 * SharedPreferences store, under names such as "CLASS.NAME[3]". Each value has an integer ID: the
 * hundreds part is a group and the last two digits are a key. checkCode decides whether an ID is
 * read as a scalar or an indexed entry, and as a flag, integer or string. getStr, getInt, getFlag
 * and setData switch on the ID to reach the matching field; setData validates through checkData
 * and stores through setPref. doInitialize must run first: it opens the store and calls doReset,
 * which allocates the lists with doAllocate and then loads or clears the values in a fixed order,
 * each count before its indexed items. printIniFile and printStartlist write the current state
 * back out as INI-style text.
 */
package cz.yq.ant;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

//***********************************************************************
// Dator application data
//***********************************************************************
class Dator {
  //---------------------------------------------------------------------
  private static final String NAME = "Dator";
  /**
   * Group numbers run from 0 to nG-1 and cG scans exactly that range. A new group therefore needs
   * its constant below, a case in wG and a larger nG, or cG will never find it.
   */
  public static final int nG = 19;    // number of data groups
  private static final int kNULL=0;   // Helping "null" symbol
  /**
   * Keys run from 1 to nK-1. Number 0 is reserved as kNULL, which wK maps to null. cK scans
   * downward from nK-1, so a new key needs its constant, its name in wK and a larger nK.
   */
  private static final int nK = 62;   // number of data keys
  /**
   * Address templates for result upload and INI download. Each $-prefixed part, such as $race_id
   * or $T, is a placeholder written into the text itself, not a String.format specifier.
   */
  public static final String URL_RES_ANT =
		  "https://app-server.example/upload-results.cgi" +
		  "?race=$R&date=$D&type=$T&num=$N&devid=$I";
  public static final String URL_INI_ANT =
		  "https://app-server.example/download-ini.cgi?id=$race_id";
  public static final String URL_RES_TOP =
          "https://race-portal.example/api/ant/import-answers";
  public static final String URL_INI_TOP =
		  "https://race-portal.example/api/ant/generate-ini?id=$race_id";
  public static final String URL_RES_PREO =
          "https://preoresultat.se/ANT/upload_$type.php" +
		  "?user=$username&pass=$password";
  public static final String URL_INI_PREO =
		  "https://preoresultat.se/ANT/download.php?c_id=$race_id";

  /**
   * Character class matching every character other than letters, digits, '-', '_' and '.'.
   * checkData rejects a race or class ID that contains any match. setData removes all matches from
   * an ID that failed that check, so "H 21/A" is kept as "H21A".
   */
  private static final String RACE_ID_ERROR_REGEXP = "[^-_a-zA-Z0-9.]";

  //== General data =====================================================
  private static final String PREFS_NAME = "ANT_DATA";
  /**
   * doInitialize compares this marker with the "DATA_VERSION" entry of the store. Any other stored
   * text, including a missing entry read back as "", makes it wipe the store and start from
   * defaults instead of loading.
   */
  private static final String DATA_VERSION = "5.2";
  static final int VAL_UNKNOWN = 0;   // status not checked
  static final int VAL_ENABLED = 1;   // enabled
  static final int VAL_DISABLED = 2;  // disabled
  static final int DOUBLECLICK_PROTECTION = 300;
  //---------------------------------------------------------------------
  private static SharedPreferences mShPref=null; // Shared Preferences pointer
  /**
   * Set by doAllocate once all lists exist, and never cleared in this class. The getters, setData,
   * checkArray and the clear methods throw IllegalStateException while it is false.
   */
  private static boolean mReady=false;// data table is allocated
  /**
   * While true, resetPref takes each value from the store; while false, it uses the default text.
   * This flag alone is what makes doReset either load or reset.
   */
  private static boolean mLoading=false;//    data is loaded now
  /**
   * True only during a doReset call that was asked to keep app-level data. The storage, language,
   * orientation, print, confirm, double-click, flight-warning and master settings, plus the INI
   * source settings, are then neither reset nor loaded. After a wipe they are written back from
   * memory.
   */
  private static boolean mKeepApp=false;//  do not reset Application data
  /**
   * Same rule as mKeepApp, but it covers only the results username and password.
   */
  private static boolean mKeepAuth=false;// do not reset Authentication data
  /**
   * Controls the INFO "Saved value" line in setData. doReset turns it off while it loads or resets
   * every key, so the log is not flooded, and turns it back on at the end.
   */
  private static boolean mVerbose = false; // print log messages in Info level
  /**
   * Pattern yyMMddHHmm, created in doInitialize. setData takes its first six characters as today's
   * yyMMdd when a race date is empty or unreadable. The format must therefore exist before any
   * RACE_DATE is set.
   */
  private static SimpleDateFormat mDateFmt;
  //=====================================================================


  //== Data groups ======================================================
  public static final int gAPP = 0;
  /**
   * Each group number is the hundreds part of a data ID, so APP IDs are plain key numbers and
   * STATION IDs run from 1801 to 1860. getPrefsName turns the group into the text before the dot
   * of a preference name, for example "STATION".
   */
  public static final int gAUTH = 1;
  public static final int gCLASS = 2;
  public static final int gCOMP = 3;
  public static final int gCOURSE = 4;
  public static final int gDEVICE = 5;
  public static final int gEVENT = 6;
  public static final int gFINISH = 7;
  public static final int gINIFILE = 8;
  public static final int gINSTR = 9;
  public static final int gLAST = 10;
  public static final int gLOGS = 11;
  public static final int gMAPS = 12;
  public static final int gPUNCH = 13;
  public static final int gRACE = 14;
  public static final int gRESULTS = 15;
  public static final int gSTART = 16;
  public static final int gSTARTLIST = 17;
  public static final int gSTATION = 18;
  //=====================================================================


  //== Data keys ========================================================
  private static final int kACTIVE = 1;
  /**
   * Each key number is the last two digits of a data ID. A key keeps its name in every group:
   * kNAME (30) gives CLASS_NAME 230, COMP_NAME 330 and RACE_NAME 1430, stored as CLASS.NAME,
   * COMP.NAME and RACE.NAME.
   */
  private static final int kANGLE = 2;
  private static final int kANSWERS = 3;
  private static final int kASSIGN = 4;
  private static final int kBT = 5;
  private static final int kCARD = 6;
  private static final int kCHARSET = 7;
  private static final int kCHIP = 8;
  private static final int kCIRCULAR = 9;
  private static final int kCLASS = 10;
  private static final int kCOMPLETE = 11;
  private static final int kCONFIRM = 12;
  private static final int kCORRECTIONS = 13;
  private static final int kCOUNT = 14;
  private static final int kDATE = 15;
  private static final int kDIRTY = 16;
  private static final int kDND = 17;
  private static final int kDOUBLECLICK = 18;
  private static final int kEQUIDIST = 19;
  private static final int kFLAGS = 20;
  private static final int kFLIGHTWARN = 21;
  private static final int kFORMAT = 22;
  private static final int kID = 23;
  private static final int kIDX = 24;
  private static final int kLAN = 25;
  private static final int kLIMIT = 26;
  private static final int kMAPS = 27;
  private static final int kMASTER = 28;
  private static final int kMODE = 29;
  private static final int kNAME = 30;
  private static final int kNUM = 31;
  private static final int kON = 32;
  private static final int kORDER = 33;
  private static final int kORIENT = 34;
  private static final int kPASSWORD = 35;
  private static final int kPENALTY = 36;
  private static final int kPRELIMINARY = 37;
  private static final int kPRINT = 38;
  private static final int kRECORDING = 39;
  private static final int kSCALE = 40;
  private static final int kSEEN = 41;
  private static final int kSET = 42;
  private static final int kSINGLE = 43;
  private static final int kSIT = 44;
  private static final int kSPEAK = 45;
  private static final int kSTAMP = 46;
  private static final int kSTATIONS = 47;
  private static final int kSTORAGE = 48;
  private static final int kSUBCLASS = 49;
  private static final int kTASKS = 50;
  private static final int kTEXT = 51;
  private static final int kTIME = 52;
  private static final int kTIMES = 53;
  private static final int kTYPE = 54;
  private static final int kUNIT = 55;
  private static final int kURL = 56;
  private static final int kUSERNAME = 57;
  private static final int kVAR = 58;
  private static final int kWARN = 59;
  private static final int kZERO = 60;
  private static final int kZOOM = 61;
  //=====================================================================


  //== Authentication data ==============================================
  static String mAndroidID;              // Android ID
  //=====================================================================


  //== Internal master data =============================================
  private static final int NFCPOS_C = 0;   // NFC symbol in the center of SI
  /**
   * Angles in degrees, in the same units getChipPos returns: 0 is the center, 90 the top, and 135
   * is what getChipPos computes for the code "TL".
   */
  private static final int NFCPOS_T = 90;  // NFC symbol on the top of SI
  private static final int NFCPOS_TL = 135;// NFC symbol on the top left of SI
  //---------------------------------------------------------------------
  static int MAX_STATION_NUMBER;      // max possible station number
  /**
   * doInitialize reads both limits from app resources. MAX_TASKS sizes the per-task arrays of the
   * last competitor. MAX_STATION_NUMBER bounds sector numbers in checkData and task counts in
   * setData.
   */
  static int MAX_TASKS;               // max number of pretask questions
  static final int MAX_ANSWERS = 10;
  private static final char mNL = '\n';       // Line separator
  //=====================================================================


  //== Application data =================================================
  static String APP_VERSION;         // Application version number
  /**
   * doInitialize fills these version fields and APP_TRAIL, and uses fallback texts if that step
   * throws.
   */
  static String APP_DATE;            // Application date (yyMMddHHmm)
  static String APP_BUILD;           // Application version build number
  static boolean APP_TRAIL;          // Application trail
  //---------------------------------------------------------------------
  static final int APP_MODES = 9;           // number of working modes
  static final int APP_MODE_UNKNOWN = 0;
  static final int APP_MODE_SUPERVISOR = 1;
  static final int APP_MODE_TIMED = 2;
  /**
   * MARSHAL has the same value as TIMED, and CARD has the same value as COURSE below. Any switch
   * on the mode number therefore treats each pair as a single mode.
   */
  static final int APP_MODE_MARSHAL = 2;
  static final int APP_MODE_COMPETITOR = 3;
  static final int APP_MODE_CARD = 4;
  static final int APP_MODE_COURSE = 4;
  static final int APP_MODE_PUNCH = 5;
  static final int APP_MODE_START = 6;
  static final int APP_MODE_FINISH = 7;
  static final int APP_MODE_READOUT = 8;
  /**
   * Two-letter file prefix for each working mode, indexed from mode 0 to mode 8. maModeFilePrefToe
   * below gives the alternative prefix for the same mode numbers.
   */
  static final String[] maModeFilePrefStd = {
	  "XX", "XX", "TC", "TC", "CP", "PS", "SS", "FS", "XX" };
  static final String[] maModeFilePrefToe = {
	  "XX", "XX", "XX", "XX", "XX", "TP", "TS", "TF", "TR" };
  /**
   * Group that holds the sectors of each mode. Modes 2 and 3 share the station group, and modes 5
   * and 8 share the punch group, as findSector does. kNULL marks mode 0, which has no sector
   * group.
   */
  static final int[] maModeSectorGrp = {  // corresponding section group of each mode
	  kNULL, gDEVICE, gSTATION, gSTATION, gCOURSE, gPUNCH, gSTART, gFINISH, gPUNCH };
  //---------------------------------------------------------------------
  static final int APP_BT = 5;
  /**
   * Group 0 adds nothing to the hundreds, so each APP ID equals its key number; for example APP_BT
   * equals kBT (5) and APP_SET equals kSET (42).
   */
  static final int APP_CONFIRM = 12;
  static final int APP_DND = 17;
  static final int APP_DOUBLECLICK = 18;
  static final int APP_FLIGHTWARN = 21;
  static final int APP_LAN = 25;
  static final int APP_MASTER = 28;
  static final int APP_MODE = 29;
  static final int APP_ORIENT = 34;
  static final int APP_PRINT = 38;
  static final int APP_RECORDING = 39;
  static final int APP_SET = 42;
  static final int APP_STORAGE = 48;
  //---------------------------------------------------------------------
  private static String dtAppLan;
  private static String dtAppPrint;
  private static int dtAppSet;
  /**
   * Storage directory. setData adds a trailing '/' to non-empty input, so "ant" is held as "ant/"
   * in memory while the store keeps "ant".
   */
  private static String dtAppDir;
  private static boolean dtAppOrient;
  private static int dtAppMode;
  private static int dtAppDND;
  private static boolean dtAppConfirm;
  private static boolean dtAppDoubleclick;
  private static boolean dtAppMaster;
  private static boolean dtFlightWarn;
  private static int dtAppBT;
  private static int dtAppRecording;
  //=====================================================================


  //== Authentication data flags ========================================
  static final int AUTH_CHIP = 108;
  /**
   * AUTH IDs are 100 plus the key, for example AUTH_ON = 100 + kON (32). checkCode types
   * AUTH_PASSWORD as INT, so the value is a number held in dtAuthPIN. logValue hides it in logs
   * because its key part is kPASSWORD.
   */
  static final int AUTH_ON = 132;
  static final int AUTH_PASSWORD = 135;
  static final int AUTH_USERNAME = 157;
  private static boolean dtAuthOn;
  /**
   * PIN parsed by setData from AUTH_PASSWORD; printIniFile derives AUTH.ON from whether it is
   * non-zero.
   */
  private static int dtAuthPIN;
  //=====================================================================


  //== Class data =======================================================
  static final int CLASS_COUNT = 214;
  /**
   * CLASS_FLAGS and CLASS_STATIONS appear in checkData rules, but checkCode returns NONE for them.
   * They cannot pass through the typed getters or setData.
   */
  static final int CLASS_FLAGS = 220;
  static final int CLASS_ID = 223;
  static final int CLASS_LIMIT = 226;
  static final int CLASS_NAME = 230;
  static final int CLASS_ON = 232;
  static final int CLASS_PENALTY = 236;
  static final int CLASS_STATIONS = 247;
  static final int CLASS_TASKS = 250;
  static final int CLASS_TIMES = 253;
  static final int CLASS_VAR = 258;
  static final int CLASS_ZERO = 260;
  /**
   * doReset loads class entries from 0 to this count inclusive. Index 0 is the standard class that
   * doAllocate creates, and printIniFile prints classes from 1 up when this count is above 0.
   */
  private static int dtClassCnt;
  //=====================================================================


  //== Competitor data ==================================================
  static final int COMP_CHIP = 308;
  /**
   * COMP_COUNT can be addressed two ways. As a scalar it is the total number of competitors; as an
   * indexed entry the index is a class number and the value is that class's competitor count.
   */
  static final int COMP_CLASS = 310;
  static final int COMP_COUNT = 314;
  static final int COMP_ID = 323;
  static final int COMP_LIMIT = 326;
  static final int COMP_NAME = 330;
  static final int COMP_NUM = 331;
  static final int COMP_SUBCLASS = 349;
  static final int COMP_TIME = 352;
  static final int COMP_VAR = 358;
  //=====================================================================


  //== Device data ======================================================
  static final int DEVICE_CHIP = 508;
  /**
   * Each device entry pairs a model name (DEVICE_NAME) with an NFC angle (DEVICE_CHIP). doReset
   * loads entries in order until it meets the first empty name.
   */
  static final int DEVICE_NAME = 530;
  //=====================================================================


  //== INI file data ====================================================
  static final int INIFILE_CHARSET = 807;
  static final int INIFILE_DATE = 815;
  static final int INIFILE_MODE = 829;
  static final int INIFILE_MODE_UNKNOWN = 0;
  static final int INIFILE_MODE_SAMPLE = 1;
  static final int INIFILE_MODE_LOCAL = 2;
  static final int INIFILE_MODE_HTTP = 3;
  static final int INIFILE_MODE_HTTPS = 4;
  static final int INIFILE_MODE_ANT = 5;
  static final int INIFILE_MODE_PREORES = 6;
  static final int INIFILE_MODE_AMS = 7;
  static final int INIFILE_PASSWORD = 835;
  static final int INIFILE_TIME = 852;
  static final int INIFILE_URL = 856;
  static final int INIFILE_USERNAME = 857;
  /**
   * INI source settings. URL, charset, username and password are the ones kept across a reset when
   * mKeepApp is on; date and time are reset every time.
   */
  private static String dtIniDate;
  private static String dtIniTime;
  private static String dtIniSrc;
  private static String dtIniUser;
  private static String dtIniPass;
  private static String dtIniChs;
  //=====================================================================


  //== Instructions data ================================================
  static final int INSTR_CARD = 906;
  /**
   * INSTR_SIT, CARD, MAPS, SPEAK and TASKS hold signed order positions. doSortInstructions
   * rewrites them as a permutation of 1 to 5, keeping each sign.
   */
  static final int INSTR_LAN = 925;
  static final int INSTR_MAPS = 927;
  static final int INSTR_SINGLE = 943;
  static final int INSTR_SIT = 944;
  static final int INSTR_SPEAK = 945;
  static final int INSTR_TASKS = 950;
  static final int INSTR_TIMES = 953;
  private static boolean dtInstrCat;
  private static int dtInstrSit;
  /**
   * Order positions of the five instructions, with their signs; isInstrMaps reads dtInstrMaps.
   */
  private static int dtInstrCard;
  private static int dtInstrMaps;
  private static int dtInstrSpeak;
  private static int dtInstrTasks;
  private static int dtCompCorr;
  private static int dtCompTimes;
  private static boolean dtRaceLan;
  //=====================================================================


  //== Main Competition data ============================================
  static final int RACE_ACTIVE = 1401;
  /**
   * RACE_DATE, RACE_ID and RACE_NAME are valid both as scalars and as indexed entries. The scalar
   * form is the current race; the indexed form is an entry of the race list dtlRace.
   */
  static final int RACE_ASSIGN = 1404;
  static final int RACE_CHIP = 1408;
  static final int RACE_CHIP_NONE = 0;
  static final int RACE_CHIP_TOE_WR = 3;
  static final int RACE_CORRECTIONS = 1413;
  static final int RACE_CORR_NONE=0;  // corrections don't matter
  static final int RACE_CORR_LAST=1;  // only last correction value holds
  static final int RACE_CORR_FREE=2;  // corrections are free
  static final int RACE_COUNT = 1414;
  static final int RACE_DATE = 1415;
  static final int RACE_ID = 1423;
  static final int RACE_MODE = 1429;
  static final int RACE_NAME = 1430;
  static final int RACE_ON = 1432;
  static final int RACE_ORDER = 1433;
  static final int RACE_RECORDING = 1439;
  static final int RACE_TIME = 1452;
  static final int RACE_TIMES = 1453;
  static final int RACE_TYPE = 1454;
  static final int RACE_VAR = 1458;
  static final int RACE_TYPE_CLASSIC = 1;
  static final int RACE_TYPE_TEMPO = 2;
  static final int RACE_TYPE_SPRINT = 3;
  static final int RACE_TYPE_RELAY = 4;
  /**
   * Current-race values. dtRaceDate holds yyMMdd after setData normalizes it. dtRaceName has ';'
   * replaced by ','. dtRaceID has had forbidden characters removed if it failed validation.
   */
  private static String dtRaceDate;
  private static String dtRaceID;
  private static String dtRaceName;
  private static int dtRaceType;
  private static String dtRaceTime;
  private static boolean dtRaceActive;
  private static boolean dtRaceAsign;
  private static boolean dtRaceOn;
  private static boolean dtRaceVar;
  private static boolean dtRaceOrder;
  private static boolean dtRaceRecording;
  private static int dtRaceCnt;
  private static boolean dtRaceMode;
  private static int dtRaceChip;
  private static int dtRaceTimes;
  private static int dtCompCnt;
  //=====================================================================


  //== Sector data ======================================================
  static final int STATION_ACTIVE = 1801;
  /**
   * Station, course, punch, start and finish sectors all use SectorData and differ only in group.
   * Their indexed IDs address entries of dtlStation, dtlCourse, dtlPunch, dtlStart and dtlFinish
   * respectively.
   */
  static final int STATION_ANSWERS = 1803;
  static final int STATION_CLASS = 1810;
  static final int STATION_COMPLETE = 1811;
  static final int STATION_COUNT = 1814;
  static final int STATION_FLAGS = 1820;
  static final int STATION_ID = 1823;
  static final int STATION_IDX = 1824;
  static final int STATION_LIMIT = 1826;
  static final int STATION_MASTER = 1828;
  static final int STATION_NUM = 1831;
  static final int STATION_ON = 1832;
  static final int STATION_PENALTY = 1836;
  static final int STATION_SEEN = 1841;
  static final int STATION_TASKS = 1850;
  static final int STATION_VAR = 1858;
  static final int STATION_WARN = 1859;
  static final int STATION_ZERO = 1860;
  //---------------------------------------------------------------------
  static final int COURSE_ACTIVE = 401;
  /**
   * COURSE_ID is read and written through the course's mUnits text, not a number. COURSE_LIMIT
   * covers all four entries of mLimits, joined by ';'.
   */
  static final int COURSE_ANSWERS = 403;
  static final int COURSE_CLASS = 410;
  static final int COURSE_COMPLETE = 411;
  static final int COURSE_COUNT = 414;
  static final int COURSE_DIRTY = 416;
  static final int COURSE_FLAGS = 420;
  static final int COURSE_ID = 423;
  static final int COURSE_IDX = 424;
  static final int COURSE_LIMIT = 426;
  static final int COURSE_NUM = 431;
  static final int COURSE_ON = 432;
  static final int COURSE_PENALTY = 436;
  static final int COURSE_SEEN = 441;
  static final int COURSE_TASKS = 450;
  static final int COURSE_TIMES = 453;
  static final int COURSE_VAR = 458;
  static final int COURSE_ZERO = 460;
  //---------------------------------------------------------------------
  static final int PUNCH_ACTIVE = 1301;
  /**
   * PUNCH_ID, START_ID and FINISH_ID map to the sector's numeric Unit field, not to a text ID.
   */
  static final int PUNCH_CLASS = 1310;
  static final int PUNCH_COMPLETE = 1311;
  static final int PUNCH_COUNT = 1314;
  static final int PUNCH_DIRTY = 1316;
  static final int PUNCH_FLAGS = 1320;
  static final int PUNCH_ID = 1323;
  static final int PUNCH_IDX = 1324;
  static final int PUNCH_NUM = 1331;
  static final int PUNCH_ON = 1332;
  static final int PUNCH_SEEN = 1341;
  static final int PUNCH_TASKS = 1350;
  static final int PUNCH_UNIT = 1355;
  static final int PUNCH_ZERO = 1360;
  //---------------------------------------------------------------------
  static final int START_ACTIVE = 1601;
  static final int START_CLASS = 1610;
  static final int START_COMPLETE = 1611;
  static final int START_COUNT = 1614;
  static final int START_ID = 1623;
  static final int START_IDX = 1624;
  static final int START_NUM = 1631;
  static final int START_ON = 1632;
  static final int START_SEEN = 1641;
  static final int START_UNIT = 1655;
  //---------------------------------------------------------------------
  static final int FINISH_ACTIVE = 701;
  static final int FINISH_CLASS = 710;
  static final int FINISH_COMPLETE = 711;
  static final int FINISH_COUNT = 714;
  static final int FINISH_ID = 723;
  static final int FINISH_IDX = 724;
  static final int FINISH_NUM = 731;
  static final int FINISH_ON = 732;
  static final int FINISH_SEEN = 741;
  static final int FINISH_UNIT = 755;
  //---------------------------------------------------------------------
  private static int dtStationActive;
  private static int dtStationCnt;
  private static int dtStationIdx;
  private static int dtCourseActive;
  private static int dtCourseCnt;
  private static int dtCourseDirty;
  private static int dtCourseIdx;
  private static int dtPunchActive;
  private static int dtPunchCnt;
  private static int dtPunchIdx;
  private static int dtStartActive;
  private static int dtStartCnt;
  private static int dtFinishActive;
  private static int dtFinishCnt;
  //=====================================================================


  //== Last competitor data =============================================
  static final int LAST_ACTIVE = 1001;
  /**
   * LAST IDs describe the most recently handled competitor. LAST_NAME is also indexed: there it
   * addresses the last name seen at a sector of the list chosen by the current app mode.
   */
  static final int LAST_ANSWERS = 1003;
  static final int LAST_CHIP = 1008;
  static final int LAST_CLASS = 1010;
  static final int LAST_COMPLETE = 1011;
  static final int LAST_COUNT = 1014;
  static final int LAST_ID = 1023;
  static final int LAST_IDX = 1024;
  static final int LAST_LAN = 1025;
  static final int LAST_LIMIT = 1026;
  static final int LAST_MAPS = 1027;
  static final int LAST_MODE = 1029;
  static final int LAST_NAME = 1030;
  static final int LAST_NUM = 1031;
  static final int LAST_PRINT = 1038;
  static final int LAST_STAMP = 1046;
  static final int LAST_TEXT = 1051;
  static final int LAST_TIME = 1052;
  static final int LAST_TIMES = 1053;
  static final int LAST_URL = 1056;
  /**
   * dtLast holds the chip, class and name of the last competitor; the remaining LAST values are
   * kept in the separate fields listed here.
   */
  private static int dtLastActive;
  private static int dtLastCnt;
  private static int dtLastComplete;
  private static int dtLastIdx;
  private static int dtLastID;
  private static String dtLastLan;
  private static int dtLastLimit;
  private static String dtLastMaps;
  private static int dtLastMode;
  private static String dtLastNum;
  private static String dtLastPrint;
  private static String dtLastStamp;
  private static String dtLastURL;
  /**
   * Starts as null and is never written to the store, because setData marks it bNoSave. getLength
   * returns 0 for it until some text is set.
   */
  private static String dtLastText = null;
  //=====================================================================


  //== Logs and maps data ===============================================
  static final int LOGS_LIMIT = 1126;
  /**
   * LOGS_LIMIT only changes the Logs level and is not stored. The indexed MAPS_ZOOM, ANGLE,
   * CIRCULAR and COMPLETE values live in the station list, not in fields of this class.
   */
  static final int LOGS_URL = 1156;
  static final int MAPS_ANGLE = 1202;
  static final int MAPS_CIRCULAR = 1209;
  static final int MAPS_COMPLETE = 1211;
  static final int MAPS_EQUIDIST = 1219;
  static final int MAPS_SCALE = 1240;
  static final int MAPS_URL = 1256;
  static final int MAPS_ZOOM = 1261;
  private static String dtLogsURL;
  private static String dtMapsEquidist;
  private static String dtMapsScale;
  private static String dtMapsURL;
  //=====================================================================


  //== Results data =====================================================
  static final int RESULTS_ANSWERS = 1503;
  /**
   * RESULTS_ANSWERS is held in dtResOnline and RESULTS_MODE in dtResFull. RESULTS_LIMIT is an
   * indexed value with exactly two slots.
   */
  static final int RESULTS_CHARSET = 1507;
  static final int RESULTS_COMPLETE = 1511;
  static final int RESULTS_COUNT = 1514;
  static final int RESULTS_DIRTY = 1516;
  static final int RESULTS_LIMIT = 1526;
  static final int RESULTS_MASTER = 1528;
  static final int RESULTS_MODE = 1529;
  static final int RESULTS_PASSWORD = 1535;
  static final int RESULTS_PRELIMINARY = 1537;
  static final int RESULTS_URL = 1556;
  static final int RESULTS_USERNAME = 1557;
  private static int dtResCnt;
  private static boolean dtResOnline;
  private static boolean dtResFull;
  private static boolean dtResMaster;
  private static boolean dtResComplete;
  private static boolean dtResDirty;
  private static boolean dtResPrelim;
  private static String dtResURL;
  private static String dtResChs;
  private static String dtResUser;
  private static String dtResPass;
  /**
   * Two slots, allocated in doAllocate; RESULTS_LIMIT accepts only indexes 0 and 1.
   */
  private static int[] dtaResLimit;
  //=====================================================================


  //== Startlist data ===================================================
  static final int STARTLIST_CHARSET = 1707;
  /**
   * Startlist source settings. In server mode printIniFile replaces the URL and charset with
   * values built from the host and port.
   */
  static final int STARTLIST_FORMAT = 1722;
  static final int STARTLIST_MODE = 1729;
  static final int STARTLIST_URL = 1756;
  private static int dtStartMode;
  private static String dtStartSrc;
  private static String dtStartFmt;
  private static String dtStartChs;
  //=====================================================================


  //== Internal classes =================================================
  private static ArrayList<ClassData> dtlClass;                     // List of classes
  /**
   * Sector lists. newSector and checkArray create each entry with the list size at that moment as
   * its constructor argument, and only ever append.
   */
  private static ArrayList<SectorData> dtlStation, dtlCourse, dtlPunch, dtlStart, dtlFinish;
  //---------------------------------------------------------------------
  private static ArrayList<CompData> dtlComp = null;                // List of competitors
  /**
   * doAllocate recreates dtLast and the three arrays below each time it runs. dtaLastTime has
   * slots 0 and 1. The other two arrays have MAX_TASKS+1 slots and are used from index 1.
   */
  private static CompData dtLast;                         // last analyzed competitor
  private static int[] dtaLastTime;                         //      times
  private static int[] dtaLastTimes;                        //      best tasks time
  private static String[] dtaLastAnswers;                   //      puzzle answers
  //---------------------------------------------------------------------
  private static ArrayList<RaceListData> dtlRace;                  // List of races
  //---------------------------------------------------------------------
  private static ArrayList<DeviceData> dtlDevice, cdlDevice;        // List of Devices, internal Devices
  //=====================================================================


  //-----------------------------------------------------------------------
  private static String wG(int nGroup) {
    // Reverse of the group constants. Unknown numbers give null, which getPrefsName would print as
    // "null" inside a preference name.
    switch (nGroup) {
      case gAPP: return "APP";
      case gAUTH: return "AUTH";
      case gCLASS: return "CLASS";
      case gCOMP: return "COMP";
      case gCOURSE: return "COURSE";
      case gDEVICE: return "DEVICE";
      case gEVENT: return "EVENT";
      case gFINISH: return "FINISH";
      case gINIFILE: return "INIFILE";
      case gINSTR: return "INSTR";
      case gLAST: return "LAST";
      case gLOGS: return "LOGS";
      case gMAPS: return "MAPS";
      case gPUNCH: return "PUNCH";
      case gRACE: return "RACE";
      case gRESULTS: return "RESULTS";
      case gSTART: return "START";
      case gSTARTLIST: return "STARTLIST";
      case gSTATION: return "STATION";
      default: return null;
    }
  }


  //-----------------------------------------------------------------------
  public static int cG(String pcGroup) {
    // Scans down from nG-1 and stops at the first group whose name equals pcGroup, returning its
    // number. If the loop runs past 0 it returns -1. The match is case-sensitive and pcGroup must
    // not be null; for example cG("CLASS") returns 2.
    int i = nG;
    while (--i >= 0 && !pcGroup.equals(wG(i))) {}
    return i;
  }


  //-----------------------------------------------------------------------
  public static String wK(int nKey) {
    // Maps a key number to its name, shared by all groups. 0 (kNULL) and unknown numbers return
    // null.
    switch (nKey) {
      case kACTIVE: return "ACTIVE";
      case kANGLE: return "ANGLE";
      case kANSWERS: return "ANSWERS";
      case kASSIGN: return "ASSIGN";
      case kBT: return "BT";
      case kCARD: return "CARD";
      case kCHARSET: return "CHARSET";
      case kCHIP: return "CHIP";
      case kCIRCULAR: return "CIRCULAR";
      case kCLASS: return "CLASS";
      case kCOMPLETE: return "COMPLETE";
      case kCONFIRM: return "CONFIRM";
      case kCORRECTIONS: return "CORRECTIONS";
      case kCOUNT: return "COUNT";
      case kDATE: return "DATE";
      case kDIRTY: return "DIRTY";
      case kDND: return "DND";
      case kDOUBLECLICK: return "DOUBLECLICK";
      case kEQUIDIST: return "EQUIDIST";
      case kFLAGS: return "FLAGS";
      case kFLIGHTWARN: return "FLIGHTWARN";
      case kFORMAT: return "FORMAT";
      case kID: return "ID";
      case kIDX: return "IDX";
      case kLAN: return "LAN";
      case kLIMIT: return "LIMIT";
      case kMAPS: return "MAPS";
      case kMASTER: return "MASTER";
      case kMODE: return "MODE";
      case kNAME: return "NAME";
      case kNUM: return "NUM";
      case kON: return "ON";
      case kORDER: return "ORDER";
      case kORIENT: return "ORIENT";
      case kPASSWORD: return "PASSWORD";
      case kPENALTY: return "PENALTY";
      case kPRELIMINARY: return "PRELIMINARY";
      case kPRINT: return "PRINT";
      case kRECORDING: return "RECORDING";
      case kSCALE: return "SCALE";
      case kSEEN: return "SEEN";
      case kSET: return "SET";
      case kSINGLE: return "SINGLE";
      case kSIT: return "SIT";
      case kSPEAK: return "SPEAK";
      case kSTAMP: return "STAMP";
      case kSTATIONS: return "STATIONS";
      case kSTORAGE: return "STORAGE";
      case kSUBCLASS: return "SUBCLASS";
      case kTASKS: return "TASKS";
      case kTEXT: return "TEXT";
      case kTIME: return "TIME";
      case kTIMES: return "TIMES";
      case kTYPE: return "TYPE";
      case kUNIT: return "UNIT";
      case kURL: return "URL";
      case kUSERNAME: return "USERNAME";
      case kVAR: return "VAR";
      case kWARN: return "WARN";
      case kZERO: return "ZERO";
      case kZOOM: return "ZOOM";
      default: return null;
    }
  }


  //-----------------------------------------------------------------------
  public static int cK(String pcKey) {
    // Same downward scan as cG, over keys 61 to 0. Key 0 maps to null, which no text equals, so an
    // unknown name returns -1; for example cK("ID") returns 23.
    int i = nK;
    while (--i >= 0 && !pcKey.equals(wK(i))) {}
    return i;
  }


  //-----------------------------------------------------------------------
  public static boolean isReady() {
    // True from the first doAllocate onwards; code outside this class can test it before touching
    // any value.
    return mReady;
  }


  //-----------------------------------------------------------------------
  private static void log(int nLevel, int nOffset, String pcFormat, Object... paValues) {
    // Builds a message prefixed with the class name and offset, such as "Dator[0]: Retrieved value
    // ...". The caller's placeholders survive this first String.format because pcFormat is
    // inserted as a plain %s argument; paValues are then passed on to Logs.println. The whole step
    // is skipped when the level is off.
    if (Logs.isLevelOn(nLevel)) {
      Logs.println(nLevel, "YQ-ANT", String.format("%s[%d]: %s",
                    NAME, nOffset, pcFormat), paValues);
    }
  }

  private static void log(int nLevel, String pcFormat, Object... paValues) {
    // Uses offset 0 for callers that have no position to report.
    log(nLevel, 0, pcFormat, paValues);
  }


  //-----------------------------------------------------------------------
  // Values of password keys are never written to the log
  private static String logValue(int nID, String pcValue) {
    // Compares only the key part (nID % 100), so INIFILE_PASSWORD, RESULTS_PASSWORD and
    // AUTH_PASSWORD are all replaced by "***" whatever their group.
    return (nID % 100 == kPASSWORD) ? "***" : pcValue;
  }


  //-----------------------------------------------------------------------
  static void doInitialize(Main pMain) {
    // Needs a Main instance for its resources, content resolver and preferences. Runs in order:
    // limits, date format, device ID, version fields, then the store. A second call in the same
    // process reuses the open store and only reloads it if the lists were never allocated.
    Resources pRes;

    pRes = pMain.getResources();
    // The limits must be read before the store is opened, because doAllocate, reached through
    // doReset below, sizes the task arrays from MAX_TASKS.
    MAX_STATION_NUMBER = pRes.getInteger(R.integer.station_max_num);
    MAX_TASKS = pRes.getInteger(R.integer.station_max_tasks);

    // Created here rather than when the class loads, so RACE_DATE normalization in setData depends
    // on this call having run.
    mDateFmt = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
    // The device ID is computed once per process; later calls keep the first value.
    if (mAndroidID == null) {
      mAndroidID = Settings.Secure.getString(
    		  pMain.getContentResolver(), Settings.Secure.ANDROID_ID);
      // Left-pads the ID with sixteen zeros and keeps the last sixteen characters. A short ID such
      // as "abc" becomes thirteen zeros followed by "abc"; an ID longer than sixteen characters
      // loses its leading characters.
      mAndroidID = "0000000000000000" + mAndroidID;
      mAndroidID = mAndroidID.substring(mAndroidID.length() - 16);
    }

    try {
      // Removes everything from the first '-' onward, so "5.3-trail" becomes "5.3".
      APP_VERSION = "5.3-trail".replaceFirst("-.*", "");
      APP_BUILD = Integer.toString(5030006);
      // The build time is a fixed epoch-millisecond constant, formatted with the yyMMddHHmm
      // pattern in the device's default time zone.
      APP_DATE = mDateFmt.format(new Date(1792484280548L));
      APP_TRAIL = true;
      log(Log.INFO, "Initializing, %s %s (%d groups, %d keys)",
          pMain.getPackageName(), APP_BUILD,
          nG, nK);
    } catch (Exception e) {
      // Placeholder version texts used if anything above throws. APP_TRAIL keeps whatever value it
      // had.
      APP_VERSION = "4.?";
      APP_BUILD = "4?";
      APP_DATE = "";
      log(Log.INFO, "Initializing, %s %s (%d groups, %d keys)",
          pMain.getPackageName(), APP_BUILD,
          nG, nK);
    }

    // First call in this process: sets Main.smContext and opens the store in mode 0, which is
    // Context.MODE_PRIVATE.
    if (mShPref == null) {
      log(Log.INFO, "Opening Shared Preference");
      Main.smContext = pMain;
      mShPref = pMain.getSharedPreferences(PREFS_NAME, 0);
      String pcVersion = mShPref.getString("DATA_VERSION", "");
      // A matching version loads everything (boot=true). A mismatch wipes the store and writes
      // defaults, keeping nothing, because app, all and auth are all true.
      if (pcVersion.equals(DATA_VERSION)) {
        doReset(true, true, true, true);
      } else {
        log(Log.WARN, "Shared Preference Data has an old version (%s)", pcVersion);
        doReset(false, true, true, true);
      }
    } else if (!mReady) {
      // The store is already open but doAllocate never completed, so all data is rebuilt from
      // defaults instead of loaded.
      log(Log.WARN, "Shared Preference is not ready!");
      doReset(false, true, true, true);
    } else {
      log(Log.INFO, "Shared Preference already opened");
    }
  }


  //-----------------------------------------------------------------------
  private static void doAllocate(boolean all) {
    // Zeroes the sector, class and race counters and recreates their lists, so afterwards the
    // class list holds only class #0. The competitor list and dtCompCnt survive when all is false
    // and a list already exists.
    log(Log.DEBUG, "Allocating Dator arrays");
    dtFinishActive = 0;
    dtFinishCnt = 0;
    dtPunchActive = 0;
    dtPunchCnt = 0;
    dtStartActive = 0;
    dtStartCnt = 0;
    dtCourseActive = 0;
    dtCourseCnt = 0;
    dtStationActive = 0;
    dtStationCnt = 0;
	dtClassCnt = 0;
    dtlClass = new ArrayList<>();
    dtlStation = new ArrayList<>();
    dtlCourse = new ArrayList<>();
    dtlPunch = new ArrayList<>();
    dtlStart = new ArrayList<>();
    dtlFinish = new ArrayList<>();
    if (all || (dtlComp==null)) {
      dtCompCnt = 0;
      dtlComp = new ArrayList<>();
    }
    dtRaceCnt = 0;
    dtlRace = new ArrayList<>();
    dtlDevice = new ArrayList<>();

    // dtLast and the three arrays are replaced by new objects, so any reference taken to the old
    // ones no longer follows later setData calls.
    dtLast = new CompData();
    dtaLastTime = new int[2];
    // One slot more than MAX_TASKS because task values start at index 1, as the LAST_ANSWERS and
    // LAST_TIMES loops in doReset and clearAll show.
    dtaLastTimes = new int[MAX_TASKS+1];
    dtaLastAnswers = new String[MAX_TASKS+1];

    dtaResLimit = new int[2];

    // internal database of NFC positions of known devices
    cdlDevice = new ArrayList<>();
    // Built-in table mapping device models to NFC angles, rebuilt on each allocation.
    // searchIntArray consults it only after the dtlDevice list loaded from the store.
    cdlDevice.add(new DeviceData("Google/Pixel 2",              NFCPOS_C));
    cdlDevice.add(new DeviceData("HMD Global/Nokia 3.1",        NFCPOS_T));
    cdlDevice.add(new DeviceData("HMD Global/TA-1020",          NFCPOS_T));
    cdlDevice.add(new DeviceData("HMD Global/TA-1024",          NFCPOS_T));
    cdlDevice.add(new DeviceData("HUAWEI/PRA-LX1",              NFCPOS_TL));
    cdlDevice.add(new DeviceData("HUAWEI/LLD-L31",              NFCPOS_TL));
    cdlDevice.add(new DeviceData("HUAWEI/HUAWEI CAN-L11",       NFCPOS_TL));
    cdlDevice.add(new DeviceData("LGE/Nexus 5X",                NFCPOS_C));
    cdlDevice.add(new DeviceData("LGE/LM-K410",                 NFCPOS_T));
    cdlDevice.add(new DeviceData("moto g(9) play",              NFCPOS_T));
    cdlDevice.add(new DeviceData("samsung/GT-I9195I",           NFCPOS_C));
    cdlDevice.add(new DeviceData("samsung/SM-A320FL",           NFCPOS_C));
    cdlDevice.add(new DeviceData("samsung/SM-A405FN",           NFCPOS_T));
    cdlDevice.add(new DeviceData("samsung/SM-A520F",            NFCPOS_C));
    cdlDevice.add(new DeviceData("samsung/SM-A525F",            NFCPOS_T));
    cdlDevice.add(new DeviceData("samsung/SM-A605FN",           NFCPOS_T));
    cdlDevice.add(new DeviceData("samsung/SM-J320FN",           NFCPOS_C));
    cdlDevice.add(new DeviceData("samsung/SM-G965F",            NFCPOS_C));
    cdlDevice.add(new DeviceData("Sony/Xperia Z1 Compact",      NFCPOS_T));
    cdlDevice.add(new DeviceData("Sony/G8342",                  NFCPOS_T));
    cdlDevice.add(new DeviceData("Sony/I4312",                  NFCPOS_T));

    // Must be set before the setData calls below, because setData throws while mReady is false.
    mReady = true;

    // allocation of standard elements (class #0)
    setData(CLASS_NAME, 0, "");
    // Writing index 0 makes checkArray create class #0, the standard class that getClass(0)
    // returns. Both calls also write empty CLASS.NAME[0] and CLASS.ID[0] entries to the store.
    setData(CLASS_ID, 0, "");
  }


  //-----------------------------------------------------------------------
  static void doReset(boolean boot, boolean app, boolean all, boolean auth) {
    // boot=true loads values from the store. boot=false wipes the store down to the version marker
    // and applies defaults. When app or auth is false, those settings are kept: after a wipe they
    // are written back from memory, and during a load they are left as they are. all is passed to
    // doAllocate and decides whether the competitor list is recreated.
    if (boot) {
      log(Log.INFO, "Loading preferences (app=%s, comp=%s, auth=%s)", app, all, auth);
    } else {
      log(Log.INFO, "Resetting preferences (app=%s, comp=%s, auth=%s)", app, all, auth);
      // clear() is committed before the version marker is written. commit() is synchronous, so the
      // store is empty apart from the marker when the loop below starts writing defaults.
      SharedPreferences.Editor pEditor = mShPref.edit();
      pEditor.clear();
      pEditor.commit();
      pEditor.putString("DATA_VERSION", DATA_VERSION);
      pEditor.commit();
    }
    log(Log.INFO, "Shared Preference Data has version %s",
                   mShPref.getString("DATA_VERSION",""));
    // The lists must exist before any resetPref, since setData throws and indexes into them.
    doAllocate(all);

    // mLoading chooses stored values over defaults inside resetPref for the rest of this call. The
    // two keep flags decide which groups of keys are skipped.
    mLoading = boot;
    mKeepApp = !app;
    mKeepAuth = !auth;
    mVerbose = false;

    //=== Global values ============================
    resetPref(APP_MODE);
    // APP_MODE was loaded just above. Its value decides which sector list receives the per-sector
    // LAST_NAME values in the loops further down.
    resetPref(APP_DND);
    resetPref(APP_SET);
    resetPref(APP_BT);
    resetPref(APP_RECORDING);
    // When app data is not kept, these keys are loaded or reset. Otherwise, after a wipe, their
    // in-memory values are written back to the cleared store; during a load they are left
    // untouched.
    if (!mKeepApp) {
       resetPref(APP_STORAGE);
       resetPref(APP_LAN);
       resetPref(APP_ORIENT);
       resetPref(APP_PRINT);
       resetPref(APP_CONFIRM);
       resetPref(APP_DOUBLECLICK);
       resetPref(APP_FLIGHTWARN);
       resetPref(APP_MASTER);
    }
    else if (!mLoading) {
       savePref(APP_STORAGE);
       savePref(APP_LAN);
       savePref(APP_ORIENT);
       savePref(APP_PRINT);
       savePref(APP_CONFIRM);
       savePref(APP_DOUBLECLICK);
       savePref(APP_FLIGHTWARN);
       savePref(APP_MASTER);
    }
    //===============================================

    //=== Global data ==============================
    resetPref(AUTH_ON);
    // AUTH_ON above and AUTH_PASSWORD here are loaded or reset on every call. mKeepAuth covers
    // only the results credentials further down.
    resetPref(AUTH_PASSWORD);
    resetPref(INSTR_SINGLE);
    resetPref(INSTR_SIT);
    resetPref(INSTR_CARD);
    resetPref(INSTR_MAPS);
    resetPref(INSTR_SPEAK);
    resetPref(INSTR_TASKS);
    resetPref(RACE_CORRECTIONS);
    resetPref(INSTR_TIMES);
    // INI source settings follow the same keep rule as the app settings above.
    if (!mKeepApp) {
      resetPref(INIFILE_URL);
      resetPref(INIFILE_CHARSET);
      resetPref(INIFILE_USERNAME);
      resetPref(INIFILE_PASSWORD);
    }
    else if (!mLoading) {
      savePref(INIFILE_URL);
      savePref(INIFILE_CHARSET);
      savePref(INIFILE_USERNAME);
      savePref(INIFILE_PASSWORD);
    }
    // INI date and time, all race values and the instruction language are loaded or reset on every
    // call.
    resetPref(INIFILE_DATE);
    resetPref(INIFILE_TIME);
    resetPref(RACE_ON);
    resetPref(RACE_ACTIVE);
    resetPref(RACE_MODE);
    resetPref(RACE_ID);
    resetPref(RACE_DATE);
    resetPref(RACE_TIME);
    resetPref(RACE_NAME);
    resetPref(RACE_TIMES);
    resetPref(RACE_TYPE);
    resetPref(RACE_ORDER);
    resetPref(RACE_CHIP);
    resetPref(RACE_ASSIGN);
    resetPref(RACE_RECORDING);
    resetPref(RACE_VAR);
	resetPref(INSTR_LAN);
    resetPref(STARTLIST_MODE);
    resetPref(STARTLIST_URL);
    resetPref(STARTLIST_CHARSET);
    resetPref(STARTLIST_FORMAT);
    resetPref(RESULTS_URL);
    resetPref(RESULTS_CHARSET);
    // Results credentials are kept unless auth was requested, using the same save-back rule as the
    // app settings.
    if (!mKeepAuth) {
      resetPref(RESULTS_USERNAME);
      resetPref(RESULTS_PASSWORD);
    }
    else if (!mLoading) {
      savePref(RESULTS_USERNAME);
      savePref(RESULTS_PASSWORD);
    }
    // RESULTS_MODE defaults to "1", meaning true, on a reset. Every other key defaults to "",
    // which setData turns into false, 0 or empty text. RACE_DATE is the exception: "" becomes
    // today's yyMMdd.
    resetPref(RESULTS_MODE, "1");
    resetPref(RESULTS_COUNT);
    resetPref(RESULTS_COMPLETE);
    resetPref(RESULTS_MASTER);
    resetPref(RESULTS_PRELIMINARY);
    resetPref(RESULTS_ANSWERS);
    resetPref(RESULTS_DIRTY);
    resetPref(LOGS_URL);
    //------------------------------------
    for (int i = 0; i < 2; ++i) {
      // Handles both slots of the two-slot dtaResLimit array.
      resetPref(RESULTS_LIMIT, i);
    }
    // The count is loaded before the loop, so the loop visits exactly the entries the store says
    // exist. On a reset the count is 0 and the loop does nothing.
    resetPref(RACE_COUNT);
    for (int i = 0; i < dtRaceCnt; ++i) {
      resetPref(RACE_NAME, i);
      resetPref(RACE_ID, i);
      resetPref(RACE_DATE, i);
    }
    //==============================================

    //=== Class data ===============================
    resetPref(CLASS_COUNT);
    // Runs from 0 to dtClassCnt inclusive: class #0 plus the stored classes. COMP_COUNT here is
    // the indexed per-class competitor count. On a reset dtClassCnt is 0, so only class #0 is
    // reset.
    for (int i = 0; i <= dtClassCnt; ++i) {
      resetPref(CLASS_NAME, i);
      resetPref(CLASS_ID, i);
      resetPref(CLASS_VAR, i);
      resetPref(CLASS_TIMES, i);
      resetPref(COMP_COUNT, i);
    }
    resetPref(MAPS_URL);
    resetPref(MAPS_SCALE);
    resetPref(MAPS_EQUIDIST);
    resetPref(LAST_MAPS);
    //==============================================

    //=== Station data =============================
    resetPref(STATION_COUNT);
    // Zeroed before the loop because each STATION_ON loaded as true adds one to it inside setData.
    dtStationActive = 0;
    for (int i = 0; i < dtStationCnt; ++i) {
      resetPref(STATION_CLASS, i);
      resetPref(STATION_NUM, i);
      resetPref(STATION_VAR, i);
      resetPref(STATION_ON, i);
      resetPref(STATION_MASTER, i);
      resetPref(STATION_TASKS, i);
      resetPref(STATION_FLAGS, i);
      resetPref(STATION_ZERO, i);
      resetPref(STATION_LIMIT, i);
      resetPref(STATION_PENALTY, i);
      resetPref(STATION_WARN, i);
      resetPref(STATION_ANSWERS, i);
      resetPref(MAPS_ZOOM, i);
      resetPref(MAPS_ANGLE, i);
      resetPref(MAPS_COMPLETE, i);
      resetPref(MAPS_CIRCULAR, i);
      resetPref(STATION_COMPLETE, i);
      // Only modes 1 to 3 load per-station LAST_NAME here. The course and punch loops handle
      // COURSE and PUNCH-or-higher modes, the same lists setData writes LAST_NAME to for each
      // mode.
      if ((dtAppMode > APP_MODE_UNKNOWN) && (dtAppMode < APP_MODE_COURSE)) {
         resetPref(LAST_NAME, i);
      }
    }
    //==============================================

    //=== Course data ==============================
    resetPref(COURSE_COUNT);
    dtCourseActive = 0;
    for (int i = 0; i < dtCourseCnt; ++i) {
      resetPref(COURSE_CLASS, i);
      resetPref(COURSE_NUM, i);
      resetPref(COURSE_VAR, i);
      resetPref(COURSE_ON, i);
      resetPref(COURSE_TASKS, i);
      resetPref(COURSE_FLAGS, i);
      resetPref(COURSE_ZERO, i);
      resetPref(COURSE_LIMIT, i);
      resetPref(COURSE_PENALTY, i);
      resetPref(COURSE_ANSWERS, i);
      resetPref(COURSE_ID, i);
      resetPref(COURSE_TIMES, i);
      resetPref(COURSE_COMPLETE, i);
      // In COURSE mode the per-sector last names belong to the course list.
      if (dtAppMode == APP_MODE_COURSE) {
        resetPref(LAST_NAME, i);
      }
    }
    resetPref(COURSE_DIRTY);
    //==============================================

    //=== Punch data ===============================
    resetPref(PUNCH_COUNT);
    dtPunchActive = 0;
    for (int i = 0; i < dtPunchCnt; ++i) {
      resetPref(PUNCH_CLASS, i);
      resetPref(PUNCH_NUM, i);
      resetPref(PUNCH_ID, i);
      resetPref(PUNCH_ON, i);
      resetPref(PUNCH_TASKS, i);
      resetPref(PUNCH_FLAGS, i);
      resetPref(PUNCH_ZERO, i);
      resetPref(PUNCH_COMPLETE, i);
      // PUNCH and every higher mode (START, FINISH, READOUT) keep per-sector LAST_NAME in the
      // punch list.
      if (dtAppMode >= APP_MODE_PUNCH) {
        resetPref(LAST_NAME, i);
      }
    }
    //==============================================

    //=== Start data ===============================
    resetPref(START_COUNT);
    for (int i = 0; i < dtStartCnt; ++i) {
      resetPref(START_CLASS, i);
      resetPref(START_NUM, i);
      resetPref(START_ID, i);
      resetPref(START_ON, i);
      resetPref(START_COMPLETE, i);
    }
    //==============================================

    //=== Finish data ==============================
    resetPref(FINISH_COUNT);
    for (int i = 0; i < dtFinishCnt; ++i) {
      resetPref(FINISH_CLASS, i);
      resetPref(FINISH_NUM, i);
      resetPref(FINISH_ID, i);
      resetPref(FINISH_ON, i);
      resetPref(FINISH_COMPLETE, i);
    }
    //==============================================

    //=== Competitor data ==========================
    resetPref(COMP_COUNT);
    // Rebuilds competitors 0 to dtCompCnt-1 from the store, growing the competitor list through
    // checkArray for each index.
    for (int i = 0; i < dtCompCnt; ++i) {
      resetPref(COMP_CLASS, i);
      resetPref(COMP_VAR, i);
      resetPref(COMP_CHIP, i);
      resetPref(COMP_NAME, i);
      resetPref(COMP_NUM, i);
      resetPref(COMP_ID, i);
      resetPref(COMP_SUBCLASS, i);
      resetPref(COMP_TIME, i);
    }
    //==============================================

    //=== Last data ================================
    resetPref(LAST_MODE);
    // The last-competitor state is loaded or reset on every call. LAST_COUNT comes before the loop
    // below because that loop's bound depends on it.
    resetPref(LAST_ACTIVE);
    resetPref(LAST_IDX);
    resetPref(LAST_NAME);
    resetPref(LAST_CHIP);
    resetPref(LAST_CLASS);
    resetPref(LAST_LAN);
    resetPref(LAST_NUM);
    resetPref(LAST_LIMIT);
    resetPref(LAST_PRINT);
    resetPref(LAST_STAMP);
    resetPref(LAST_COUNT);
    // Both time slots, 0 and 1, are handled explicitly. Answers and task times use 1 to dtLastCnt,
    // so dtLastCnt must not exceed MAX_TASKS or the arrays overflow.
    resetPref(LAST_TIME, 0);
    resetPref(LAST_TIME, 1);
    for (int i = 1; i <= dtLastCnt; ++i) {
      resetPref(LAST_ANSWERS, i);
      resetPref(LAST_TIMES, i);
    }
    resetPref(LAST_COMPLETE);
    //==============================================

    //=== Index data ===============================
    resetPref(STATION_IDX);
    // Saved selection indexes for stations and courses; they are scalars, not list entries.
    resetPref(COURSE_IDX);
    //==============================================

    //=== Device data ==============================
    int i = 0;
    // Loads devices until the first empty model name. Each resetPref(DEVICE_NAME, i) grows
    // dtlDevice by one, and the entry holding the empty name is removed before the loop ends. On a
    // reset the first name is "", so the list ends up empty.
    do {
      resetPref(DEVICE_NAME, i);
      if (dtlDevice.get(i).mModel.isEmpty()) {
        dtlDevice.remove(i);
        break;
      }
      resetPref(DEVICE_CHIP, i);
      ++i;
    } while (true);
    // Runs after the instruction values are loaded, so their stored order is normalized. When
    // INSTR_SIT is 0, the default order is applied instead.
    doSortInstructions();
    //==============================================

    mKeepAuth = false;
    // Restores the defaults for calls outside doReset: keep flags off, save logging on and
    // mLoading true.
    mKeepApp = false;
    mVerbose = true;
    mLoading = true;
  }


  //-----------------------------------------------------------------------
  private static String getPrefsName(int nGroup, int nKey, int nIndex) {
    // An index other than -1 is added in brackets: group 2, key 30, index 5 gives "CLASS.NAME[5]".
    // Index -1 marks a scalar: group 2, key 14 gives "CLASS.COUNT".
    return (nIndex != -1)
        ? String.format("%s.%s[%d]", wG(nGroup), wK(nKey), nIndex)
        : String.format("%s.%s", wG(nGroup), wK(nKey));
  }


  //-----------------------------------------------------------------------
  private static String getPref(String pcName) {
    // A missing key comes back as "", never null, so callers cannot tell an absent key from an
    // empty stored value.
    String pcValue = mShPref.getString(pcName, null);
    // Passwords are recognized by their preference name. Only the log line is masked; the returned
    // value is unchanged.
    boolean bSecret = pcName.contains("." + wK(kPASSWORD));
    log(Log.VERBOSE, "Getting Preference %s: %s", pcName,
        pcValue==null? "null": (bSecret? "***": pcValue));
    return pcValue==null? "": pcValue;
  }


  //-----------------------------------------------------------------------
  private static String getPref(int nID) {
    // Splits the ID into group and key: 1423 becomes group 14, key 23, read as "RACE.ID".
    return getPref(getPrefsName(nID/100, nID%100, -1));
  }


  //-----------------------------------------------------------------------
  private static String getPref(int nID, int nIndex) {
    return getPref(getPrefsName(nID/100, nID%100, nIndex));
  }


  //-----------------------------------------------------------------------
  private static void resetPref(int nID, String pcValue) {
    int nGroup = nID/100;
    // A loaded value goes through setData like any other. It is validated, converted, and written
    // straight back under the same name.
    setData(nID, mLoading ? getPref(nID) : pcValue);
  }


  //-----------------------------------------------------------------------
  private static void resetPref(int nID) {
    // "" is the default. setData turns it into false, 0 or empty text, depending on the type
    // checkCode reports.
    resetPref(nID, "");
  }


  //-----------------------------------------------------------------------
  private static void resetPref(int nID, int nIndex) {
    // Indexed form. There is no custom default, so a reset always writes "".
    setData(nID, nIndex, mLoading ? getPref(nID, nIndex) : "");
  }


  //-----------------------------------------------------------------------
  private static void printPref(int nID) {
    // Prints the current in-memory value as text, as getStr returns it.
    printPref(nID, getStr(nID));
  }


  //-----------------------------------------------------------------------
  private static void printPref(int nID, String pcValue) {
    String pcGroup, pcKey;  // printable group name and data
    int nGroup = nID/100;
    int nKey = nID%100;

    // Empty text and a literal "0" are skipped, so zero numbers are left out of the output. Flags
    // read through getStr come out as "true" or "false" and are printed either way.
    if (pcValue.isEmpty() || pcValue.equals("0")) {
      return;
    }

    pcGroup = wG(nGroup);
    pcKey = wK(nKey);
    log(Log.VERBOSE, "Printing %s.%s=%s", pcGroup, pcKey, logValue(nID, pcValue));

    // A "[GROUP]" header is written only when the group differs from the last printed line. In
    // printIniFile, a printed RACE_CORRECTIONS placed between INSTR keys therefore produces an
    // [INSTR] section, a [RACE] section and then a second [INSTR] section.
    if (nGroup != mLastGrp) {
      mOutputBuffer.append(mNL).append("[").append(pcGroup).append("]").append(mNL);
      mLastGrp = nGroup;
    }
    mOutputBuffer.append(pcKey).append("=").append(pcValue).append(mNL);
  }


  //-----------------------------------------------------------------------
  private static void printPref(int nID, int nIndex) {
    String pcValue;
    int nGroup = nID / 100;
    int nKey = nID % 100;

    pcValue = getStr(nID, nIndex);
    // Unlike the scalar form, this also skips a null value.
    if (pcValue == null || pcValue.isEmpty() || pcValue.equals("0")) {
      return;
    }

    // A new header "[GROUP index]", for example "[DEVICE 2]", is written when either the group or
    // the index changes. printPrefGroup sets both trackers, so keys printed right after a custom
    // header reuse it.
    if (nGroup != mLastGrp || nIndex != mLastIdx) {
      mOutputBuffer.append(mNL).append("[")
          .append(wG(nGroup)).append(" ").append(nIndex).append("]").append(mNL);
      mLastGrp = nGroup;
      mLastIdx = nIndex;
    }
    mOutputBuffer.append(wK(nKey)).append("=").append(pcValue).append(mNL);
  }


  //-----------------------------------------------------------------------
  private static void printPrefGroup(int nGroup, int nIndex, String pcClass, String pcName) {
    // Writes a header with an optional class prefix, for example "[COURSE H21/3]", or "[COURSE 3]"
    // when the class text is empty. It records group and index so the next printPref(nID, nIndex)
    // calls for the same entry add no second header.
    mOutputBuffer.append(mNL).append("[").append(wG(nGroup)).append(" ");
    if ((pcClass!=null) && (!pcClass.isEmpty())) {
      mOutputBuffer.append(pcClass).append("/");
    }
    mOutputBuffer.append(pcName).append("]").append(mNL);
    mLastGrp = nGroup;
    mLastIdx = nIndex;
  }


  //-----------------------------------------------------------------------
  private static void printPrefGroup(int nGroup, int nIndex, String pcName) {
    // Writes a header with one optional name, for example "[CLASS Men]". With a null or empty name
    // it writes just "[CLASS]".
    mOutputBuffer.append(mNL).append("[").append(wG(nGroup));
    if (pcName!=null && !pcName.isEmpty()) {
      mOutputBuffer.append(" ").append(pcName);
    }
    mOutputBuffer.append("]").append(mNL);
    mLastGrp = nGroup;
    mLastIdx = nIndex;
  }


  //***********************************************************************
  // Recognize (non)existing elements, categories and data types
  //***********************************************************************
  public static DataType checkCode(int nID, boolean bScalar) {
    // Table of which IDs exist and how they can be addressed. bScalar true asks about the value
    // without an index; false asks about an indexed entry. NONE means that combination does not
    // exist, and every typed getter and setter then throws IllegalArgumentException. A new ID
    // needs a case here as well as in the get and set switches.
    switch (nID) {
      case APP_BT:
        return bScalar? DataType.INT : DataType.NONE;
      case APP_CONFIRM:
        return bScalar? DataType.FLAG : DataType.NONE;
      case APP_DND:
        return bScalar? DataType.INT : DataType.NONE;
      case APP_DOUBLECLICK:
        return bScalar? DataType.FLAG : DataType.NONE;
      case APP_FLIGHTWARN:
        return bScalar? DataType.FLAG : DataType.NONE;
      case APP_LAN:
        return bScalar? DataType.STRING : DataType.NONE;
      case APP_MASTER:
        return bScalar? DataType.FLAG : DataType.NONE;
      case APP_MODE:
        return bScalar? DataType.INT : DataType.NONE;
      case APP_ORIENT:
        return bScalar? DataType.FLAG : DataType.NONE;
      case APP_PRINT:
        return bScalar? DataType.STRING : DataType.NONE;
      case APP_RECORDING:
        return bScalar? DataType.INT : DataType.NONE;
      case APP_SET:
        return bScalar? DataType.INT : DataType.NONE;
      case APP_STORAGE:
        return bScalar? DataType.STRING : DataType.NONE;

      // AUTH_CHIP and AUTH_USERNAME have IDs but are refused in both forms.
      case AUTH_CHIP:
        return DataType.NONE;
      case AUTH_ON:
        return bScalar? DataType.FLAG : DataType.NONE;
      case AUTH_PASSWORD:
        return bScalar? DataType.INT : DataType.NONE;
      case AUTH_USERNAME:
        return DataType.NONE;

      case CLASS_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case CLASS_ID:
        return bScalar? DataType.NONE : DataType.STRING;
      case CLASS_NAME:
        return bScalar? DataType.NONE : DataType.STRING;
      case CLASS_PENALTY:
        return bScalar? DataType.NONE : DataType.INT;
      case CLASS_TIMES:
        return bScalar? DataType.NONE : DataType.INT;
      case CLASS_VAR:
        return bScalar? DataType.NONE : DataType.STRING;

      case COMP_CHIP:
        return bScalar? DataType.NONE : DataType.STRING;
      case COMP_CLASS:
        return bScalar? DataType.NONE : DataType.INT;
      // Valid both ways: the scalar is the total number of competitors, the indexed form is the
      // count of one class.
      case COMP_COUNT:
        return DataType.INT;
      case COMP_ID:
        return bScalar? DataType.NONE : DataType.STRING;
      case COMP_LIMIT:
        return DataType.NONE;
      case COMP_NAME:
        return bScalar? DataType.NONE : DataType.STRING;
      case COMP_NUM:
        return bScalar? DataType.NONE : DataType.STRING;
      case COMP_SUBCLASS:
        return bScalar? DataType.NONE : DataType.STRING;
      case COMP_TIME:
        return bScalar? DataType.NONE : DataType.STRING;
      case COMP_VAR:
        return bScalar? DataType.NONE : DataType.INT;

      case COURSE_ACTIVE:
        return bScalar? DataType.INT : DataType.NONE;
      case COURSE_ANSWERS:
        return bScalar? DataType.NONE : DataType.STRING;
      case COURSE_CLASS:
        return bScalar? DataType.NONE : DataType.INT;
      case COURSE_COMPLETE:
        return bScalar? DataType.NONE : DataType.INT;
      case COURSE_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case COURSE_DIRTY:
        return bScalar? DataType.INT : DataType.NONE;
      case COURSE_FLAGS:
        return bScalar? DataType.NONE : DataType.INT;
      case COURSE_ID:
        return bScalar? DataType.NONE : DataType.STRING;
      case COURSE_IDX:
        return bScalar? DataType.INT : DataType.NONE;
      case COURSE_LIMIT:
        return bScalar? DataType.NONE : DataType.STRING;
      case COURSE_NUM:
        return bScalar? DataType.NONE : DataType.INT;
      case COURSE_ON:
        return bScalar? DataType.NONE : DataType.FLAG;
      case COURSE_PENALTY:
        return bScalar? DataType.NONE : DataType.INT;
      case COURSE_SEEN:
        return bScalar? DataType.NONE : DataType.STRING;
      case COURSE_TASKS:
        return bScalar? DataType.NONE : DataType.INT;
      case COURSE_TIMES:
        return bScalar? DataType.NONE : DataType.STRING;
      case COURSE_VAR:
        return bScalar? DataType.NONE : DataType.STRING;
      case COURSE_ZERO:
        return bScalar? DataType.NONE : DataType.FLAG;

      case DEVICE_CHIP:
        return bScalar? DataType.NONE : DataType.INT;
      case DEVICE_NAME:
        return bScalar? DataType.NONE : DataType.STRING;

      case FINISH_ACTIVE:
        return bScalar? DataType.INT : DataType.NONE;
      case FINISH_CLASS:
        return bScalar? DataType.NONE : DataType.INT;
      case FINISH_COMPLETE:
        return bScalar? DataType.NONE : DataType.INT;
      case FINISH_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case FINISH_ID:
        return bScalar? DataType.NONE : DataType.INT;
      case FINISH_IDX:
        return bScalar? DataType.INT : DataType.NONE;
      case FINISH_NUM:
        return bScalar? DataType.NONE : DataType.INT;
      case FINISH_ON:
        return bScalar? DataType.NONE : DataType.FLAG;
      case FINISH_SEEN:
        return bScalar? DataType.NONE : DataType.STRING;

      case INIFILE_CHARSET:
        return bScalar? DataType.STRING : DataType.NONE;
      case INIFILE_DATE:
        return bScalar? DataType.STRING : DataType.NONE;
      case INIFILE_PASSWORD:
        return bScalar? DataType.STRING : DataType.NONE;
      case INIFILE_TIME:
        return bScalar? DataType.STRING : DataType.NONE;
      case INIFILE_URL:
        return bScalar? DataType.STRING : DataType.NONE;
      case INIFILE_USERNAME:
        return bScalar? DataType.STRING : DataType.NONE;

      case INSTR_CARD:
        return bScalar? DataType.INT : DataType.NONE;
      case INSTR_LAN:
        return bScalar? DataType.FLAG : DataType.NONE;
      case INSTR_MAPS:
        return bScalar? DataType.INT : DataType.NONE;
      case INSTR_SINGLE:
        return bScalar? DataType.FLAG : DataType.NONE;
      case INSTR_SIT:
        return bScalar? DataType.INT : DataType.NONE;
      case INSTR_SPEAK:
        return bScalar? DataType.INT : DataType.NONE;
      case INSTR_TASKS:
        return bScalar? DataType.INT : DataType.NONE;
      case INSTR_TIMES:
        return bScalar? DataType.INT : DataType.NONE;

      case LAST_ACTIVE:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_ANSWERS:
        return bScalar? DataType.NONE : DataType.STRING;
      case LAST_CHIP:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_CLASS:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_COMPLETE:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_ID:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_IDX:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_LAN:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_LIMIT:
        return bScalar? DataType.INT : DataType.NONE;
      case LAST_MAPS:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_MODE:
        return bScalar? DataType.INT : DataType.NONE;
      // Valid both ways: the scalar is the last competitor's name, the indexed form is the last
      // name seen at a sector.
      case LAST_NAME:
        return DataType.STRING;
      case LAST_NUM:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_PRINT:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_STAMP:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_TEXT:
        return bScalar? DataType.STRING : DataType.NONE;
      case LAST_TIME:
        return bScalar? DataType.NONE : DataType.INT;
      case LAST_TIMES:
        return bScalar? DataType.NONE : DataType.INT;
      case LAST_URL:
        return bScalar? DataType.STRING : DataType.NONE;

      case LOGS_LIMIT:
        return bScalar? DataType.INT : DataType.NONE;
      case LOGS_URL:
        return bScalar? DataType.STRING : DataType.NONE;

      case MAPS_ANGLE:
        return bScalar? DataType.NONE : DataType.INT;
      case MAPS_CIRCULAR:
        return bScalar? DataType.NONE : DataType.FLAG;
      case MAPS_COMPLETE:
        return bScalar? DataType.NONE : DataType.FLAG;
      case MAPS_EQUIDIST:
        return bScalar? DataType.STRING : DataType.NONE;
      case MAPS_SCALE:
        return bScalar? DataType.STRING : DataType.NONE;
      case MAPS_URL:
        return bScalar? DataType.STRING : DataType.NONE;
      case MAPS_ZOOM:
        return bScalar? DataType.NONE : DataType.INT;

      case PUNCH_ACTIVE:
        return bScalar? DataType.INT : DataType.NONE;
      case PUNCH_CLASS:
        return bScalar? DataType.NONE : DataType.INT;
      case PUNCH_COMPLETE:
        return bScalar? DataType.NONE : DataType.INT;
      case PUNCH_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case PUNCH_FLAGS:
        return bScalar? DataType.NONE : DataType.INT;
      case PUNCH_ID:
        return bScalar? DataType.NONE : DataType.INT;
      case PUNCH_IDX:
        return bScalar? DataType.INT : DataType.NONE;
      case PUNCH_NUM:
        return bScalar? DataType.NONE : DataType.INT;
      case PUNCH_ON:
        return bScalar? DataType.NONE : DataType.FLAG;
      case PUNCH_SEEN:
        return bScalar? DataType.NONE : DataType.STRING;
      case PUNCH_TASKS:
        return bScalar? DataType.NONE : DataType.INT;
      case PUNCH_ZERO:
        return bScalar? DataType.NONE : DataType.FLAG;

      case RACE_ACTIVE:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RACE_ASSIGN:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RACE_CHIP:
        return bScalar? DataType.INT : DataType.NONE;
      case RACE_CORRECTIONS:
        return bScalar? DataType.INT : DataType.NONE;
      case RACE_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      // Race date, ID and name are valid both ways: scalar for the current race, indexed for the
      // race list.
      case RACE_DATE:
        return DataType.STRING;
      case RACE_ID:
        return DataType.STRING;
      case RACE_MODE:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RACE_NAME:
        return DataType.STRING;
      case RACE_ON:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RACE_ORDER:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RACE_RECORDING:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RACE_TIME:
        return bScalar? DataType.STRING : DataType.NONE;
      case RACE_TIMES:
        return bScalar? DataType.INT : DataType.NONE;
      case RACE_TYPE:
        return bScalar? DataType.INT : DataType.NONE;
      case RACE_VAR:
        return bScalar? DataType.FLAG : DataType.NONE;

      case RESULTS_ANSWERS:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RESULTS_CHARSET:
        return bScalar? DataType.STRING : DataType.NONE;
      case RESULTS_COMPLETE:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RESULTS_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case RESULTS_DIRTY:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RESULTS_LIMIT:
        return bScalar? DataType.NONE : DataType.INT;
      case RESULTS_MASTER:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RESULTS_MODE:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RESULTS_PASSWORD:
        return bScalar? DataType.STRING : DataType.NONE;
      case RESULTS_PRELIMINARY:
        return bScalar? DataType.FLAG : DataType.NONE;
      case RESULTS_URL:
        return bScalar? DataType.STRING : DataType.NONE;
      case RESULTS_USERNAME:
        return bScalar? DataType.STRING : DataType.NONE;

      case START_ACTIVE:
        return bScalar? DataType.INT : DataType.NONE;
      case START_CLASS:
        return bScalar? DataType.NONE : DataType.INT;
      case START_COMPLETE:
        return bScalar? DataType.NONE : DataType.INT;
      case START_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case START_ID:
        return bScalar? DataType.NONE : DataType.INT;
      case START_IDX:
        return bScalar? DataType.INT : DataType.NONE;
      case START_NUM:
        return bScalar? DataType.NONE : DataType.INT;
      case START_ON:
        return bScalar? DataType.NONE : DataType.FLAG;
      case START_SEEN:
        return bScalar? DataType.NONE : DataType.STRING;

      case STARTLIST_CHARSET:
        return bScalar? DataType.STRING : DataType.NONE;
      case STARTLIST_FORMAT:
        return bScalar? DataType.STRING : DataType.NONE;
      case STARTLIST_MODE:
        return bScalar? DataType.INT : DataType.NONE;
      case STARTLIST_URL:
        return bScalar? DataType.STRING : DataType.NONE;

      case STATION_ACTIVE:
        return bScalar? DataType.INT : DataType.NONE;
      case STATION_ANSWERS:
        return bScalar? DataType.NONE : DataType.STRING;
      case STATION_CLASS:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_COMPLETE:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_COUNT:
        return bScalar? DataType.INT : DataType.NONE;
      case STATION_FLAGS:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_IDX:
        return bScalar? DataType.INT : DataType.NONE;
      case STATION_LIMIT:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_MASTER:
        return bScalar? DataType.NONE : DataType.FLAG;
      case STATION_NUM:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_ON:
        return bScalar? DataType.NONE : DataType.FLAG;
      case STATION_PENALTY:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_SEEN:
        return bScalar? DataType.NONE : DataType.STRING;
      case STATION_TASKS:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_VAR:
        return bScalar? DataType.NONE : DataType.STRING;
      case STATION_WARN:
        return bScalar? DataType.NONE : DataType.INT;
      case STATION_ZERO:
        return bScalar? DataType.NONE : DataType.FLAG;

    default:
        return DataType.NONE;
    }
  }

  //***********************************************************************
  // Create a new sector for the specified working mode
  //***********************************************************************
  public static SectorData newSector(int nMode) {
    // Appends a new sector to the list of the given mode and returns it. Modes without a sector
    // list here (unknown, supervisor, readout) return null. The stored count is not updated;
    // setData(nID) with a COUNT ID does that.
    SectorData pSector = null;

    switch (nMode) {
      // TIMED and COMPETITOR share the station list, so both add there.
      case APP_MODE_TIMED:
      case APP_MODE_COMPETITOR:
        pSector = new SectorData(dtlStation.size());
        dtlStation.add(pSector);
        break;
      case APP_MODE_COURSE:
        pSector = new SectorData(dtlCourse.size());
        dtlCourse.add(pSector);
        break;
      case APP_MODE_PUNCH:
        pSector = new SectorData(dtlPunch.size());
        dtlPunch.add(pSector);
        break;
      case APP_MODE_START:
        pSector = new SectorData(dtlStart.size());
        dtlStart.add(pSector);
        break;
      case APP_MODE_FINISH:
        pSector = new SectorData(dtlFinish.size());
        dtlFinish.add(pSector);
        break;
    }
    return pSector;
  }

  //***********************************************************************
  // Check the array containing corresponding data items
  //***********************************************************************
  public static void checkArray(int nGroup, int nIndex) {
    // A negative index means scalar access and returns at once. Otherwise the group's list is
    // padded with new entries until nIndex is valid: size 2 and index 4 adds entries 2, 3 and 4.
    // Because the index test comes first, scalar access never reaches the mReady check here.
    if (nIndex < 0) {
      return;
    }
    if (!mReady) {
      throw new IllegalStateException("Dator uninitialized, cannot request value of #" + nGroup + "!");
    }

    if (nGroup == gSTATION) {
      while (dtlStation.size() <= nIndex) {
        dtlStation.add(new SectorData(dtlStation.size()));
      }
    }
    else if (nGroup == gCOURSE) {
      while (dtlCourse.size() <= nIndex) {
        dtlCourse.add(new SectorData(dtlCourse.size()));
      }
    }
    else if (nGroup == gPUNCH) {
      while (dtlPunch.size() <= nIndex) {
        dtlPunch.add(new SectorData(dtlPunch.size()));
      }
    }
    else if (nGroup == gSTART) {
      while (dtlStart.size() <= nIndex) {
        dtlStart.add(new SectorData(dtlStart.size()));
      }
    }
    else if (nGroup == gFINISH) {
      while (dtlFinish.size() <= nIndex) {
        dtlFinish.add(new SectorData(dtlFinish.size()));
      }
    }
    else if (nGroup == gCLASS) {
      while (dtlClass.size() <= nIndex) {
        dtlClass.add(new ClassData(dtlClass.size()));
      }
    }
    else if (nGroup == gCOMP) {
      while (dtlComp.size() <= nIndex) {
        dtlComp.add(new CompData(dtlComp.size()));
      }
    }
    else if (nGroup == gRACE) {
      while (dtlRace.size() <= nIndex) {
        dtlRace.add(new RaceListData());
      }
    }
    else if (nGroup == gDEVICE) {
      while (dtlDevice.size() <= nIndex) {
        dtlDevice.add(new DeviceData());
      }
    }
    else {
      // Groups that have no list, such as APP or RESULTS, cannot be indexed.
      throw new UnsupportedOperationException("Cannot check array of #" + nGroup + "!");
    }
  }

  //***********************************************************************
  // Add a new competitor
  //***********************************************************************
  static void addArray(CompData pNewComp) {
    // Appends the competitor at the next position, records that position in mIdx and writes its
    // eight fields to the store in one apply(). COMP.COUNT is not written here.
    int nLen = dtlComp.size();
    pNewComp.mIdx = nLen;
    dtlComp.add(pNewComp);

    SharedPreferences.Editor pEditor = mShPref.edit();
    pEditor.putString(getPrefsName(gCOMP, kID, nLen), pNewComp.mID);
    pEditor.putString(getPrefsName(gCOMP, kNAME, nLen), pNewComp.mName);
    pEditor.putString(getPrefsName(gCOMP, kCLASS, nLen), Integer.toString(pNewComp.mClass));
    pEditor.putString(getPrefsName(gCOMP, kSUBCLASS, nLen), pNewComp.mSubclass);
    pEditor.putString(getPrefsName(gCOMP, kVAR, nLen), Integer.toString(pNewComp.mVar));
    pEditor.putString(getPrefsName(gCOMP, kCHIP, nLen), pNewComp.mChip);
    pEditor.putString(getPrefsName(gCOMP, kNUM, nLen), pNewComp.mNum);
    pEditor.putString(getPrefsName(gCOMP, kTIME, nLen), pNewComp.mStartTime);
    pEditor.apply();

    log(Log.DEBUG, "Added competitor #%d: %s (ID=%s, Chip=%s, Num=%s, mClass=%d)",
        dtlComp.size(), pNewComp.mName, pNewComp.mID, pNewComp.mChip, pNewComp.mNum, pNewComp.mClass);

    // The class counter grows only when mClass names a class in the list; getClass returns null
    // for negative or too-large numbers.
    ClassData pClass = Dator.getClass(pNewComp.mClass);
    if (pClass != null) {
       pClass.mCompCnt += 1;
    }

    // Only the in-memory total grows here; the count is stored by calling setData with COMP_COUNT.
    dtCompCnt += 1;
  }

  //***********************************************************************
  // Get a string value of indexed data (only pointer for text data)
  //***********************************************************************
  static String getStr(int nID, int nIndex) {
    // Indexed read; checkCode is asked with bScalar false.
    return getStr(nID, checkCode(nID, false), nIndex);
  }

  //***********************************************************************
  // Get a string value of scalar data (only pointer for text data)
  //***********************************************************************
  static String getStr(int nID) {
    // Scalar read; index -1 also makes checkArray skip the list check.
    return getStr(nID, checkCode(nID, true), -1);
  }


  //***********************************************************************
  // Get a string value from the specific field of the structure
  //***********************************************************************
  private static String getStr(int nID, DataType pType, int nIndex) {
    // Returns a value as text: flags as "true" or "false", numbers in decimal, and text fields as
    // the stored String. Throws IllegalArgumentException when checkCode refuses the ID or form, or
    // when the switch has no case for it, and IllegalStateException before allocation.
    int nGroup;
    String pcValue;

    nGroup = nID / 100;
    String pcName = getPrefsName(nGroup, nID%100, nIndex);
    if (pType == DataType.NONE) {
      throw new IllegalArgumentException("Invalid data identification " + pcName);
    }
    if (!mReady) {
      throw new IllegalStateException("Dator uninitialized, cannot request value of " + pcName + "!");
    }

    // START and FINISH are not in this list, so their indexed values can only be read once the
    // entries exist; setData does grow those lists.
    if (nGroup==gSTATION || nGroup==gCOURSE ||
        nGroup==gPUNCH || nGroup==gCLASS || nGroup==gDEVICE ||
        nGroup==gCOMP || nGroup==gRACE) {
      checkArray(nGroup, nIndex);
    }

    switch (nID) {
      case APP_MODE:
        pcValue = Integer.toString(dtAppMode);
        break;
      case APP_DND:
        pcValue = Integer.toString(dtAppDND);
        break;
      case APP_CONFIRM:
        pcValue = dtAppConfirm ? "true": "false";
        break;
      case APP_DOUBLECLICK:
        pcValue = dtAppDoubleclick ? "true": "false";
        break;
      case APP_FLIGHTWARN:
        pcValue = dtFlightWarn ? "true": "false";
        break;
      case APP_MASTER:
        pcValue = dtAppMaster ? "true": "false";
        break;
      case APP_BT:
        pcValue = Integer.toString(dtAppBT);
        break;
      case APP_ORIENT:
        pcValue = dtAppOrient ? "true": "false";
        break;
      case APP_STORAGE:
        pcValue = dtAppDir;
        break;
      case APP_SET:
        pcValue = Integer.toString(dtAppSet);
        break;
      case APP_RECORDING:
        pcValue = Integer.toString(dtAppRecording);
        break;
      case APP_LAN:
        pcValue = dtAppLan;
        break;
      case APP_PRINT:
        pcValue = dtAppPrint;
        break;

      case AUTH_ON:
        pcValue = dtAuthOn ? "true": "false";
        break;
      case AUTH_PASSWORD:
        pcValue = Integer.toString(dtAuthPIN);
        break;

      case INIFILE_DATE:
        pcValue = dtIniDate;
        break;
      case INIFILE_TIME:
        pcValue = dtIniTime;
        break;
      case INIFILE_URL:
        pcValue = dtIniSrc;
        break;
      case INIFILE_USERNAME:
        pcValue = dtIniUser;
        break;
      case INIFILE_PASSWORD:
        pcValue = dtIniPass;
        break;
      case INIFILE_CHARSET:
        pcValue = dtIniChs;
        break;

      case RACE_ON:
        pcValue = dtRaceOn ? "true": "false";
        break;
      case RACE_VAR:
        pcValue = dtRaceVar ? "true": "false";
        break;
      case RACE_ACTIVE:
        pcValue = dtRaceActive ? "true": "false";
        break;
      case RACE_MODE:
        pcValue = dtRaceMode ? "true": "false";
        break;
      case RACE_TIME:
        pcValue = dtRaceTime;
        break;
      case RACE_DATE:
        // Without an index this reads the current race; with an index it reads that entry of the
        // race list.
        pcValue = (nIndex==-1) ? dtRaceDate : Dator.dtlRace.get(nIndex).Date;
        break;
      case RACE_ID:
        pcValue = (nIndex==-1) ? dtRaceID : Dator.dtlRace.get(nIndex).ID;
        break;
      case RACE_NAME:
        pcValue = (nIndex==-1) ? dtRaceName : Dator.dtlRace.get(nIndex).Name;
        break;
      case RACE_COUNT:
        pcValue = Integer.toString(dtRaceCnt);
        break;
      case RACE_TIMES:
        pcValue = Integer.toString(dtRaceTimes);
        break;
      case RACE_TYPE:
        pcValue = Integer.toString(dtRaceType);
        break;
      case RACE_ORDER:
        pcValue = dtRaceOrder ? "true": "false";
        break;
      case RACE_CHIP:
        pcValue = Integer.toString(dtRaceChip);
        break;
      case RACE_ASSIGN:
        pcValue = dtRaceAsign ? "true": "false";
        break;
      case RACE_RECORDING:
        pcValue = dtRaceRecording ? "true": "false";
        break;
      case RACE_CORRECTIONS:
        pcValue = Integer.toString(dtCompCorr);
        break;

      case CLASS_COUNT:
        pcValue = Integer.toString(dtClassCnt);
        break;
      case CLASS_ID:
        pcValue = dtlClass.get(nIndex).mID;
        break;
      case CLASS_NAME:
        pcValue = dtlClass.get(nIndex).mName;
        break;
      case CLASS_TIMES:
        pcValue = Integer.toString(dtlClass.get(nIndex).mTimes);
        break;
      case CLASS_VAR:
        pcValue = dtlClass.get(nIndex).mVar;
        break;

      case LAST_MODE:
        pcValue = Integer.toString(dtLastMode);
        break;
      case LAST_CLASS:
        pcValue = Integer.toString(dtLast.mClass);
        break;
      case LAST_ACTIVE:
        pcValue = Integer.toString(dtLastActive);
        break;
      case LAST_IDX:
        pcValue = Integer.toString(dtLastIdx);
        break;
      case LAST_CHIP:
        pcValue = dtLast.mChip;
        break;
      case LAST_ANSWERS:
        pcValue = dtaLastAnswers[nIndex];
        break;
      case LAST_COMPLETE:
        pcValue = Integer.toString(dtLastComplete);
        break;
      case LAST_LAN:
        pcValue = dtLastLan;
        break;
      case LAST_LIMIT:
        pcValue = Integer.toString(dtLastLimit);
        break;
      case LAST_MAPS:
        pcValue = dtLastMaps;
        break;
      case LAST_NAME:
        // Indexed LAST_NAME follows the current app mode: PUNCH or higher reads the punch list,
        // COURSE the course list, and every other mode the station list. The LAST group is not
        // grown above, so the index must already exist. A sector with no last name returns "".
        if (nIndex == -1) {
          pcValue = dtLast.mName;
        }
        else if (dtAppMode >= APP_MODE_PUNCH) {
          if (dtlPunch.get(nIndex).Last != null) {
            pcValue = dtlPunch.get(nIndex).Last;
          }
          else { pcValue = ""; }
        }
        else if (dtAppMode == APP_MODE_COURSE) {
          if (dtlCourse.get(nIndex).Last != null) {
            pcValue = dtlCourse.get(nIndex).Last;
          }
          else { pcValue = ""; }
        }
        else {
          if (dtlStation.get(nIndex).Last != null) {
            pcValue = dtlStation.get(nIndex).Last;
          }
          else { pcValue = ""; }
        }
        break;
      case LAST_NUM:
        pcValue = dtLastNum;
        break;
      case LAST_PRINT:
        pcValue = dtLastPrint;
        break;
      case LAST_STAMP:
        pcValue = dtLastStamp;
        break;
      case LAST_TEXT:
        pcValue = dtLastText;
        break;
      case LAST_URL:
        pcValue = dtLastURL;
        break;

      case LOGS_URL:
        pcValue = dtLogsURL;
        break;

      case MAPS_SCALE:
        pcValue = dtMapsScale;
        break;
      case MAPS_EQUIDIST:
        pcValue = dtMapsEquidist;
        break;
      case MAPS_URL:
        pcValue = dtMapsURL;
        break;

      case RESULTS_ANSWERS:
        pcValue = dtResOnline ? "true": "false";
        break;
      case RESULTS_MODE:
        pcValue = dtResFull ? "true": "false";
        break;
      case RESULTS_MASTER:
        pcValue = dtResMaster ? "true": "false";
        break;
      case RESULTS_COMPLETE:
        pcValue = dtResComplete ? "true": "false";
        break;
      case RESULTS_PRELIMINARY:
        pcValue = dtResPrelim ? "true": "false";
        break;
      case RESULTS_LIMIT:
        pcValue = Integer.toString(dtaResLimit[nIndex]);
        break;
      case RESULTS_COUNT:
        pcValue = Integer.toString(dtResCnt);
        break;
      case RESULTS_URL:
        pcValue = dtResURL;
        break;
      case RESULTS_CHARSET:
        pcValue = dtResChs;
        break;
      case RESULTS_USERNAME:
        pcValue = dtResUser;
        break;
      case RESULTS_PASSWORD:
        pcValue = dtResPass;
        break;

      case STARTLIST_URL:
        pcValue = dtStartSrc;
        break;
      case STARTLIST_MODE:
        pcValue = Integer.toString(dtStartMode);
        break;
      case STARTLIST_FORMAT:
        pcValue = dtStartFmt;
        break;
      case STARTLIST_CHARSET:
        pcValue = dtStartChs;
        break;

      case INSTR_LAN:
          pcValue = dtRaceLan? "true" : "false";
          break;
      case INSTR_SINGLE:
          pcValue = dtInstrCat? "true" : "false";
          break;
      case INSTR_TIMES:
          pcValue = Integer.toString(dtCompTimes);
          break;
      case INSTR_SIT:
          pcValue = Integer.toString(dtInstrSit);
          break;
      case INSTR_CARD:
          pcValue = Integer.toString(dtInstrCard);
          break;
      case INSTR_SPEAK:
          pcValue = Integer.toString(dtInstrSpeak);
          break;
      case INSTR_TASKS:
          pcValue = Integer.toString(dtInstrTasks);
          break;
      case INSTR_MAPS:
          pcValue = Integer.toString(dtInstrMaps);
          break;

        case STATION_COUNT:
          pcValue = Integer.toString(dtStationCnt);
          break;
        case STATION_ACTIVE:
          pcValue = Integer.toString(dtStationActive);
          break;
        case STATION_CLASS:
          pcValue = Integer.toString(dtlStation.get(nIndex).Class);
          break;
        case STATION_NUM:
          pcValue = Integer.toString(dtlStation.get(nIndex).Num);
          break;
        case STATION_ON:
          pcValue = dtlStation.get(nIndex).On ? "true": "false";
          break;
        case STATION_TASKS:
          pcValue = Integer.toString(dtlStation.get(nIndex).Tasks);
          break;
        case STATION_FLAGS:
          pcValue = Integer.toString(dtlStation.get(nIndex).Flags);
          break;
        case STATION_MASTER:
          pcValue = dtlStation.get(nIndex).mMaster ? "true": "false";
          break;
        case STATION_ANSWERS:
          pcValue = dtlStation.get(nIndex).mAnswers;
          break;
        case STATION_SEEN:
          pcValue = dtlStation.get(nIndex).SeenNames;
          break;
        case STATION_ZERO:
          pcValue = dtlStation.get(nIndex).Zero ? "true": "false";
          break;
        case STATION_LIMIT:
          pcValue = Integer.toString(dtlStation.get(nIndex).mLimits[0]);
          break;
        case STATION_PENALTY:
          pcValue = Integer.toString(dtlStation.get(nIndex).Penalty);
          break;
        case STATION_WARN:
          pcValue = Integer.toString(dtlStation.get(nIndex).Warn);
          break;
        case STATION_VAR:
          pcValue = dtlStation.get(nIndex).mVar;
          break;

        case COURSE_COUNT:
          pcValue = Integer.toString(dtCourseCnt);
          break;
        case COURSE_ACTIVE:
          pcValue = Integer.toString(dtCourseActive);
          break;
        case COURSE_DIRTY:
          pcValue = Integer.toString(dtCourseDirty);
          break;
        case COURSE_ON:
          pcValue = (dtlCourse.get(nIndex).On? "true": "false");
          break;
        case COURSE_CLASS:
          pcValue = Integer.toString(dtlCourse.get(nIndex).Class);
          break;
        case COURSE_NUM:
          pcValue = Integer.toString(dtlCourse.get(nIndex).Num);
          break;
        case COURSE_TASKS:
          pcValue = Integer.toString(dtlCourse.get(nIndex).Tasks);
          break;
        case COURSE_FLAGS:
          pcValue = Integer.toString(dtlCourse.get(nIndex).Flags);
          break;
        case COURSE_ANSWERS:
          pcValue = dtlCourse.get(nIndex).mAnswers;
          break;
        case COURSE_SEEN:
          pcValue = dtlCourse.get(nIndex).SeenNames;
          break;
        case COURSE_VAR:
          pcValue = dtlCourse.get(nIndex).mVar;
          break;
        case COURSE_ZERO:
          pcValue = dtlCourse.get(nIndex).Zero? "true": "false";
          break;
        case COURSE_LIMIT:
          {
            SectorData pSpec = dtlCourse.get(nIndex);
            // Joins all four limits, so limits 30, 45, 30, 45 give "30;45;30;45", the same form
            // setData parses back.
            pcValue = Integer.toString(pSpec.mLimits[0])+";"+
                      pSpec.mLimits[1]+";"+
                      pSpec.mLimits[2]+";"+
                      pSpec.mLimits[3];
          }
          break;
        case COURSE_TIMES:
          pcValue = dtlCourse.get(nIndex).mTimes;
          break;
        case COURSE_PENALTY:
          pcValue = Integer.toString(dtlCourse.get(nIndex).Penalty);
          break;
        case COURSE_ID:
          pcValue = dtlCourse.get(nIndex).mUnits;
          break;

        case PUNCH_COUNT:
          pcValue = Integer.toString(dtPunchCnt);
          break;
        case PUNCH_ACTIVE:
          pcValue = Integer.toString(dtPunchActive);
          break;
        case PUNCH_CLASS:
          pcValue = Integer.toString(dtlPunch.get(nIndex).Class);
          break;
        case PUNCH_ID:
          pcValue = Integer.toString(dtlPunch.get(nIndex).Unit);
          break;
        case PUNCH_NUM:
          pcValue = Integer.toString(dtlPunch.get(nIndex).Num);
          break;
        case PUNCH_ON:
          pcValue = dtlPunch.get(nIndex).On ? "true": "false";
          break;
        case PUNCH_TASKS:
          pcValue = Integer.toString(dtlPunch.get(nIndex).Tasks);
          break;
        case PUNCH_FLAGS:
          pcValue = Integer.toString(dtlPunch.get(nIndex).Flags);
          break;
        case PUNCH_SEEN:
          pcValue = dtlPunch.get(nIndex).SeenNames;
          break;
        case PUNCH_ZERO:
          pcValue = dtlPunch.get(nIndex).Zero ? "true": "false";
          break;

      case FINISH_COUNT:
        pcValue = Integer.toString(dtFinishCnt);
        break;
      case FINISH_ACTIVE:
        pcValue = Integer.toString(dtFinishActive);
        break;
      case FINISH_ID:
        pcValue = Integer.toString(dtlFinish.get(nIndex).Unit);
        break;
      case FINISH_CLASS:
        pcValue = Integer.toString(dtlFinish.get(nIndex).Class);
        break;
      case FINISH_NUM:
        pcValue = Integer.toString(dtlFinish.get(nIndex).Num);
        break;
      case FINISH_ON:
        pcValue = dtlFinish.get(nIndex).On ? "true" : "false";
        break;
      case FINISH_SEEN:
        pcValue = dtlFinish.get(nIndex).SeenNames;
        break;

      case START_COUNT:
        pcValue = Integer.toString(dtStartCnt);
        break;
      case START_ACTIVE:
        pcValue = Integer.toString(dtStartActive);
        break;
      case START_CLASS:
        pcValue = Integer.toString(dtlStart.get(nIndex).Class);
        break;
      case START_ID:
        pcValue = Integer.toString(dtlStart.get(nIndex).Unit);
        break;
      case START_NUM:
        pcValue = Integer.toString(dtlStart.get(nIndex).Num);
        break;
      case START_ON:
        pcValue = dtlStart.get(nIndex).On ? "true" : "false";
        break;
      case START_SEEN:
        pcValue = dtlStart.get(nIndex).SeenNames;
        break;

      case COMP_CHIP:
        pcValue = dtlComp.get(nIndex).mChip;
        break;
      case COMP_CLASS:
        pcValue = Integer.toString(dtlComp.get(nIndex).mClass);
        break;
      case COMP_SUBCLASS:
        pcValue = dtlComp.get(nIndex).mSubclass;
        break;
      case COMP_NAME:
        pcValue = dtlComp.get(nIndex).mName;
        break;
      case COMP_NUM:
        pcValue = dtlComp.get(nIndex).mNum;
        break;
      case COMP_ID:
        pcValue = dtlComp.get(nIndex).mID;
        break;
      case COMP_VAR:
        pcValue = Integer.toString(dtlComp.get(nIndex).mVar);
        break;
      case COMP_TIME:
        pcValue = dtlComp.get(nIndex).mStartTime;
        break;

      case DEVICE_NAME:
        pcValue = dtlDevice.get(nIndex).mModel;
        break;
      case DEVICE_CHIP:
        pcValue = Integer.toString(dtlDevice.get(nIndex).mPos);
        break;

      default:
        throw new IllegalArgumentException("Invalid data identification " + pcName);
    }
    log(Log.DEBUG, "Retrieved value '%s' of %s", logValue(nID, pcValue), pcName);
    return pcValue;
  }

  //***********************************************************************
  // Get an integer value of the indexed data element
  //***********************************************************************
  static int getInt(int nID, int nIndex) {
    // Indexed integer read; same checks as the string form.
    return getInt(nID, checkCode(nID, false), nIndex);
  }


  //***********************************************************************
  // Get an integer value of the scalar data element
  //***********************************************************************
  static int getInt(int nID) {
    // Scalar integer read with index -1.
    return getInt(nID, checkCode(nID, true), -1);
  }


  //***********************************************************************
  // Get an integer value from the specific field of the structure
  //***********************************************************************
  private static int getInt(int nID, DataType pType, int nIndex) {
    // Returns the numeric value, with flags as 1 or 0. nValue starts at -1, and that is what the
    // SEEN cases return when a sector has no seen list. Throws for refused IDs exactly like
    // getStr.
    int nGroup, nValue=-1;
    String pcName;

    nGroup = nID / 100;
    pcName = getPrefsName(nGroup, nID%100, nIndex);
    if (pType == DataType.NONE) {
      throw new IllegalArgumentException("Invalid data identification " + pcName);
    }
    if (!mReady) {
      throw new IllegalStateException("Dator uninitialized, cannot request value of " + pcName + "!");
    }

    if (nGroup==gSTATION || nGroup==gCOURSE ||
        nGroup==gPUNCH || nGroup==gCLASS ||
        nGroup==gDEVICE || nGroup==gCOMP || nGroup==gRACE) {
      // An indexed COMP_COUNT uses a class number as index, so the class list is grown instead of
      // the competitor list.
      checkArray((nID == COMP_COUNT) ? gCLASS : nGroup, nIndex);
    }

    switch (nID) {
      case APP_MODE:
        nValue = dtAppMode;
        break;
      case APP_DND:
        nValue = dtAppDND;
        break;
      case APP_CONFIRM:
        nValue = dtAppConfirm ? 1 : 0;
        break;
      case APP_DOUBLECLICK:
        nValue = dtAppDoubleclick ? 1 : 0;
        break;
      case APP_FLIGHTWARN:
        nValue = dtFlightWarn ? 1 : 0;
        break;
      case APP_MASTER:
        nValue = dtAppMaster ? 1 : 0;
        break;
      case APP_BT:
        nValue = dtAppBT;
        break;
      case APP_ORIENT:
        nValue = dtAppOrient ? 1 : 0;
        break;
      case APP_SET:
        nValue = dtAppSet;
        break;
      case APP_RECORDING:
        nValue = dtAppRecording;
        break;

      case AUTH_ON:
        nValue = dtAuthOn ? 1 : 0;
        break;
      case AUTH_PASSWORD:
        nValue = dtAuthPIN;
        break;

      case RACE_ON:
        nValue = dtRaceOn ? 1 : 0;
        break;
      case RACE_VAR:
        nValue = dtRaceVar ? 1 : 0;
        break;
      case RACE_ACTIVE:
        nValue = dtRaceActive ? 1 : 0;
        break;
      case RACE_MODE:
        nValue = dtRaceMode ? 1 : 0;
        break;
      case RACE_COUNT:
        nValue = dtRaceCnt;
        break;
      case RACE_TIMES:
        nValue = dtRaceTimes;
        break;
      case RACE_TYPE:
        nValue = dtRaceType;
        break;
      case RACE_ORDER:
        nValue = dtRaceOrder ? 1 : 0;
        break;
      case RACE_CHIP:
        nValue = dtRaceChip;
        break;
      case RACE_ASSIGN:
        nValue = dtRaceAsign ? 1 : 0;
        break;
      case RACE_RECORDING:
        nValue = dtRaceRecording ? 1 : 0;
        break;
      case RACE_CORRECTIONS:
        nValue = dtCompCorr;
        break;

      case CLASS_COUNT:
        nValue = dtClassCnt;
        break;
      case CLASS_TIMES:
        nValue = dtlClass.get(nIndex).mTimes;
        break;

      case LAST_MODE:
        nValue = dtLastMode;
        break;
      case LAST_COUNT:
        nValue = dtLastCnt;
        break;
      case LAST_ACTIVE:
        nValue = dtLastActive;
        break;
      case LAST_IDX:
        nValue = dtLastIdx;
        break;
      case LAST_TIME:
        nValue = dtaLastTime[nIndex];
        break;
      case LAST_TIMES:
        nValue = dtaLastTimes[nIndex];
        break;
      case LAST_COMPLETE:
        nValue = dtLastComplete;
        break;
      case LAST_ID:
        nValue = dtLastID;
        break;
      case LAST_LIMIT:
        nValue = dtLastLimit;
        break;

      case MAPS_ZOOM:
        nValue = dtlStation.get(nIndex).Zoom;
        break;
      case MAPS_ANGLE:
        nValue = dtlStation.get(nIndex).Angle;
        break;
      case MAPS_CIRCULAR:
        nValue = dtlStation.get(nIndex).Circular ? 1 : 0;
        break;
      case MAPS_COMPLETE:
        nValue = dtlStation.get(nIndex).Complete ? 1 : 0;
        break;

      case RESULTS_ANSWERS:
        nValue = dtResOnline ? 1 : 0;
        break;
      case RESULTS_MODE:
        nValue = dtResFull ? 1 : 0;
        break;
      case RESULTS_MASTER:
        nValue = dtResMaster ? 1 : 0;
        break;
      case RESULTS_COMPLETE:
        nValue = dtResComplete ? 1 : 0;
        break;
      case RESULTS_PRELIMINARY:
        nValue = dtResPrelim ? 1 : 0;
        break;
      case RESULTS_LIMIT:
        nValue = dtaResLimit[nIndex];
        break;
      case RESULTS_COUNT:
        nValue = dtResCnt;
        break;
      case RESULTS_DIRTY:
        nValue = dtResDirty ? 1 : 0;
        break;

      case STARTLIST_MODE:
        nValue = dtStartMode;
        break;

      case INSTR_LAN:
          nValue = dtRaceLan ? 1: 0;
          break;
      case INSTR_SINGLE:
          nValue = dtInstrCat ? 1: 0;
          break;
      case INSTR_TIMES:
          nValue = dtCompTimes;
          break;
      case INSTR_SIT:
          nValue = dtInstrSit;
          break;
      case INSTR_CARD:
          nValue = dtInstrCard;
          break;
      case INSTR_SPEAK:
          nValue = dtInstrSpeak;
          break;
      case INSTR_TASKS:
          nValue = dtInstrTasks;
          break;
      case INSTR_MAPS:
          nValue = dtInstrMaps;
          break;

      case STATION_COUNT:
        nValue = dtStationCnt;
        break;
      case STATION_ACTIVE:
        nValue = dtStationActive;
        break;
      case STATION_IDX:
        nValue = dtStationIdx;
        break;
      case STATION_CLASS:
        nValue = dtlStation.get(nIndex).Class;
        break;
      case STATION_NUM:
        nValue = dtlStation.get(nIndex).Num;
        break;
      case STATION_ON:
        nValue = dtlStation.get(nIndex).On ? 1 : 0;
        break;
      case STATION_MASTER:
        nValue = dtlStation.get(nIndex).mMaster ? 1 : 0;
        break;
      case STATION_COMPLETE:
        nValue = dtlStation.get(nIndex).ResSent;
        break;
      case STATION_TASKS:
        nValue = dtlStation.get(nIndex).Tasks;
        break;
      case STATION_FLAGS:
        nValue = dtlStation.get(nIndex).Flags;
        break;
      case STATION_ZERO:
        nValue = dtlStation.get(nIndex).Zero ? 1 : 0;
        break;
      case STATION_LIMIT:
        nValue = dtlStation.get(nIndex).mLimits[0];
        break;
      case STATION_PENALTY:
        nValue = dtlStation.get(nIndex).Penalty;
        break;
      case STATION_WARN:
        nValue = dtlStation.get(nIndex).Warn;
        break;
      case STATION_SEEN:
        // Returns -1 when no names have been recorded since the list was cleared. Otherwise it
        // returns the number of appendResName calls, which can be larger than the number of
        // distinct names.
        if (dtlStation.get(nIndex).SeenNames == null)
          break;
        nValue = dtlStation.get(nIndex).ResCount;
        break;

      case COURSE_COUNT:
        nValue = dtCourseCnt;
        break;
      case COURSE_ACTIVE:
        nValue = dtCourseActive;
        break;
      case COURSE_IDX:
        nValue = dtCourseIdx;
        break;
      case COURSE_DIRTY:
        nValue = dtCourseDirty;
        break;
      case COURSE_ON:
        nValue = dtlCourse.get(nIndex).On ? 1 : 0;
        break;
      case COURSE_CLASS:
        nValue = dtlCourse.get(nIndex).Class;
        break;
      case COURSE_COMPLETE:
        nValue = dtlCourse.get(nIndex).ResSent;
        break;
      case COURSE_NUM:
        nValue = dtlCourse.get(nIndex).Num;
        break;
      case COURSE_TASKS:
        nValue = dtlCourse.get(nIndex).Tasks;
        break;
      case COURSE_FLAGS:
        nValue = dtlCourse.get(nIndex).Flags;
        break;
      case COURSE_ZERO:
        nValue = dtlCourse.get(nIndex).Zero ? 1 : 0;
        break;
      case COURSE_PENALTY:
        nValue = dtlCourse.get(nIndex).Penalty;
        break;
      case COURSE_SEEN:
        if (dtlCourse.get(nIndex).SeenNames == null) break;
        nValue = dtlCourse.get(nIndex).ResCount;
        break;

      case PUNCH_COUNT:
        nValue = dtPunchCnt;
        break;
      case PUNCH_ACTIVE:
        nValue = dtPunchActive;
        break;
      case PUNCH_IDX:
        nValue = dtPunchIdx;
        break;
      case PUNCH_CLASS:
        nValue = dtlPunch.get(nIndex).Class;
        break;
      case PUNCH_COMPLETE:
        nValue = dtlPunch.get(nIndex).ResSent;
        break;
      case PUNCH_ID:
        nValue = dtlPunch.get(nIndex).Unit;
        break;
      case PUNCH_NUM:
        nValue = dtlPunch.get(nIndex).Num;
        break;
      case PUNCH_ON:
        nValue = dtlPunch.get(nIndex).On ? 1 : 0;
        break;
      case PUNCH_TASKS:
        nValue = dtlPunch.get(nIndex).Tasks;
        break;
      case PUNCH_FLAGS:
        nValue = dtlPunch.get(nIndex).Flags;
        break;
      case PUNCH_ZERO:
          nValue = dtlPunch.get(nIndex).Zero ? 1 : 0;
          break;
      case PUNCH_SEEN:
        if (dtlPunch.get(nIndex).SeenNames == null)
          break;
        nValue = dtlPunch.get(nIndex).ResCount;
        break;

      case FINISH_COUNT:
        nValue = dtFinishCnt;
        break;
      case FINISH_ACTIVE:
          nValue = dtFinishActive;
          break;
      case FINISH_CLASS:
        nValue = dtlFinish.get(nIndex).Class;
        break;
      case FINISH_COMPLETE:
        nValue = dtlFinish.get(nIndex).ResSent;
        break;
      case FINISH_ID:
        nValue = dtlFinish.get(nIndex).Unit;
        break;
      case FINISH_NUM:
        nValue = dtlFinish.get(nIndex).Num;
        break;
      case FINISH_ON:
        nValue = dtlFinish.get(nIndex).On ? 1 : 0;
        break;
      case FINISH_SEEN:
        if (dtlFinish.get(nIndex).SeenNames == null)
          break;
        nValue = dtlFinish.get(nIndex).ResCount;
        break;

      case START_ACTIVE:
          nValue = dtStartActive;
          break;
      case START_COUNT:
        nValue = dtStartCnt;
        break;
      case START_CLASS:
        nValue = dtlStart.get(nIndex).Class;
        break;
      case START_COMPLETE:
          nValue = dtlStart.get(nIndex).ResSent;
          break;
      case START_ID:
        nValue = dtlStart.get(nIndex).Unit;
        break;
      case START_NUM:
        nValue = dtlStart.get(nIndex).Num;
        break;
      case START_ON:
        nValue = dtlStart.get(nIndex).On ? 1 : 0;
        break;
      case START_SEEN:
        if (dtlStart.get(nIndex).SeenNames == null)
          break;
        nValue = dtlStart.get(nIndex).ResCount;
        break;

      case COMP_COUNT:
        // Index -1 gives the overall total; an index gives the stored count of that class.
        nValue = (nIndex==-1) ? dtCompCnt : dtlClass.get(nIndex).mCompCnt;
        break;
      case COMP_CLASS:
        nValue = dtlComp.get(nIndex).mClass;
        break;
      case COMP_VAR:
        nValue = dtlComp.get(nIndex).mVar;
        break;

      case DEVICE_CHIP:
        nValue = dtlDevice.get(nIndex).mPos;
        break;

      default:
        throw new IllegalArgumentException("Invalid data identification " + pcName);
    }
    log(Log.DEBUG, "Retrieved value '%s' of %s", logValue(nID, Integer.toString(nValue)), pcName);
    return nValue;
  }


  //***********************************************************************
  // Get a boolean value of the indexed data element
  //***********************************************************************
  static boolean getFlag(int nID, int nIndex) {
    // Any non-zero value counts as true, including the -1 a SEEN read returns for a sector without
    // a list.
    return getInt(nID, checkCode(nID, false), nIndex) != 0;
  }


  //***********************************************************************
  // Get a boolean value of the scalar data element
  //***********************************************************************
  static boolean getFlag(int nID) {
    // Scalar flag read; the value comes from getInt, so any non-zero number is true.
    return getInt(nID, checkCode(nID, true), -1) != 0;
  }


  //***********************************************************************
  // Clear the buffered data of the indexed element
  //***********************************************************************
  static void clearData(int nID, int nIndex) {
    // Drops one sector's seen list and zeroes its result counter, in memory only. The sector must
    // already exist, since no list is grown here.
    int nGroup = nID / 100;
    String pcName = getPrefsName(nGroup, nID%100, -1);
    if (!mReady) {
      throw new IllegalStateException("Dator uninitialized, cannot request value of #" + nID + "!");
    }
    log(Log.DEBUG, "Clearing data of %s", pcName);
    if (nID == STATION_SEEN) {
      dtlStation.get(nIndex).SeenNames = null;
      dtlStation.get(nIndex).ResCount = 0;
    }
    else if (nID == COURSE_SEEN) {
      dtlCourse.get(nIndex).SeenNames = null;
      dtlCourse.get(nIndex).ResCount = 0;
    }
    else if (nID == PUNCH_SEEN) {
      dtlPunch.get(nIndex).SeenNames = null;
      dtlPunch.get(nIndex).ResCount = 0;
    }
    else if (nID == START_SEEN) {
      dtlStart.get(nIndex).SeenNames = null;
      dtlStart.get(nIndex).ResCount = 0;
    }
    else if (nID == FINISH_SEEN) {
      dtlFinish.get(nIndex).SeenNames = null;
      dtlFinish.get(nIndex).ResCount = 0;
    }
    else {
      throw new UnsupportedOperationException("Cannot clear array of #" + nID + "!");
    }
  }


  //***********************************************************************
  // Clear all flags and data elements of specific type
  //***********************************************************************
  static void clearAll(int nID) {
    // Resets a whole family of values at once, chosen by nID. Changes stay in memory unless a case
    // below writes to the store.
    int nGroup = nID / 100;
    String pcName = getPrefsName(nGroup, nID%100, -1);
    if (!mReady) {
      throw new IllegalStateException("Dator uninitialized, cannot request value of #" + nID + "!");
    }
    log(Log.DEBUG, "Clearing all items in array %s", pcName);

    // Removes every competitor and zeroes the total, which is also stored as COMP.COUNT 0. It then
    // zeroes the counter of each class 0 to dtClassCnt, so the class list must hold that many
    // entries.
    if (nID == COMP_NAME) {
      dtlComp.clear();
      dtCompCnt = 0;
      setData(COMP_COUNT, 0);
      for (int i=0; i<=dtClassCnt; i++) {
        dtlClass.get(i).mCompCnt = 0;
      }
    }
    else if (nID == RACE_NAME) {
      dtlRace.clear();
      dtRaceCnt = 0;
      setData(RACE_COUNT, 0);
    }
    else if (nID == STATION_ACTIVE) {
      // Switches every station off and zeroes the active counter. The course, punch, start and
      // finish cases below do the same for their lists.
      dtStationActive = 0;
      for (int i = 0; i < dtlStation.size(); ++i) {
        dtlStation.get(i).On = false;
      }
    }
    else if (nID == STATION_SEEN) {
      // Unlike clearData, this drops the seen lists but leaves ResCount unchanged.
      for (int i = 0; i < dtlStation.size(); ++i) {
        dtlStation.get(i).SeenNames = null;
      }
    }
    else if (nID == STATION_COMPLETE) {
      // Sets every ResSent counter back to 0 without touching the store.
      for (int i = 0; i < dtlStation.size(); ++i) {
        dtlStation.get(i).ResSent = 0;
      }
    }
    else if (nID == COURSE_ACTIVE) {
      dtCourseActive = 0;
      for (int i = 0; i < dtlCourse.size(); ++i) {
        dtlCourse.get(i).On = false;
      }
    }
    else if (nID == COURSE_SEEN) {
      for (int i = 0; i < dtlCourse.size(); ++i) {
        dtlCourse.get(i).SeenNames = null;
      }
    }
    else if (nID == COURSE_COMPLETE) {
      for (int i = 0; i < dtlCourse.size(); ++i) {
        dtlCourse.get(i).ResSent = 0;
      }
    }
    else if (nID == PUNCH_ACTIVE) {
      dtPunchActive = 0;
      for (int i = 0; i < dtlPunch.size(); ++i) {
        dtlPunch.get(i).On = false;
      }
    }
    else if (nID == PUNCH_SEEN) {
      for (int i = 0; i < dtlPunch.size(); ++i) {
        dtlPunch.get(i).SeenNames = null;
      }
    }
    else if (nID == PUNCH_COMPLETE) {
      for (int i = 0; i < dtlPunch.size(); ++i) {
        dtlPunch.get(i).ResSent = 0;
      }
    }
    else if (nID == START_ACTIVE) {
      dtStartActive = 0;
      for (int i = 0; i < dtlStart.size(); ++i) {
        dtlStart.get(i).On = false;
      }
    }
    else if (nID == START_SEEN) {
      for (int i = 0; i < dtlStart.size(); ++i) {
        dtlStart.get(i).SeenNames = null;
      }
    }
    else if (nID == START_COMPLETE) {
      for (int i = 0; i < dtlStart.size(); ++i) {
        dtlStart.get(i).ResSent = 0;
      }
    }
    else if (nID == FINISH_ACTIVE) {
      dtFinishActive = 0;
      for (int i = 0; i < dtlFinish.size(); ++i) {
        dtlFinish.get(i).On = false;
      }
    }
    else if (nID == FINISH_SEEN) {
      for (int i = 0; i < dtlFinish.size(); ++i) {
        dtlFinish.get(i).SeenNames = null;
      }
    }
    else if (nID == FINISH_COMPLETE) {
      for (int i = 0; i < dtlFinish.size(); ++i) {
        dtlFinish.get(i).ResSent = 0;
      }
    }
    else if (nID == LAST_ANSWERS) {
      // Sets answers 1 to dtLastCnt to "_" in memory and in the store, with a single apply().
      // Names are built as "LAST.ANSWERS[i]", the same form getPrefsName produces.
      SharedPreferences.Editor pEditor = mShPref.edit();
      for (int i=1; i<=dtLastCnt; i++) {
        dtaLastAnswers[i] = "_";
        pEditor.putString(pcName+"["+i+"]", "_");
      }
      pEditor.apply();
    }
    else if (nID == LAST_TIME) {
      // Sets both time slots to 0 and stores "0" for each.
      SharedPreferences.Editor pEditor = mShPref.edit();
      for (int i = 0; i <= 1; ++i) {
        dtaLastTime[i] = 0;
        pEditor.putString(pcName+"["+i+"]", "0");
      }
      pEditor.apply();
    }
    else if (nID == LAST_TIMES) {
      SharedPreferences.Editor pEditor = mShPref.edit();
      for (int i=1; i<=dtLastCnt; i++) {
        dtaLastTimes[i] = 0;
        pEditor.putString(pcName+"["+i+"]", "0");
      }
      pEditor.apply();
    }
    else {
      throw new UnsupportedOperationException("Cannot clear array of #" + nID + "!");
    }
  }


  //***********************************************************************
  // Search for a value in the array from the start index
  // In output, -1 means not found
  //***********************************************************************
  static int searchArray(int nID, String pcValue, int nStartIdx) {
    // Case-insensitive linear scan from nStartIdx that returns the first matching position, or -1.
    // Calling again with the previous result + 1 finds later duplicates. pcValue must not be null;
    // entries with a null field simply do not match.
    if (nID == COMP_CHIP) {
      for (int i=nStartIdx; i<dtlComp.size(); i++) {
        if (pcValue.equalsIgnoreCase(dtlComp.get(i).mChip)) {
          log(Log.DEBUG, "Chip %s found at competitor #%d: %s",
                                    pcValue, i, dtlComp.get(i).mName);
          return i;
        }
      }
      log(Log.DEBUG, "Chip %s not found!", pcValue);
    }
    else if (nID == COMP_NUM) {
      for (int i=nStartIdx; i<dtlComp.size(); i++) {
        if (pcValue.equalsIgnoreCase(dtlComp.get(i).mNum)) {
          log(Log.DEBUG, "Number %s found at competitor #%d: %s",
                                    pcValue, i, dtlComp.get(i).mName);
          return i;
        }
      }
      log(Log.DEBUG, "Competitor number %s not found!", pcValue);
    }
    else if (nID == COMP_NAME) {
      for (int i=nStartIdx; i<dtlComp.size(); i++) {
        if (pcValue.equalsIgnoreCase(dtlComp.get(i).mName)) {
          log(Log.DEBUG, "Number %s found at competitor #%d: %s",
                          pcValue, i, dtlComp.get(i).mName);
          return i;
        }
      }
      log(Log.DEBUG, "Competitor number %s not found!", pcValue);
    }
    else if (nID == COMP_ID) {
      for (int i=nStartIdx; i<dtlComp.size(); i++) {
        if (pcValue.equalsIgnoreCase(dtlComp.get(i).mID)) {
          log(Log.DEBUG, "ID %s found at competitor #%d: %s",
                          pcValue, i, dtlComp.get(i).mName);
          return i;
        }
      }
      log(Log.DEBUG, "Competitor ID %s not found!", pcValue);
    }
    else if (nID == CLASS_ID) {
      // Class #0 has an empty ID, so searching "" from 0 returns 0, not -1.
      for (int i=nStartIdx; i<dtlClass.size(); i++) {
        if (pcValue.equalsIgnoreCase(dtlClass.get(i).mID)){
          log(Log.DEBUG, "mClass %s found, name=%s", pcValue, i, dtlClass.get(i).mName);
        return i;
        }
      }
      log(Log.DEBUG, "mClass %s not found!", pcValue);
    }
    else {
      throw new UnsupportedOperationException("Cannot search array of #" + nID + "!");
    }
    return -1;
  }


  //***********************************************************************
  // Search for a value in the whole array
  // In output, -1 means not found
  //***********************************************************************
  static int searchArray(int nID, String pcValue) {
    // Searches from position 0, so it returns the earliest match.
    return searchArray(nID, pcValue, 0);
  }


  //***********************************************************************
  // Search for the NFC position of a device model, external list first
  // In output, -1 means not found
  //***********************************************************************
  static int searchIntArray(int nModel, int nChip, String pcValue) {
    // Only the DEVICE_NAME / DEVICE_CHIP pair is accepted. Entries loaded from the store are
    // searched before the built-in table, so a stored model overrides the built-in angle for the
    // same name.
    if ((nModel==DEVICE_NAME) && (nChip==DEVICE_CHIP)) {
      for (int i=0; i<dtlDevice.size(); i++) {
        if (pcValue.equalsIgnoreCase(dtlDevice.get(i).mModel)) {
          int nResult = dtlDevice.get(i).mPos;
          log(Log.DEBUG, "Device model %s found in external DB, pos: %d",
                                    pcValue, nResult);
          return nResult;
        }
      }
      for (int i=0; i<cdlDevice.size(); i++) {
        if (pcValue.equalsIgnoreCase(cdlDevice.get(i).mModel)) {
          int nResult = cdlDevice.get(i).mPos;
          log(Log.DEBUG, "Device model %s found in internal DB, pos: %d",
                                    pcValue, nResult);
          return nResult;
        }
      }
      log(Log.DEBUG, "Device model %s not found!", pcValue);
    }
    else {
      throw new UnsupportedOperationException("Cannot search array of #" + nModel + "!");
    }
    return -1;
  }


  //***********************************************************************
  // Set string value of indexed data, may allocate space for index
  //***********************************************************************
  static boolean setData(int nID, int nIndex, String pcValue) {
    // Indexed string setter; checkArray inside setData creates the entry if nIndex is past the
    // end.
    return setData(nID, checkCode(nID,false), nIndex, pcValue);
  }


  //***********************************************************************
  // Set string value of scalar data
  //***********************************************************************
  static boolean setData(int nID, String pcValue) {
    return setData(nID, checkCode(nID,true), -1, pcValue);
  }


  //***********************************************************************
  // Set integer value of indexed data, may allocate space for index
  //***********************************************************************
  static boolean setData(int nID, int nIndex, int nValue) {
    return setData(nID, checkCode(nID,false), nIndex, Integer.toString(nValue));
  }


  //***********************************************************************
  // Set character value of indexed data, may allocate space for index
  //***********************************************************************
  static boolean setData(int nID, int nIndex, char cValue) {
    return setData(nID, checkCode(nID,false), nIndex, Character.toString(cValue));
  }


  //***********************************************************************
  // Set integer value of scalar data
  //***********************************************************************
  static boolean setData(int nID, int nValue) {
    // Scalar integer setter; the number is converted to text and parsed again by the typed
    // setData.
    return setData(nID, checkCode(nID,true), -1, Integer.toString(nValue));
  }


  //***********************************************************************
  // Set boolean value of indexed data, may allocate space for index
  //***********************************************************************
  static boolean setData(int nID, int nIndex, boolean bValue) {
    return setData(nID, checkCode(nID,false), nIndex, bValue? "true":"false");
  }


  //***********************************************************************
  // Set boolean value of scalar data
  //***********************************************************************
  static boolean setData(int nID, boolean bValue) {
    return setData(nID, checkCode(nID,true), -1, bValue? "true":"false");
  }


  //***********************************************************************
  // Set scalar data to inner array size
  //***********************************************************************
  static boolean setData(int nID) {
    // Sets a count to the size of its list and stores it: after three newSector calls in COURSE
    // mode, setData(COURSE_COUNT) writes 3. For CLASS_COUNT the size includes class #0.
    switch (nID) {
      case COMP_COUNT:
        return setData(nID, dtlComp.size());
      case CLASS_COUNT:
        return setData(nID, dtlClass.size());
      case COURSE_COUNT:
        return setData(nID, dtlCourse.size());
      case PUNCH_COUNT:
        return setData(nID, dtlPunch.size());
      case RACE_COUNT:
        return setData(nID, dtlRace.size());
      case STATION_COUNT:
        return setData(nID, dtlStation.size());
      case FINISH_COUNT:
        return setData(nID, dtlFinish.size());
      case START_COUNT:
        return setData(nID, dtlStart.size());
    default:
        throw new IllegalArgumentException("Invalid data identification " +
                getPrefsName(nID / 100, nID % 100, -1));
    }
  }


  //***********************************************************************
  // Get the NFC position for symbol recognition (integer value)
  //***********************************************************************
  public static int getChipPos(String pcChipPos) {
    // Accepts either degrees or a letter code and returns the angle, or -1 when the text is
    // rejected. Numbers must lie in 0 to 360 in steps of 45, so "135" passes while "100" and "-45"
    // give -1.
    int nPos = 360;
    try {
      // numeric degrees should be divisible by 45
      int nValue = Integer.parseInt(pcChipPos);
      if (nValue>=0 && nValue<=360 && nValue%45 == 0) {
        return nValue;
      }
      return -1;
    } catch (NumberFormatException e) {
      int nLen = pcChipPos.length();
      // Letter codes have one to three characters, and only the first two are examined.
      if (nLen==0 || nLen>3) {
        return -1;  // strings more than 3 characters are not accepted
      }
      switch (pcChipPos.charAt(0)) {
        case 't':
        case 'T':
          nPos = 90;
          break;
        case 'b':
        case 'B':
          nPos = 270;
          break;
        case 'l':
        case 'L':
          nPos = 180;
          break;
        case 'r':
        case 'R':
          nPos = 360;
          break;
        case 'm':
        case 'M':
        case 'c':
        case 'C':
          nPos = 0;
          break;
        default:
          return -1;
      }
      // A single letter gives its base angle: T 90, B 270, L 180, R 360, M or C 0.
      if (nLen == 1) {
        return nPos;
      }
      // The center cannot take a side letter, so "CL" returns -1.
      if (nPos == 0) {
        return -1;
      }
      int nSide;
      // The second letter chooses a multiplier: L gives 1, R gives 3.
      switch (pcChipPos.charAt(1)) {
        case 'l':
        case 'L':
          nSide = 1;
          break;
        case 'r':
        case 'R':
          nSide = 3;
          break;
        default:
          return -1;
      }
      // only top and bottom may be combined with a side
      if (nPos % 180 == 90) {
        // Computes nSide*(nPos-180)/2+180. "TL" gives 1*(-90)/2+180 = 135, "TR" 3*(-90)/2+180 =
        // 45, "BL" 1*90/2+180 = 225 and "BR" 3*90/2+180 = 315. Side letters after L or R fail the
        // test above, so "LR" returns -1.
        return nSide * (nPos - 180) / 2 + 180;
      }
      return -1;
    }
  }


  //***********************************************************************
  // Check the correctness of data value, but never change it!
  //***********************************************************************
  static boolean checkData(int nID, String pcValue) {
    // Reports whether pcValue is acceptable for nID. IDs without a rule are accepted, and a number
    // that fails to parse gives false through the catch below.
    log(Log.VERBOSE, "Checking code %d with value '%s'", nID, logValue(nID, pcValue));
    try {
      // Any charset key, in any group, is matched by its key part alone. Utility.checkCharset
      // returning 0 means the charset is accepted.
      if (nID % 100 == kCHARSET) {
        return Utility.checkCharset(pcValue) == 0;
      }
      switch (nID) {
        case CLASS_FLAGS:
        case STATION_FLAGS:
          {
            int nResult = Integer.parseInt(pcValue);
            // Flags must be 1 to 6. A value outside that range breaks out of the switch and ends
            // in false.
            if ((nResult>0) && (nResult<=6)) {
              return true;
            }
            break;
          }
        case CLASS_ID:
        case RACE_ID:
          // Rejects the value if any character matches the forbidden class: "H21" passes, "H 21"
          // fails.
          return !pcValue.matches("^.*" + RACE_ID_ERROR_REGEXP + ".*$");
        case CLASS_STATIONS:
        case COURSE_NUM:
        case FINISH_NUM:
        case PUNCH_NUM:
        case START_NUM:
        case STATION_NUM:
          {
            int nResult = Integer.parseInt(pcValue);
            // Sector numbers must be 1 to MAX_STATION_NUMBER; non-numeric text throws and returns
            // false.
            return ((nResult>0) && (nResult<=MAX_STATION_NUMBER));
          }
        case COURSE_ID:
          // Anything starting with '-' passes. Otherwise it accepts digits, an optional "-digits"
          // range and further ";digits" parts, for example "31-35;40;42". An empty value also
          // matches.
          return pcValue.startsWith("-") || pcValue.matches("^[0-9]*(-[0-9]*)?(;[0-9]*)*$");
        case COURSE_LIMIT:
          // Accepts empty text, or one to four numbers separated by ';', for example "30;45".
          return pcValue.isEmpty() || pcValue.matches("^[0-9][0-9]*(;[0-9][0-9]*){0,3}$");
        case COURSE_TASKS:
        case PUNCH_TASKS:
        case STATION_TASKS:
          {
            int nResult = Integer.parseInt(pcValue);
            // Task counts must be 1 to MAX_TASKS.
            return ((nResult>0) && (nResult<=MAX_TASKS));
          }
        case COURSE_TIMES:
          // Accepts empty text, or two 0/1 digits, a '/', then any mix of 0, 1 and spaces, for
          // example "10/1 01".
          return pcValue.isEmpty() || pcValue.matches("^[01][01]/[01 ]*$");
        case DEVICE_CHIP:
          {
            // Letter codes and multiples of 45 in 0 to 360 are accepted through getChipPos. Any
            // other non-numeric text throws inside parseInt and ends as false.
            if (getChipPos(pcValue) != -1) {
              return true;
            }
            int nResult = Integer.parseInt(pcValue);
            return ((nResult>=0) && (nResult<=360) && (nResult%45==0));
          }
        case RACE_DATE:
          // Accepts empty text, d.m.yyyy, yyyy-m-d with a year starting "20", or six-digit yyMMdd.
          // setData rewrites the first two forms as yyMMdd.
          return pcValue.isEmpty()
                  || pcValue.matches("^[0-3]?[0-9]\\.[0-1]?[0-9]\\.20[0-9][0-9]$")
                  || pcValue.matches("^20[0-9][0-9]-[0-1]?[0-9]-[0-3]?[0-9]$")
                  || pcValue.matches("^[0-9][0-9][0-1][0-9][0-3][0-9]$");
        case RACE_TIME:
          // Accepts HH:MM or HHMM with minutes 00 to 59, and the text must sort at or before "24".
          // "23:59" passes; "24:00" and "2400" sort after "24" and fail.
          return pcValue.isEmpty() || (pcValue.matches("^[0-2][0-9]:?[0-5][0-9]$")
                  && (pcValue.compareTo("24") <= 0));
        case STATION_LIMIT:
          return pcValue.isEmpty() || pcValue.matches("^[0-9][0-9]*$");
        default:
          return true;
      }
    } catch (NumberFormatException e) {
    }
    return false;
  }


  //***********************************************************************
  // Get flag value from the string (true, false, 1, 0, empty)
  //***********************************************************************
  public static int getFlagValue(String pcValue) {
    // Accepts the words case-insensitively as well as the digits. "" counts as false, which lets
    // empty defaults clear flags; any other text returns -1.
    if (pcValue.equals("1") || pcValue.equalsIgnoreCase("true") || pcValue.equalsIgnoreCase("yes")) {
      return 1;
    }
    if (pcValue.isEmpty() || pcValue.equals("0") || pcValue.equalsIgnoreCase("false") || pcValue.equalsIgnoreCase("no")) {
      return 0;
    }
    return -1;
  }


  //-----------------------------------------------------------------------
  private static void setPref(int nID, int nIndex, String pcValue) {
    // Writes one key with apply(), so the disk write happens in the background.
    String pcName = getPrefsName(nID/100, nID%100, nIndex);
    SharedPreferences.Editor pEditor = mShPref.edit();
    pEditor.putString(pcName, pcValue);
    pEditor.apply();
  }


  //-----------------------------------------------------------------------
  private static void savePref(int nID) {
    // Copies the current in-memory value back to the store. doReset uses it to keep settings
    // across a wipe.
    setPref(nID, -1, getStr(nID));
  }


  //***********************************************************************
  // Set typed string value of data element
  //***********************************************************************
  public static boolean setData(int nID, DataType pType, int nIndex, String pcValue) {
    // Central setter. It validates pcValue for its type, grows the list for indexed groups, stores
    // the converted value in its field and writes the text to the store. The return value only
    // reports validity: most invalid values are still stored, with exceptions noted at their
    // cases. Throws for refused IDs and before allocation.
    int nGroup = nID / 100;
    String pcName = getPrefsName(nGroup, nID%100, nIndex);
    int nValue;
    boolean bValid;                 // value passed the check
    boolean bValue = false;         // boolean value of the flag
    boolean bNoSave = false;        // value is not stored to preferences

    switch (pType) {
      case NONE:
        throw new IllegalArgumentException("Invalid data identification " + pcName);
      case FLAG:
        // An unrecognized flag text is logged and held as false, while the original text is still
        // written to the store.
        nValue = getFlagValue(pcValue);
        if (nValue == 0) {
          bValid = true;
        }
        else if (nValue == 1) {
          bValid = true;
          bValue = true;
        }
        else {
          log(Log.ERROR, "Incorrect boolean value '%s' of %s", logValue(nID, pcValue), pcName);
          bValid = false;
        }
        break;
      case INT:
        // "" means 0 and is valid. Text that does not parse becomes 0 and is invalid. Otherwise
        // checkData judges the range.
        if (!pcValue.isEmpty()) {
          try {
            nValue = Integer.parseInt(pcValue);
            bValid = checkData(nID, pcValue);
          } catch (NumberFormatException e) {
            log(Log.ERROR, "Incorrect integer value '%s' of %s", logValue(nID, pcValue), pcName);
            nValue = 0;
            bValid = false;
          }
        }
        else {
          nValue = 0;
          bValid = true;
        }
        break;
      case STRING:
        // Strings are judged only by checkData; nValue stays 0.
        bValid = checkData(nID, pcValue);
        if (!bValid) {
          log(Log.ERROR, "Incorrect string value '%s' of %s", logValue(nID, pcValue), pcName);
        }
        nValue = 0;
        break;
      default:
        nValue = 0;
        bValid = true;
        break;
    }

    // Validation above runs before this test, so an invalid value is logged even when the lists do
    // not exist yet.
    if (!mReady) {
      throw new IllegalStateException("Dator uninitialized, cannot store value of " + pcName + "!");
    }

    // Unlike the getters, START and FINISH entries are also created on demand here.
    if ((nGroup==gSTATION) || (nGroup==gCOURSE) ||
        (nGroup==gPUNCH) || (nGroup==gSTART) || (nGroup==gFINISH) ||
        (nGroup==gCLASS) || (nGroup==gDEVICE) || (nGroup==gCOMP) || (nGroup==gRACE)) {
      // An indexed COMP_COUNT addresses a class, so the class list is checked instead.
      checkArray((nID == COMP_COUNT) ? gCLASS : nGroup, nIndex);
    }

    // Each case stores one field, using bValue for FLAG, nValue for INT and pcValue for STRING, as
    // chosen by the type checkCode returned.
    switch (nID) {
        case APP_MODE:
          dtAppMode = nValue;
          break;
        case APP_DND:
          dtAppDND = nValue;
          break;
        case APP_CONFIRM:
          dtAppConfirm = bValue;
          break;
        case APP_DOUBLECLICK:
          dtAppDoubleclick = bValue;
          break;
        case APP_FLIGHTWARN:
          dtFlightWarn = bValue;
          break;
        case APP_MASTER:
          dtAppMaster = bValue;
          break;
        case APP_BT:
          dtAppBT = nValue;
          break;
        case APP_ORIENT:
          dtAppOrient = bValue;
          break;
        case APP_SET:
          dtAppSet = nValue;
          break;
        case APP_STORAGE:
          // Adds a trailing '/' to non-empty paths in memory only; the store keeps pcValue as
          // given.
          dtAppDir = (!pcValue.isEmpty() && !pcValue.endsWith("/")) ? pcValue + "/" : pcValue;
          break;
        case APP_LAN:
          dtAppLan = pcValue;
          break;
        case APP_PRINT:
          dtAppPrint = pcValue;
          break;
        case APP_RECORDING:
          dtAppRecording = nValue;
          break;

        case AUTH_ON:
          dtAuthOn = bValue;
          break;
        case AUTH_PASSWORD:
          dtAuthPIN = nValue;
          break;

        case INIFILE_DATE:
          dtIniDate = pcValue;
          break;
        case INIFILE_TIME:
          dtIniTime = pcValue;
          break;
        case INIFILE_URL:
          dtIniSrc = pcValue;
          break;
        case INIFILE_USERNAME:
          dtIniUser = pcValue;
          break;
        case INIFILE_PASSWORD:
          dtIniPass = pcValue;
          break;
        case INIFILE_CHARSET:
          // An invalid charset becomes "" both in memory and in the store. The results and
          // startlist charsets below do the same.
          if (!bValid) pcValue="";
          dtIniChs = pcValue;
          break;

        case RACE_ON:
          dtRaceOn = bValue;
          break;
        case RACE_VAR:
          dtRaceVar = bValue;
          break;
        case RACE_ACTIVE:
          dtRaceActive = bValue;
          break;
        case RACE_MODE:
          dtRaceMode = bValue;
          break;
        case RACE_CHIP:
          dtRaceChip = nValue;
          break;
        case RACE_ASSIGN:
          dtRaceAsign = bValue;
          break;
        case RACE_COUNT:
          dtRaceCnt = nValue;
          break;
        case RACE_RECORDING:
          dtRaceRecording = bValue;
          break;
        case RACE_TIMES:
          dtRaceTimes = nValue;
          break;
        case RACE_ORDER:
          dtRaceOrder = bValue;
          break;
        case RACE_TYPE:
          dtRaceType = nValue;
          break;
        case RACE_TIME:
          dtRaceTime = pcValue;
          break;
        case RACE_CORRECTIONS:
          dtCompCorr = nValue;
          break;
        case RACE_DATE:
          // date is stored as yyMMdd
          if (pcValue.matches("^20[0-9][0-9]-[0-1]?[0-9]-[0-3]?[0-9]$")) {
            // A yyyy-m-d value is rebuilt as year % 100, month and day, each padded to two digits.
            String[] pa = pcValue.split("-");
            pcValue = String.format("%02d%02d%02d",
                                    (Integer.parseInt(pa[0])%100),
                                    Integer.parseInt(pa[1]),
                                    Integer.parseInt(pa[2]));
          }
          else if (pcValue.matches("^[0-3]?[0-9]\\.[0-1]?[0-9]\\.20[0-9][0-9]$")) {
            // A d.m.yyyy value is rebuilt the same way, reading its parts in reverse order.
            String[] pa = pcValue.split("\\.");
            pcValue = String.format("%02d%02d%02d",
                                    (Integer.parseInt(pa[2])%100),
                                    Integer.parseInt(pa[1]),
                                    Integer.parseInt(pa[0]));
          }
          else if (!pcValue.matches("^[0-9][0-9][0-1][0-9][0-3][0-9]$")) {
            // Any other non-matching value is logged and marked invalid. Both that value and an
            // empty one are then replaced by today's yyMMdd, taken from the first six characters
            // of the yyMMddHHmm format.
            if (!pcValue.isEmpty()) {
              log(Log.ERROR, "Incorrect mTime value '%s' of %s", pcValue, pcName);
              bValid = false;
            }
            pcValue = mDateFmt.format(new Date()).substring(0,6);
          }
          if (nIndex == -1) {
            dtRaceDate = pcValue;
          }
          else {
            Dator.dtlRace.get(nIndex).Date = pcValue;
          }
          break;
        case RACE_ID:
          // An invalid ID loses its forbidden characters, and the cleaned text is kept and stored.
          if (!bValid) pcValue = pcValue.replaceAll(RACE_ID_ERROR_REGEXP, "");
          if (nIndex == -1) {
            dtRaceID = pcValue;
          }
          else {
            Dator.dtlRace.get(nIndex).ID = pcValue;
          }
          break;
        case RACE_NAME:
          if (nIndex == -1) {
            // Only the in-memory name has ';' changed to ','. The store receives the text as
            // given, and the replacement is applied again each time it is loaded.
            dtRaceName = pcValue.replaceAll(";",",");
          }
          else {
            Dator.dtlRace.get(nIndex).Name = pcValue.replaceAll(";",",");
          }
          break;

        case LAST_COUNT:
          dtLastCnt = nValue;
          break;
        case LAST_ACTIVE:
          dtLastActive = nValue;
          break;
        case LAST_COMPLETE:
          dtLastComplete = nValue;
          break;
        case LAST_ID:
          dtLastID = nValue;
          // LAST_ID is kept in memory only.
          bNoSave = true;
          break;
        case LAST_LIMIT:
          dtLastLimit = nValue;
          break;
        case LAST_MODE:
          dtLastMode = nValue;
          break;
        case LAST_CHIP:
          dtLast.mChip = pcValue;
          break;
        case LAST_CLASS:
          dtLast.mClass = nValue;
          break;
        case LAST_NAME:
          // Uses the same routing as getStr: scalar for the last competitor; indexed to the punch,
          // course or station list by the current app mode. The index must already exist in that
          // list.
          if (nIndex == -1) {
            dtLast.mName = pcValue;
          }
          else if (dtAppMode >= APP_MODE_PUNCH) {
            dtlPunch.get(nIndex).Last = pcValue;
          }
          else if (dtAppMode == APP_MODE_COURSE) {
            dtlCourse.get(nIndex).Last = pcValue;
          }
          else {
            dtlStation.get(nIndex).Last = pcValue;
          }
          break;
        case LAST_NUM:
          dtLastNum = pcValue;
          break;
        case LAST_IDX:
          dtLastIdx = nValue;
          break;
        case LAST_LAN:
          dtLastLan = pcValue;
          break;
        case LAST_MAPS:
          dtLastMaps = pcValue;
          break;
        case LAST_PRINT:
          dtLastPrint = pcValue;
          break;
        case LAST_STAMP:
          dtLastStamp = pcValue;
          break;
        case LAST_URL:
          dtLastURL = pcValue;
          break;
        case LAST_TEXT:
          dtLastText = pcValue;
          bNoSave = true;
          break;
        case LAST_TIMES:
          dtaLastTimes[nIndex] = nValue;
          break;
        case LAST_TIME:
          dtaLastTime[nIndex] = nValue;
          break;
        case LAST_ANSWERS:
          dtaLastAnswers[nIndex] = pcValue;
          break;

        case LOGS_URL:
          dtLogsURL = pcValue;
          break;
        case LOGS_LIMIT:
          // Changes the Logs level immediately and is not stored.
          Logs.setLogLevel(nValue);
          bNoSave = true;
          break;

        case MAPS_ZOOM:
          dtlStation.get(nIndex).Zoom = nValue;
          break;
        case MAPS_ANGLE:
          dtlStation.get(nIndex).Angle = nValue;
          break;
        case MAPS_CIRCULAR:
          dtlStation.get(nIndex).Circular = bValue;
          break;
        case MAPS_COMPLETE:
          dtlStation.get(nIndex).Complete = bValue;
          break;
        case MAPS_SCALE:
          dtMapsScale = pcValue;
          break;
        case MAPS_EQUIDIST:
          dtMapsEquidist = pcValue;
          break;
        case MAPS_URL:
          dtMapsURL = pcValue;
          break;

        case RESULTS_ANSWERS:
          dtResOnline = bValue;
          break;
        case RESULTS_MODE:
          dtResFull = bValue;
          break;
        case RESULTS_MASTER:
          dtResMaster = bValue;
          break;
        case RESULTS_COMPLETE:
          dtResComplete = bValue;
          break;
        case RESULTS_PRELIMINARY:
          dtResPrelim = bValue;
          break;
        case RESULTS_COUNT:
          dtResCnt = nValue;
          break;
        case RESULTS_LIMIT:
          dtaResLimit[nIndex] = nValue;
          break;
        case RESULTS_URL:
          dtResURL = pcValue;
          break;
        case RESULTS_CHARSET:
          if (!bValid) pcValue="";
          dtResChs = pcValue;
          break;
        case RESULTS_USERNAME:
          dtResUser = pcValue;
          break;
        case RESULTS_PASSWORD:
          dtResPass = pcValue;
          break;
        case RESULTS_DIRTY:
          dtResDirty = bValue;
          break;

        case STARTLIST_MODE:
          dtStartMode = nValue;
          break;
        case STARTLIST_URL:
          dtStartSrc = pcValue;
          break;
        case STARTLIST_FORMAT:
          dtStartFmt = pcValue;
          break;
        case STARTLIST_CHARSET:
          if (!bValid) pcValue="";
          dtStartChs = pcValue;
          break;

        case INSTR_LAN:
             dtRaceLan = bValue;
          break;
        case INSTR_SINGLE:
             dtInstrCat = bValue;
          break;
        case INSTR_TIMES:
             dtCompTimes = nValue;
          break;
        case INSTR_SIT:
             dtInstrSit = nValue;
          break;
        case INSTR_CARD:
             dtInstrCard = nValue;
          break;
        case INSTR_SPEAK:
             dtInstrSpeak = nValue;
          break;
        case INSTR_TASKS:
             dtInstrTasks = nValue;
          break;
        case INSTR_MAPS:
          dtInstrMaps = nValue;
          break;

        case STATION_COUNT:
          dtStationCnt = nValue;
          break;
        case STATION_IDX:
          dtStationIdx = nValue;
          break;
        case STATION_ON:
          // Switching a sector on adds one to the active counter. Switching it off does not
          // subtract, even if the sector was on before.
          if (bValue) dtStationActive += 1;
          dtlStation.get(nIndex).On = bValue;
          break;
        case STATION_MASTER:
          dtlStation.get(nIndex).mMaster = bValue;
          break;
        case STATION_COMPLETE:
          dtlStation.get(nIndex).ResSent = nValue;
          break;
        case STATION_CLASS:
          dtlStation.get(nIndex).Class = nValue;
          break;
        case STATION_NUM:
          dtlStation.get(nIndex).Num = nValue;
          break;
        case STATION_FLAGS:
          dtlStation.get(nIndex).Flags = nValue;
          break;
        case STATION_ZERO:
          dtlStation.get(nIndex).Zero = bValue;
          break;
        case STATION_LIMIT:
          dtlStation.get(nIndex).mLimits[0] = nValue;
          break;
        case STATION_PENALTY:
          dtlStation.get(nIndex).Penalty = nValue;
          break;
        case STATION_TASKS:
          dtlStation.get(nIndex).Tasks = nValue;
          break;
        case STATION_WARN:
          dtlStation.get(nIndex).Warn = nValue;
          break;
        case STATION_VAR:
          dtlStation.get(nIndex).mVar = pcValue;
          break;
        case STATION_SEEN:
          dtlStation.get(nIndex).SeenNames = pcValue;
          break;
        case STATION_ANSWERS:
          dtlStation.get(nIndex).mAnswers = pcValue;
          break;


        case COURSE_COUNT:
          dtCourseCnt = nValue;
          break;
        case COURSE_IDX:
          dtCourseIdx = nValue;
          break;
        case COURSE_DIRTY:
          dtCourseDirty = nValue;
          break;
        case COURSE_ON:
          if (bValue) dtCourseActive += 1;
          dtlCourse.get(nIndex).On = bValue;
          break;
        case COURSE_VAR:
          dtlCourse.get(nIndex).mVar = pcValue;
          break;
        case COURSE_COMPLETE:
          dtlCourse.get(nIndex).ResSent = nValue;
          break;
        case COURSE_CLASS:
          dtlCourse.get(nIndex).Class = nValue;
          break;
        case COURSE_NUM:
          dtlCourse.get(nIndex).Num = nValue;
          break;
        case COURSE_FLAGS:
          dtlCourse.get(nIndex).Flags = nValue;
          break;
        case COURSE_PENALTY:
          dtlCourse.get(nIndex).Penalty = nValue;
          break;
        case COURSE_TASKS:
          // A task count of MAX_STATION_NUMBER or more leaves the field unchanged and marks the
          // value invalid; the text is still written to the store.
          if (nValue < MAX_STATION_NUMBER) {
             dtlCourse.get(nIndex).Tasks = nValue;
             break;
          }
          bValid = false;
          break;
        case COURSE_ZERO:
          dtlCourse.get(nIndex).Zero = bValue;
          break;
          case COURSE_TIMES:
            dtlCourse.get(nIndex).mTimes = pcValue;
            break;
          case COURSE_ID:
            if (!bValid) pcValue="";
            dtlCourse.get(nIndex).mUnits = pcValue;
            break;
          case COURSE_SEEN:
            dtlCourse.get(nIndex).SeenNames = pcValue;
            break;
        case COURSE_ANSWERS:
          dtlCourse.get(nIndex).mAnswers = pcValue;
          break;
        case COURSE_LIMIT:
          {
            SectorData pSpec = dtlCourse.get(nIndex);
            // Up to four ';' parts fill mLimits, and empty parts become 0. Missing parts copy
            // earlier ones: entries 1 and 2 from entry 0, entry 3 from entry 1. So "30;45" gives
            // 30, 45, 30, 45, and "20" gives 20 in all four.
            String[] pa = pcValue.split(";");
            for (int i=0; i<=3; i++) {
              if (i < pa.length) {
                if (pa[i].isEmpty()) {
                  pSpec.mLimits[i] = 0;
                }
                else {
                  pSpec.mLimits[i] = Integer.parseInt(pa[i]);
                }
              }
              else {
                  pSpec.mLimits[i] = pSpec.mLimits[(i<3?0:1)];
              }
            }
            break;
          }
        case PUNCH_COUNT:
          dtPunchCnt = nValue;
          break;
        case PUNCH_IDX:
          dtPunchIdx = nValue;
          break;
        case PUNCH_ON:
          if (bValue) dtPunchActive += 1;
          dtlPunch.get(nIndex).On = bValue;
          break;
        case PUNCH_TASKS:
          if (nValue < MAX_STATION_NUMBER) {
             dtlPunch.get(nIndex).Tasks = nValue;
             break;
          }
          bValid = false;
          break;
        case PUNCH_FLAGS:
          dtlPunch.get(nIndex).Flags = nValue;
          break;
        case PUNCH_ZERO:
          dtlPunch.get(nIndex).Zero = bValue;
          break;
        case PUNCH_SEEN:
          dtlPunch.get(nIndex).SeenNames = pcValue;
          break;
        case PUNCH_CLASS:
          dtlPunch.get(nIndex).Class = nValue;
          break;
        case PUNCH_COMPLETE:
          dtlPunch.get(nIndex).ResSent = nValue;
          break;
        case PUNCH_NUM:
          dtlPunch.get(nIndex).Num = nValue;
          break;
        case PUNCH_ID:
          dtlPunch.get(nIndex).Unit = nValue;
          break;

            case START_COUNT:
              dtStartCnt = nValue;
              break;
            case START_ON:
              if (bValue) dtStartActive += 1;
              dtlStart.get(nIndex).On = bValue;
              break;
            case START_CLASS:
              dtlStart.get(nIndex).Class = nValue;
              break;
            case START_COMPLETE:
              dtlStart.get(nIndex).ResSent = nValue;
              break;
            case START_NUM:
              dtlStart.get(nIndex).Num = nValue;
              break;
            case START_ID:
              dtlStart.get(nIndex).Unit = nValue;
              break;
            case START_SEEN:
              dtlStart.get(nIndex).SeenNames = pcValue;
              break;

            case FINISH_COUNT:
              dtFinishCnt = nValue;
              break;
            case FINISH_ON:
                if (bValue) dtFinishActive += 1;
                dtlFinish.get(nIndex).On = bValue;
                break;
            case FINISH_CLASS:
              dtlFinish.get(nIndex).Class = nValue;
              break;
            case FINISH_COMPLETE:
              dtlFinish.get(nIndex).ResSent = nValue;
              break;
            case FINISH_NUM:
              dtlFinish.get(nIndex).Num = nValue;
              break;
            case FINISH_ID:
              dtlFinish.get(nIndex).Unit = nValue;
              break;
            case FINISH_SEEN:
              dtlFinish.get(nIndex).SeenNames = pcValue;
              break;

            case COMP_COUNT:
              // Index -1 sets the total; an index sets that class's counter, whose entry was
              // created above because COMP_COUNT checks the class list.
              if (nIndex == -1) {
                dtCompCnt = nValue;
              }
              else {
                dtlClass.get(nIndex).mCompCnt = nValue;
              }
              break;
            case COMP_CHIP:
              dtlComp.get(nIndex).mChip = pcValue;
              break;
            case COMP_SUBCLASS:
              dtlComp.get(nIndex).mSubclass = pcValue;
              break;
            case COMP_CLASS:
              dtlComp.get(nIndex).mClass = nValue;
              break;
            case COMP_NUM:
              dtlComp.get(nIndex).mNum = pcValue;
              break;
            case COMP_VAR:
              dtlComp.get(nIndex).mVar = nValue;
              break;
            case COMP_NAME:
              // Same ';' replacement as race names: in memory only, reapplied on each load.
              dtlComp.get(nIndex).mName = pcValue.replaceAll(";",",");
              break;
            case COMP_ID:
              dtlComp.get(nIndex).mID = pcValue;
              break;
            case COMP_TIME:
              dtlComp.get(nIndex).mStartTime = pcValue;
              break;

        case CLASS_COUNT:
          dtClassCnt = nValue;
          break;
        case CLASS_VAR:
          dtlClass.get(nIndex).mVar = pcValue;
          break;
        case CLASS_ID:
          if (!bValid) pcValue = pcValue.replaceAll(RACE_ID_ERROR_REGEXP, "");
          // Class IDs are uppercased in memory only; the store keeps the original case, with
          // forbidden characters already removed.
          dtlClass.get(nIndex).mID = pcValue.toUpperCase();
          break;
        case CLASS_NAME:
          dtlClass.get(nIndex).mName = pcValue;
          break;
        case CLASS_TIMES:
          dtlClass.get(nIndex).mTimes = nValue;
          break;

        case DEVICE_CHIP:
          dtlDevice.get(nIndex).mPos = nValue;
          break;
        case DEVICE_NAME:
          dtlDevice.get(nIndex).mModel = pcValue;
          break;

        default:
          throw new IllegalArgumentException("Invalid data identification " + pcName);
    }

    // LAST_ID, LAST_TEXT and LOGS_LIMIT are not stored. Every other value writes pcValue, as
    // changed by its case above, under its preference name.
    if (!bNoSave) {
      setPref(nID, nIndex, pcValue);
    }
    // mVerbose is off while doReset runs, so loading does not log every key.
    if (mVerbose) {
      log(Log.INFO, "Saved value '%s' of %s", logValue(nID, pcValue), pcName);
    }
    return bValid;
  }


  //***********************************************************************
  // Add the name to the list of seen data element
  //***********************************************************************
  static void appendResName(int nID, int nIndex, String pcValue) {
    // Adds pcValue to a sector's newline-delimited seen list and counts one result. The list
    // starts as "\n", so each name sits between two newlines: after "Ann" and "Bob" it reads
    // "\nAnn\nBob\n".
    SectorData pSector;

    if (nID == STATION_SEEN) {
      pSector = dtlStation.get(nIndex);
    }
    else if (nID == COURSE_SEEN) {
      pSector = dtlCourse.get(nIndex);
    }
    else if (nID == PUNCH_SEEN) {
      pSector = dtlPunch.get(nIndex);
    }
    else if (nID == START_SEEN) {
      pSector = dtlStart.get(nIndex);
    }
    else if (nID == FINISH_SEEN) {
      pSector = dtlFinish.get(nIndex);
    }
    else {
      throw new UnsupportedOperationException("Cannot add to list of #" + nID + "!");
    }

    if (pSector.SeenNames == null) {
      pSector.SeenNames = "\n";
      pSector.ResCount = 0;
    }
    // Empty or already listed names are not added again, but ResCount still grows, so it counts
    // calls rather than distinct names.
    if (!pcValue.isEmpty() &&
        !pSector.SeenNames.contains("\n"+pcValue+"\n")) {
    	pSector.SeenNames += pcValue+"\n";
    }
    pSector.ResCount += 1;
  }


  //***********************************************************************
  // Check the line in the list of seen data element
  //***********************************************************************
  static boolean containsLine(int nID, int nIndex, String pcValue) {
    SectorData pSector;

    if (nID == STATION_SEEN) {
      pSector = dtlStation.get(nIndex);
    }
    else if (nID == COURSE_SEEN) {
      pSector = dtlCourse.get(nIndex);
    }
    else if (nID == PUNCH_SEEN) {
      pSector = dtlPunch.get(nIndex);
    }
    else if (nID == START_SEEN) {
      pSector = dtlStart.get(nIndex);
    }
    else if (nID == FINISH_SEEN) {
      pSector = dtlFinish.get(nIndex);
    }
    else {
        throw new UnsupportedOperationException("Cannot search list of #" + nID + "!");
      }

    if (pSector.SeenNames == null) {
        return false;
    }
    // Matches whole lines thanks to the surrounding newlines: in "\nAnna\n", "Ann" is not found.
    return pSector.SeenNames.contains("\n"+pcValue+"\n");
  }


  //***********************************************************************
  // Get the length of the current data element
  //***********************************************************************
  static int getLength(int nID) {
    int nLength;

    // Only LAST_TEXT is supported. It returns the text's length, or 0 while it is null.
    if (nID != LAST_TEXT) {
      throw new UnsupportedOperationException("Cannot get length of #" + nID + "!");
    }
    nLength = (dtLastText == null) ? 0 : dtLastText.length();
    log(Log.VERBOSE, "Returning length %d for %d", nLength, nID);

    return nLength;
  }


  //***********************************************************************
  // Get the length of the indexed data element
  //***********************************************************************
  static int getLength(int nID, int nIndex) {
    int nLength;
    SectorData pSector;

    // Length in characters of a sector's seen list, including the newline separators, or 0 when no
    // list exists. The sector must already exist.
    if (nID == STATION_SEEN) {
      pSector = dtlStation.get(nIndex);
    }
    else if (nID == COURSE_SEEN) {
      pSector = dtlCourse.get(nIndex);
    }
    else if (nID == PUNCH_SEEN) {
      pSector = dtlPunch.get(nIndex);
    }
    else if (nID == START_SEEN) {
      pSector = dtlStart.get(nIndex);
    }
    else if (nID == FINISH_SEEN) {
      pSector = dtlFinish.get(nIndex);
    }
    else {
      throw new UnsupportedOperationException("Cannot get length of #" + nID + "!");
    }

    if (pSector.SeenNames == null) {
      nLength = 0;
    } else {
      nLength = pSector.SeenNames.length();
    }
    log(Log.VERBOSE, "Returning length %d for %d[%d]", nLength, nID, nIndex);
    return nLength;
  }


  //***********************************************************************
  // Get a pointer to a sector of the working mode according to the index
  //***********************************************************************
  static SectorData getSector(int nMode, int nIndex) {
    // Returns the sector at nIndex in the mode's list. It returns null for index -1, for an index
    // past the end and for a mode without a list here, such as READOUT.
    if (nIndex == -1) {
      return null;
    }

    switch (nMode) {
      case APP_MODE_TIMED:
      case APP_MODE_COMPETITOR:
        return (nIndex < dtlStation.size()) ? dtlStation.get(nIndex) : null;
      case APP_MODE_COURSE:
        return (nIndex < dtlCourse.size()) ? dtlCourse.get(nIndex) : null;
      case APP_MODE_PUNCH:
        return (nIndex < dtlPunch.size()) ? dtlPunch.get(nIndex) : null;
      case APP_MODE_START:
        return (nIndex < dtlStart.size()) ? dtlStart.get(nIndex) : null;
      case APP_MODE_FINISH:
        return (nIndex < dtlFinish.size()) ? dtlFinish.get(nIndex) : null;
    }
    return null;
  }


  //***********************************************************************
  // Find a pointer to a sector according to the competitor on the results
  //***********************************************************************
  static SectorData findSector(ResultData pLast) {
    // When pLast.mToe is set, the class is -1. Otherwise the class ID is looked up, which also
    // gives -1 when nothing matches. Mode, class and sector number then select the sector.
    int nClass = pLast.mToe ? -1 : searchArray(CLASS_ID, pLast.mClassID);
    return findSector(pLast.mMode, nClass, pLast.mSectNum);
  }

  //***********************************************************************
  // Find a pointer to a sector according to the mClass and the number
  //***********************************************************************
  static SectorData findSector(int nMode, int nClass, int nNum) {
    // Returns the first sector in the mode's list whose number and class both match, or null.
    // Unlike getSector, READOUT searches the punch list here.
    switch (nMode) {
      case APP_MODE_TIMED:
      case APP_MODE_COMPETITOR:
        for (int i = 0; i < dtlStation.size(); ++i) {
          SectorData data = dtlStation.get(i);
          if ((data.Num == nNum) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
      case APP_MODE_COURSE:
        for (int i = 0; i < dtlCourse.size(); ++i) {
          SectorData data = dtlCourse.get(i);
          if ((data.Num == nNum) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
      case APP_MODE_PUNCH:
      case APP_MODE_READOUT:
        for (int i = 0; i < dtlPunch.size(); ++i) {
          SectorData data = dtlPunch.get(i);
          if ((data.Num == nNum) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
      case APP_MODE_START:
        for (int i = 0; i < dtlStart.size(); ++i) {
          SectorData data = dtlStart.get(i);
          if ((data.Num == nNum) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
      case APP_MODE_FINISH:
        for (int i = 0; i < dtlFinish.size(); ++i) {
          SectorData data = dtlFinish.get(i);
          if ((data.Num == nNum) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
    }
    return null;
  }


  //***********************************************************************
  // Find a pointer to a sector according to the mClass and the ID
  //***********************************************************************
  static SectorData findSectorByID(int nMode, int nClass, int nID) {
    // Same search, matching the Unit number instead of the sector number; only the punch, start
    // and finish lists are searched.
    switch (nMode) {
      case APP_MODE_PUNCH:
        for (int i = 0; i < dtlPunch.size(); ++i) {
          SectorData data = dtlPunch.get(i);
          if ((data.Unit == nID) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
      case APP_MODE_START:
        for (int i = 0; i < dtlStart.size(); ++i) {
          SectorData data = dtlStart.get(i);
          if ((data.Unit == nID) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
      case APP_MODE_FINISH:
        for (int i = 0; i < dtlFinish.size(); ++i) {
          SectorData data = dtlFinish.get(i);
          if ((data.Unit == nID) && (data.Class == nClass)) {
            return data;
          }
        }
        break;
    }
    return null;
  }


  //***********************************************************************
  // Find the index of a station according to its class and number
  //***********************************************************************
  public static int findSectorIdx(boolean bInt, String pcClass, String pcNum) {
    // Searches the station list only. A null class means class #0, and an unknown class returns -1
    // before any search. pcNum is parsed first, so non-numeric text throws NumberFormatException
    // even when the class is unknown.
    int nClass = (pcClass == null) ? 0 : findClassIdx(pcClass);
    int nNum = Integer.parseInt(pcNum);
    if (nClass == -1) {
      return -1;
    }

    for (int i = 0; i < dtlStation.size(); ++i) {
      SectorData pSector = dtlStation.get(i);
      if ((pSector.Num == nNum) && (pSector.Class == nClass)) {
        return i;
      }
    }
    return -1;
  }


  //***********************************************************************
  // Get a pointer to a mClass
  //***********************************************************************
  static ClassData getClass(int nClass) {
    // Class #0 is returned directly, classes 1 to size-1 by position, and anything else gives
    // null. Relies on doAllocate having created class #0.
    return (nClass == 0) ? dtlClass.get(0) :
      (nClass>0) && (nClass<dtlClass.size()) ? dtlClass.get(nClass): null;
  }


  //***********************************************************************
  // Find the index of a mClass
  //***********************************************************************
  static int findClassIdx(String pcClass) {
    ClassData pClass;

    // Matches either ID or display name, case-insensitively. Class #0 has both empty, so ""
    // returns 0.
    for (int i = 0; i < dtlClass.size(); ++i) {
      pClass = dtlClass.get(i);
      if (pcClass.equalsIgnoreCase(pClass.mID) ||
          pcClass.equalsIgnoreCase(pClass.mName)) {
        return i;
      }
    }
    return -1;
  }


  //***********************************************************************
  // Get pointer to Competitor
  //***********************************************************************
  static CompData getCompetitor(int nIndex) {
	// Bounded by dtCompCnt rather than the list size; a negative index throws from the list.
	return nIndex < dtCompCnt ? dtlComp.get(nIndex) : null;
  }


  //***********************************************************************
  // Convert competitor instructions
  //***********************************************************************
  static void doSortInstructions() {
    // Rewrites the five instruction positions as ranks 1 to 5, keeping each sign. nIni and nInt
    // use indexes 1 to 5 only.
    int i, nIdx, p;
    int[] nIni = new int[6];    // instruction initialized
    int[] nInt = new int[6];    // instruction orders
    log(Log.DEBUG, "Sorting competitor instructions");

    // A zero INSTR_SIT means the order was never set. The default order is applied, with speaking
    // and tasks negative.
    if (dtInstrSit==0) {
      dtInstrSit = 1;
      dtInstrCard = 2;
      dtInstrMaps = 3;
      dtInstrSpeak = -4;
      dtInstrTasks = -5;
      return;
    }

    // Signs are set aside while ranking and restored at the end.
    nIni[1] = Math.abs(dtInstrSit);
    nIni[2] = Math.abs(dtInstrCard);
    nIni[3] = Math.abs(dtInstrMaps);
    nIni[4] = Math.abs(dtInstrSpeak);
    nIni[5] = Math.abs(dtInstrTasks);

    for (int j=1; j<=5; j++) {
      // Values above 5 count as 5, so every value falls within 0 to 5 and the ranking loop ends by
      // value 5.
      if (nIni[j] > 5) {
        nIni[j] = 5;  // correct wrong input element
      }
    }

    // For each value 0, 1, 2 and so on, the instructions holding that value take the next ranks,
    // lower instruction numbers first on ties. Example: SIT 2, CARD 2, MAPS -1, SPEAK 9, TASKS 3
    // rank in the order MAPS, SIT, CARD, TASKS, SPEAK.
    nIdx = 0; p = 0;
    while (p < 5) {
      for (i=1; i<=5; i++) if (nIni[i] == nIdx) {
        p++; nInt[p] = i;
      }
      nIdx += 1;
    }

    // nInt lists instructions by rank; this inverts it so each instruction gets its rank. In the
    // example the result is SIT 2, CARD 3, MAPS -1 after its sign is restored, SPEAK 5 and TASKS
    // 4.
    for (p=1; p<=5; p++) {
      nIni[nInt[p]] = p;
    }

    // negative instructions keep their sign
    dtInstrSit = (dtInstrSit>=0) ? nIni[1] : -nIni[1];
    dtInstrCard = (dtInstrCard>=0) ? nIni[2] : -nIni[2];
    dtInstrMaps = (dtInstrMaps>=0) ? nIni[3] : -nIni[3];
    dtInstrSpeak = (dtInstrSpeak>=0) ? nIni[4] : -nIni[4];
    dtInstrTasks = (dtInstrTasks>=0) ? nIni[5] : -nIni[5];
  }


  //***********************************************************************
  // Check whether the maps instruction is requested
  //***********************************************************************
  public static boolean isInstrMaps() {
    // True only for a positive position. A negative value, whose sign doSortInstructions keeps,
    // gives false.
    return (dtInstrMaps > 0);
  }


  //***********************************************************************
  // Count number of active sectors
  //***********************************************************************
  public static void countActiveSectors() {
    // Recounts the On flags of the first dtStationCnt, dtCourseCnt and dtPunchCnt entries, so each
    // list must hold at least that many. The start and finish counters are not recomputed here.
    dtStationActive = 0;
    for (int i = 0; i < dtStationCnt; ++i) {
      if (dtlStation.get(i).On) {
        dtStationActive += 1;
      }
    }
    dtCourseActive = 0;
    for (int i = 0; i < dtCourseCnt; ++i) {
      if (dtlCourse.get(i).On) {
        dtCourseActive += 1;
      }
    }
    dtPunchActive = 0;
    for (int i = 0; i < dtPunchCnt; ++i) {
      if (dtlPunch.get(i).On) {
        dtPunchActive += 1;
      }
    }
  }


  //***********************************************************************
  // Print startlist
  //***********************************************************************
  public static String printStartlist(boolean bInternal) {
    // Builds competitor records as text. bInternal adds "[STARTLIST]" headers for embedding in the
    // INI file; otherwise the text begins with the format line.
    StringBuilder pBuffer = new StringBuilder(10000);
    CompData pCmp;

    if (!bInternal) {
      pBuffer.append(CompData.getStartlistFormat());
    }

    // Without classes, all competitors are printed in list order. With classes, each class 1 to
    // size-1 gets its own section holding only competitors whose mClass equals that position, so
    // class #0 competitors are not printed in that case.
    if (dtClassCnt == 0) {
      if (bInternal) pBuffer.append(mNL).append("[STARTLIST]").append(mNL);
      for (int pos=0; pos<dtlComp.size(); pos++) {
        pBuffer.append(dtlComp.get(pos).getStartlistRecord());
      }
    }
    else {
      for (int pos = 1; pos < dtlClass.size(); ++pos) {
        String pcClass = dtlClass.get(pos).mName;
        if (bInternal) pBuffer.append(mNL).append("[STARTLIST ").append(pcClass).append("]").append(mNL);
        for (int z = 0; z < dtlComp.size(); ++z) {
          pCmp = dtlComp.get(z);
          if (pCmp.mClass == pos) {
            pBuffer.append(pCmp.getStartlistRecord(pcClass));
          }
        }
      }
    }
    return pBuffer.toString();
  }

  /**
   * Output buffer and last printed group and index, shared by printPref and printPrefGroup.
   * printIniFile sets them at its start, so those helpers only produce output during that call.
   */
  private static StringBuilder mOutputBuffer;
  private static int mLastGrp, mLastIdx;


  //***********************************************************************
  // Print INI file
  //***********************************************************************
  public static String printIniFile(boolean bServer, boolean bOnline, String pcHost, int nPort) {
    // Builds the whole INI text in a fixed order: settings, classes, startlist source and content,
    // results target, logs and maps, then one section per station, course and device.
    mOutputBuffer = new StringBuilder(10000);
    mLastIdx = mLastGrp = -1; // groups and indexes to be printed never equal to "-1"

    printPref(APP_MODE);
    // AUTH.ON is derived from the PIN, not from dtAuthOn: "1" when a PIN is set, otherwise "0",
    // which printPref skips.
    printPref(AUTH_ON, dtAuthPIN!=0 ? "1":"0");
    printPref(AUTH_PASSWORD);
    printPref(INSTR_SINGLE);
    printPref(INSTR_SIT);
    printPref(INSTR_CARD);
    printPref(INSTR_MAPS);
    printPref(INSTR_SPEAK);
    printPref(INSTR_TASKS);
    printPref(RACE_CORRECTIONS);
    printPref(INSTR_TIMES);

    printPref(INIFILE_DATE);
    printPref(INIFILE_TIME);
    printPref(RACE_MODE);
    printPref(RACE_ID);
    printPref(RACE_DATE);
    printPref(RACE_TIME);
    printPref(RACE_NAME);
    printPref(RACE_TIMES);
    printPref(RACE_TYPE);
    printPref(RACE_ORDER);
    printPref(RACE_CHIP);
    printPref(RACE_ASSIGN);
    printPref(RACE_RECORDING);
    printPref(RACE_VAR);
	printPref(INSTR_LAN);

    // Class sections start at 1; class #0 gets no section.
    if (dtClassCnt > 0) {
      for (int i = 1; i < dtlClass.size(); ++i) {
        printPrefGroup(gCLASS, i, dtlClass.get(i).mName);
        printPref(CLASS_ID, i);
        printPref(CLASS_TIMES, i);
      }
    }

    if (!bServer) {
      printPref(STARTLIST_URL);
      printPref(STARTLIST_CHARSET);
    }
    else {
      // In server mode the startlist and results addresses are built from the given host and port
      // with a UTF-8 charset, and the stored username and password are not printed.
      printPref(STARTLIST_URL, "http://" + pcHost + ":" + Integer.toString(nPort) + "/AMS/export-startlist");
      printPref(STARTLIST_CHARSET, "UTF-8");
    }
    printPref(STARTLIST_MODE);
    // Prints the format line as STARTLIST.FORMAT before the startlist sections appended next.
    printPref(STARTLIST_FORMAT, CompData.getStartlistFormat());
    mOutputBuffer.append(printStartlist(true));

    if (!bServer) {
      printPref(RESULTS_URL);
      printPref(RESULTS_CHARSET);
      printPref(RESULTS_USERNAME);
      printPref(RESULTS_PASSWORD);
    }
    else {
      printPref(RESULTS_URL, "http://" + pcHost + ":" + Integer.toString(nPort) + "/AMS");
      printPref(RESULTS_CHARSET, "UTF-8");
    }
    printPref(RESULTS_MODE);
    printPref(RESULTS_COMPLETE);

    if (bOnline) {
      // Online mode forces RESULTS.ANSWERS to 1. COUNT and PRELIMINARY are forced to "0", which
      // printPref skips, so those lines are left out.
      printPref(RESULTS_ANSWERS, "1");
      printPref(RESULTS_COUNT, "0");
      printPref(RESULTS_PRELIMINARY, "0");
    }
    else {
      printPref(RESULTS_ANSWERS);
      printPref(RESULTS_COUNT);
      printPref(RESULTS_PRELIMINARY);
    }

    printPref(LOGS_URL);
    printPref(MAPS_URL);
    printPref(MAPS_SCALE);
    printPref(MAPS_EQUIDIST);

    for (int pos=0; pos<dtStationCnt; pos++) {
      // With classes, the station header is "class ID/number", for example "[STATION H21/5]";
      // without classes it is just the number.
      String pcPrefix = (dtClassCnt==0)? "" : getStr(CLASS_ID, dtlStation.get(pos).Class) + "/";
      printPrefGroup(gSTATION, pos, (pcPrefix + getStr(STATION_NUM, pos)));
      printPref(STATION_MASTER, pos);
      printPref(STATION_ON, pos);
      printPref(STATION_TASKS, pos);
      printPref(STATION_FLAGS, pos);
      printPref(STATION_ZERO, pos);
      printPref(STATION_LIMIT, pos);
      printPref(STATION_PENALTY, pos);
      printPref(STATION_WARN, pos);
      printPref(STATION_ANSWERS, pos);
    }

    for (int pos=0; pos<dtCourseCnt; pos++) {
      String pcTest;
      SectorData pSector = dtlCourse.get(pos);
      // A course with class -1, or any course when there are no classes, gets no class prefix.
      if ((dtClassCnt==0) || (pSector.Class==-1))
            pcTest = "";
      else  pcTest = getStr(CLASS_ID, pSector.Class);
      // Num 0 marks a control course, which prints only its limits and answers. Other courses
      // print all their settings under "[COURSE class/number]".
      if (pSector.Num == 0) { // control course
        printPrefGroup(gCOURSE, pos, pcTest);
        printPref(COURSE_LIMIT, pos);
      }
      else {  // standard course
        printPrefGroup(gCOURSE, pos, pcTest, getStr(COURSE_NUM, pos));
        printPref(COURSE_ON, pos);
        printPref(COURSE_TASKS, pos);
        printPref(COURSE_FLAGS, pos);
        printPref(COURSE_ZERO, pos);
        printPref(COURSE_LIMIT, pos);
        printPref(COURSE_PENALTY, pos);
        printPref(COURSE_ID, pos);
        printPref(COURSE_TIMES, pos);
      }
      printPref(COURSE_ANSWERS, pos);
    }

    // The indexed printPref gives each device a "[DEVICE i]" header, followed by its NAME and CHIP
    // lines.
    for (int pos=0; pos<dtlDevice.size(); pos++) {
      printPref(DEVICE_NAME, pos);
      printPref(DEVICE_CHIP, pos);
    }
    return mOutputBuffer.toString();
  }


  //***********************************************************************
  // Data types of the elements
  //***********************************************************************
  public enum DataType {
    /**
     * checkCode returns NONE for IDs or addressing forms that do not exist. FLAG values are read
     * as 1/0 or "true"/"false", INT values as numbers and STRING values as text.
     */
    NONE,
    FLAG,
    INT,
    STRING
  }
}
