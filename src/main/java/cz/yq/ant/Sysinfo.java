/*
 * Fills a read-only screen with app and device facts; each value goes through reportInfo, which
 * sets a text view and logs the same title and value at level 3. onCreate gathers build data,
 * device identity, radio states, display metrics and values read from Dator, then calls
 * loadStations and loadStartlist. Those two helpers build list strings from Dator data. Both rely
 * on mClasses, which onCreate sets before calling them, as the highest class index to scan.
 */
package cz.yq.ant;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Sysinfo extends AntActivity {
	
	private final static String NAME = "Sysinfo"; 
	/**
	 * Counts every onCreate call of this class; the incremented value is passed to startCreation.
	 */
	private static int smCounter = 0;

	/**
	 * Highest class index; loadStations and loadStartlist loop over classes 0 through this value
	 * inclusive.
	 */
	private int mClasses;

	protected void reportInfo (int viewID, String title, String value) {
		Utility.setText(this, viewID, value);
		log(3, "%s: %s", title, value);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When startCreation returns false, the activity does no layout or reporting at all.
		if (!startCreation( NAME, ++smCounter))
			return;

		setAppLocale();

		setResources(R.layout.activity_sysinfo, R.menu.menu_null);

		setTitle(R.string.action_sysinfo);
	
		reportInfo(R.id.textVersionName, "Version", Dator.APP_VERSION);
		reportInfo(R.id.textBuildNum, "Build Number", Dator.APP_BUILD);
		reportInfo(R.id.textDateStr, "Build Date", Dator.APP_DATE);
		reportInfo(R.id.textDeviceID, "Device ID", Utility.getAndroidID(this));
		reportInfo(R.id.textAndroidVer, "Android Version", Integer.toString(Build.VERSION.SDK_INT));
		reportInfo(R.id.textModelStr, "Model", Build.MANUFACTURER + "/" + Build.MODEL + " (" + Build.BRAND + ")");
		reportInfo(R.id.textOwnerName, "Name", Utility.getOwnerName(this));
		
		// Built as space-separated tokens where "+ " means on, "- " off and "? " that the service
		// or adapter was unavailable, e.g. "Flight:- WiFi:+ BT:? SIM:RDY ".
		String connectionState = "";
		
		boolean isFlightMode = Utility.isFlightMode(this);
		connectionState += "Flight:" + (isFlightMode ? "+ " : "- ");
		
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectionState += "WiFi:" + (wifiMgr == null ? "? " : (wifiMgr.isWifiEnabled() ? "+ " : "- "));
	    
	    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	    connectionState += "BT:" + (btAdapter == null ? "? " : (btAdapter.isEnabled() ? "+ " : "- "));
	    
		// SIM states not listed in the switch add no token, while a missing telephony service adds
		// "SIM:NUL ".
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int simStatus = telephonyManager.getSimState();
			
			log(3, "SIM status: %d", simStatus );
			switch (simStatus) {
				case TelephonyManager.SIM_STATE_UNKNOWN: connectionState += "SIM:NKN "; break;
				case TelephonyManager.SIM_STATE_ABSENT: connectionState += "SIM:ABS "; break;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED: connectionState += "SIM:PIN "; break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED: connectionState += "SIM:PUK "; break;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED: connectionState += "SIM:NLK "; break;
				case TelephonyManager.SIM_STATE_READY: connectionState += "SIM:RDY "; break;
				case TelephonyManager.SIM_STATE_NOT_READY: connectionState += "SIM:NRD "; break;
				case TelephonyManager.SIM_STATE_PERM_DISABLED: connectionState += "SIM:ACC "; break;
				case TelephonyManager.SIM_STATE_CARD_IO_ERROR: connectionState += "SIM:IOE "; break;
				case TelephonyManager.SIM_STATE_CARD_RESTRICTED: connectionState += "SIM:RES "; break;
				default: break;
			}
		} else connectionState += "SIM:NUL ";
			
		reportInfo(R.id.textConnStatus, "Connection", connectionState);
		
		Utility.logDeviceInfo();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Formatted as width x height followed by density dpi, e.g. "1080x1920 (420)".
		reportInfo(R.id.textDisplaySize, "Display Size", String.format("%dx%d (%d)", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi));
		
		// Falls back to 1.0 when the setting is absent, which is shown as "1.00".
		float fontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
		reportInfo(R.id.textScaleSize, "Scale Size", String.format("%.2f", fontScale));
		
		mClasses = Dator.getInt(214);
		
		Utility.setText(this, R.id.textUploadHdr, getString(R.string.feed_mode) + ":");
		Utility.setText(this, R.id.textStationsHdr, getString(R.string.stations) + ":");
		
		reportInfo(R.id.textRaceName, "Race", Dator.getStr(1430));
		reportInfo(R.id.textStampValue, "Stamp", Dator.getStr(815) + " " + Dator.getStr(852));
		
		String[] modes = getResources().getStringArray(R.array.app_mode);
		// A mode of 0 or below shows an empty name; a timed mode appends a number read from Dator
		// in parentheses.
		String strMode = mAppMode > 0 ? modes[mAppMode] : "";
		if (isTimed()) strMode += " (" + Dator.getInt(1453) + ")";
		reportInfo(R.id.textAppMode, "App mode", strMode);
		
		String targetURL = Dator.getStr(1556);
		reportInfo(R.id.textTargetURL, "Target", targetURL);

		loadStations();
		loadStartlist();
	}
	
	
	private void loadStations () {
		StringBuilder stationsList = new StringBuilder(200);
		
		int stationsCount = Dator.getInt(1814);
		// Capped at 2, so it never indexes past the third entry of the feed_mode array used at the
		// end.
		int feedMode = Math.min(Dator.getInt(1514), 2);
		
		// Stays true unless app mode 2 has stations configured, so other modes always report the
		// configured feed mode.
		boolean isMasterDevice = true;
		if (mAppMode == 2) {
			if (stationsCount > 0) {
				isMasterDevice = !isBackupDevice();
				
				// Get a populated matrix of configured stations IDs per class
				boolean[][] all = new boolean[mClasses + 1][];
				for (int j = 0; j <= mClasses; j++) {
					// Sized MAX_STATION_NUMBER+2 so indices 1 through MAX_STATION_NUMBER+1 are
					// usable; index 0 is unused because sectors with Num 0 are skipped and scans
					// start at 1.
					all[j] = new boolean [Dator.MAX_STATION_NUMBER+2];
					for (int i = 1; i <= Dator.MAX_STATION_NUMBER+1; i++)  all[j][i]=false; 
				}
	
				// Highest station number seen in any class; the output scan stops one past it.
				int lastStation = 0;
				for (int j = 0; j < stationsCount; j++) {
					// Got class/number config.
					SectorData sector = Dator.getSector(mAppMode, j);
					
					// Only enabled sectors with a nonzero number and a class other than -1 are
					// marked.
					if ((sector != null) && (sector.Num != 0) && (sector.On) && (sector.Class != -1)) {
						
						// A class index beyond mClasses is folded into class 0, so the row index
						// stays in range.
						if (sector.Class > mClasses) sector.Class = 0;
						
						all[sector.Class][sector.Num] = true;
						if (lastStation < sector.Num ) lastStation = sector.Num;
					}
				}
				
				// Dump the station IDs in a generic form to stationsList
				for (int c = 0; c <= mClasses; c++) {
					// A class's first range is prefixed by ";  ", plus the class name and a colon
					// if it has one; later ranges in the same class use ", ".
					String sep = "";
					String cl = Dator.getClass(c).mName;
					if (!cl.isEmpty()) sep += ";  " + cl + ": ";
					else sep += ";  ";
					
					int sectStart = 0;
					// Running one past lastStation reads a cell that is never marked, so an open
					// range is always closed. Example: stations 1, 2, 3 and 5 in unnamed class 0
					// give ";  1-3, 5". Station 1 opens a range and 4 closes it with "-3"; 5 opens
					// a range and 6 closes it with no suffix.
					for (int i=1; i<=lastStation+1; i++) {
						if (sectStart == 0) {
							if (all[c][i]) {
								stationsList.append(sep);
								stationsList.append(i);
								sectStart = i;
							}
							
						} else {
							if (!all[c][i]) {
								// A range of a single station prints only its start number.
								if (i-1 > sectStart) {
									stationsList.append("-");
									stationsList.append(i-1);
								}
								sectStart = 0;
								sep = ", ";
							}
						}
					}
				}
					
				// Output stations list, removing the leading separator
				if (stationsList.length() > 0)
					reportInfo(R.id.textStationsList, "Stations", stationsList.toString().substring(3));
	
			}
		}
		
		String[] feeds = getResources().getStringArray(R.array.feed_mode);

		// On a device that needs master selection, a non-master device shows the first feed_mode
		// entry instead.
		if (needsMasterDeviceSelection()) 
			if (!isMasterDevice) feedMode = 0;
		
		reportInfo(R.id.textUploadMode, "Upload mode", feeds[feedMode]);
	}
	
	
	private void loadStartlist () {
		StringBuilder competitorsList = new StringBuilder(200);
		
		// Values 3 and 4 report one total and 5 reports a per-class breakdown; any other value
		// leaves the competitors view unset.
		int resultWho = Dator.getInt(1729);
		if (resultWho == 3 || resultWho == 4) {
			// Output the competitors count of the 0th class
			competitorsList.append(";  ");
			competitorsList.append(Dator.getInt(314));
			
		} else if (resultWho == 5) {
			// Output <ClassName>: CompetitorsCnt
			for (int c = 0; c <= mClasses; c++) {
				int cnt = Dator.getInt(314, c);
				String name = Dator.getStr(230, c);
				// Classes with no competitors or with a dot in their name are left out; e.g. class
				// A with 3 and class B with 0 yield "A: 3" once the leading ";  " is stripped.
				if (cnt > 0 && !name.contains(".")) {
					competitorsList.append(";  ");
					competitorsList.append(name);
					competitorsList.append(": ");
					competitorsList.append(cnt);
				}
			}
		}
		
		// Output competitors list, removing the leading separator
		if (competitorsList.length() > 0)
			reportInfo(R.id.textCompetitorsList, "Competitors", competitorsList.toString().substring(3));
	}
}
