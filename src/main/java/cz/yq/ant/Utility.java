package cz.yq.ant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Static helpers shared by every screen: views, toasts, dialogs, files, settings and device data.
 * Some fields cache their value on first use and are never reset: the emulator flag, Bluetooth
 * name, Android ID and locale list.
 */
final class Utility {

	private static final String NAME = "Utility";

	/**
	 * Colour codes for setText. A "W" suffix clears a TextView background to transparent. BG means
	 * black text on a green background. EditText honours only B, R and NONE.
	 */
	enum Col { NONE, B, BW, BG, G, R, RW }
	/**
	 * Text alignment for setText. It is applied only when the view is a plain TextView, not an
	 * EditText or Button.
	 */
	enum Vert { NONE, L, C, R }
	/**
	 * Toast position values use bits 4 and 5, so POSITION (48) masks them out of a combined code.
	 * BOTTOM and LONG_BOTTOM are 0, which leaves the toast at its default place.
	 */
	static final int	LONG_BOTTOM = 0, BOTTOM	= LONG_BOTTOM, CENTER = 16, LONG_CENTER = CENTER,
			TOP = 32, LONG_TOP = TOP, FOCUS = 48, LONG_FOCUS = FOCUS;
	/**
	 * The low bit carries the duration flag and DURATION masks it. For example, SHORT_TOP is 32|1
	 * = 33, and 33 & POSITION gives TOP.
	 */
	static final int	LONG = 0, SHORT = 1, DURATION = SHORT, SHORT_BOTTOM = BOTTOM|SHORT,
			SHORT_CENTER = CENTER|SHORT, SHORT_TOP = TOP|SHORT, SHORT_FOCUS = FOCUS|SHORT, POSITION = FOCUS;
	// Module identifiers
	enum Mod {
		/**
		 * Ordinals serve as activity request codes (BTUpload, FileDialog), so inserting or
		 * reordering entries changes those codes. _MAX must stay last because its ordinal is the
		 * module count.
		 */
		None, AntException, BTUpload, CodeReader, Competitor, Configure, Course,
		Dator, EditBox, Race, RaceList, Feed, FileDialog, HelpDialog,
		Inifile, Linker, Lister, Logs, Main, Maps, Marshal, MultipartUtility, NfcHandler, Permissions, Preferences,
		Recorder, Results, Selector, SilentReceiver, SourceList, Startlist, StationData, Stations, SysInfo,
		TopicView, Tutorial, Upload, Utility,
		_MAX;
		static String Name( int module ) {
			// An out-of-range index falls back to its number as text. For example, -1 gives "-1"
			// instead of throwing.
			return ( (module<0) || (module>=_MAX.ordinal())) ? Integer.toString(module) : values()[module].toString();
		}
	}
	/**
	 * Count of real modules; _MAX itself is not counted.
	 */
	static final int nMODs = Mod._MAX.ordinal();
	public static final String REGEX_RESOURCE_STRING = "[=@]string/([A-Za-z0-9-_]*)";

	private static String[] mLocales;
	/**
	 * Equal-share parameters: zero size with weight 1 along the layout axis. These instances are
	 * shared by every view that receives them, so a change to their fields reaches all of those
	 * views.
	 */
	private static LinearLayout.LayoutParams mLayoutParamsH = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );
	private static LinearLayout.LayoutParams mLayoutParamsV = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 );
	/**
	 * Both the autocompletion list and the search order for getCharset: the first entry found in a
	 * name wins.
	 */
	private static final String[] mCharsets = { "CP-1250", "CP-1252", "ISO-8859-1", "ISO-8859-2", "LATIN-1", "LATIN-2", "UTF-8", "Windows-1250", "Windows-1252" };
	private static String mAndroidID, mBluetoothName;
	private static ProgressDialog mBusy;
	private static Handler mBusyHnd;
	private static Runnable mBusyRun;
	private static BluetoothAdapter mBluetoothAdapter;

	static private final Pattern mCompiledRegexp = Pattern.compile( REGEX_RESOURCE_STRING );


	/**
	 * The level check skips formatting when the level is off. The caller's format is inserted as
	 * text after "Utility[line]: ", and args are passed on unformatted.
	 */
	private static void log( int level, int line, String format, Object... args ) {
		if ( Logs.isLevelOn( level ) )
			Logs.println( level, "YQ-ANT", String.format( "%s[%d]: %s", NAME, line, format ), args );
	} // log


	private static void log( int level, String format, Object... args ) {
		log( level, 0, format, args );
	} // log


	/**
	 * Tri-state cache: -1 means not yet computed, 1 means emulator, 0 means device.
	 */
	private static int mEmulator = -1;
	/**
	 * Get emulator status (emulators report unknown build info).
	 */
	static boolean isEmulator() {
		// Only computed once; all three build fields must read "unknown" to count as an emulator.
		if ( mEmulator == -1 )
			mEmulator = Build.SERIAL.equals("unknown") && Build.BOARD.equals("unknown") && Build.MANUFACTURER.equals("unknown") ? 1 : 0;
		return mEmulator == 1;
	} // isEmulator


	/**
	 * Returns permission to write system settings.
	 */
	static boolean hasWriteSettingsAccess( Activity context ) {
		// Write-settings permission became a user-granted toggle in M. Earlier versions grant it
		// at install, so they report true.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			log( 2, "Checking Write Settings Access" );
			boolean b = Settings.System.canWrite( context );
			log( 3, "Write Settings Access status: %s", b );
			return b;
		}
		return true;
	} // hasWriteSettingsAccess


	/**
	 * Returns Notification Policy access permission.
	 */
	static boolean hasPolicySettingAccess( Activity context ) {
		// Policy access exists only from M; older versions report access as granted.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return true;
		NotificationManager mNM = (NotificationManager)context.getSystemService( Service.NOTIFICATION_SERVICE );
		log( 2, "Checking Policy Setting Access" );
		boolean b = mNM.isNotificationPolicyAccessGranted();
		log( 3, "Policy Setting Access status: %s", b );
		return b;

	} // hasPolicySettingAccess


	/**
	 * Returns permission to record sound.
	 */
	static boolean hasRecordingSettingAccess( Activity context ) {
		log( 2, "Checking Audio Recording Setting Access" );
		int perm = ContextCompat.checkSelfPermission( context, Manifest.permission.RECORD_AUDIO );
		log( 3, "Audio Recording Setting Access status: %d", perm );
		return ( perm == PackageManager.PERMISSION_GRANTED );
	} // hasRecordingSettingAccess


	/**
	 * Returns Bluetooth access permission.
	 */
	static boolean hasBluetoothSettingAccess( Activity context ) {
		// BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions from S on. Both must be
		// granted; earlier versions report true.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.S )
			return true;
		log( 2, "Checking Bluetooth Setting Access" );
		boolean scan = ( ContextCompat.checkSelfPermission( context, Manifest.permission.BLUETOOTH_CONNECT ) == PackageManager.PERMISSION_GRANTED )
				&& ( ContextCompat.checkSelfPermission( context, Manifest.permission.BLUETOOTH_SCAN ) == PackageManager.PERMISSION_GRANTED );

		log( 3, "Bluetooth Setting Access status: %s", scan );
		return scan;
	} // hasBluetoothSettingAccess


	/**
	 * Saves the current Notification Policy and sets a new Notification Policy.
	 */
	static Container resetNotificationPolicy( Activity context, Container set ) {
		// Returns the previous policy as Container(categories, callSenders, messageSenders), so it
		// can be passed back later to restore. With a null set it only reads. Null means
		// unsupported or no access.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return null;
		if ( !hasPolicySettingAccess( context ) )
			return null;
		// Set the policy
		NotificationManager mNM = (NotificationManager)context.getSystemService( Service.NOTIFICATION_SERVICE );
		NotificationManager.Policy oldpol = mNM.getNotificationPolicy();
		log( 3, "Old Notification Policy: %d, %d, %d", oldpol.priorityCategories, oldpol.priorityCallSenders, oldpol.priorityMessageSenders );
		Container old = new Container( oldpol.priorityCategories, oldpol.priorityCallSenders, oldpol.priorityMessageSenders );
		if ( set == null )
			return old;

		// The val1..val3 order must match the Policy constructor: categories, call senders,
		// message senders.
		NotificationManager.Policy newpol = new NotificationManager.Policy(
						set.val1, set.val2, set.val3
		);
		log( 3, "Setting new Notification Policy" );
		mNM.setNotificationPolicy( newpol );
		newpol = mNM.getNotificationPolicy();
		log( 3, "New Notification Policy: %d, %d, %d", newpol.priorityCategories, newpol.priorityCallSenders, newpol.priorityMessageSenders );
		return old;
	} // resetNotificationPolicy


	/**
	 * Saves the current Interruption Filter and sets a new Interruption Filter.
	 */
	static Container resetInterruptionFilter( Activity context, Container set ) {
		// Returns the previous filter for a later restore. Null means unsupported, no access, or
		// that the requested filter was already active. In that last case nothing changed and
		// there is nothing to restore.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return null;
		if ( !hasPolicySettingAccess( context ) )
			return null;
		NotificationManager mNM = (NotificationManager)context.getSystemService( Service.NOTIFICATION_SERVICE );
		// Get the current setting
		Container old = new Container( mNM.getCurrentInterruptionFilter() );
		log( 3, "Old Interruption Filter: %x", old.val1 );
		// A null set only reads the current filter.
		if ( set == null )
			return old;
		// Return if the new is the same as the old
		if ( set.val1 == old.val1 )
			return null;
		// Set the interruption filter
		log( 3, "Setting Interruption Filter" );
		mNM.setInterruptionFilter( set.val1 );
		log( 3, "New Interruption Filter: %x", mNM.getCurrentInterruptionFilter() );
		return old;
	} // resetInterruptionFilter


	/**
	 * Saves the current Interruption Filter and sets a non-interruptive Interruption Filter.
	 */
	static Container clearInterruptionFilter( Activity context ) {
		// INTERRUPTION_FILTER_NONE lets nothing through. Same return rules as
		// resetInterruptionFilter.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return null;
		// Get the new setting
		Container set = new Container( NotificationManager.INTERRUPTION_FILTER_NONE );
		return resetInterruptionFilter( context, set );
	} // clearInterruptionFilter


	/**
	 * Same contract as resetInterruptionFilter for the ringer mode. It only proceeds when
	 * Permissions.getPolicyStatus returns 1.
	 */
	static Container resetRingerMode( Activity context, Container set ) {
		if ( Permissions.getPolicyStatus( context ) != 1 )
			return null;
		AudioManager mAM = (AudioManager)context.getSystemService( Service.AUDIO_SERVICE );
		// Get the current setting
		Container old = new Container( mAM.getRingerMode() );
		log( 3, "Old Ringer Mode: %x", old.val1 );
		if ( set == null )
			return old;
		// Return if the new is the same as the old
		if ( set.val1 == old.val1 )
			return null;
		// Set the mode
		log( 3, "Setting Ringer Mode" );
		// A failing mode change returns null, so callers treat it like "nothing to restore".
		try {
			mAM.setRingerMode( set.val1 );
		}
		catch ( Exception e ) {
			log( 6, "Ringer setting error" );
			log( 6, e.toString() );
			e.printStackTrace();
			return null;
		}
		log( 3, "New Ringer Mode: %x", mAM.getRingerMode() );
		return old;
	} // resetRingerMode


	/**
	 * Returns the previous mode for a later restore, or null if already silent or the change
	 * failed.
	 */
	static Container muteRingerMode( Activity context ) {
		Container set = new Container( AudioManager.RINGER_MODE_SILENT );
		return resetRingerMode( context, set );
	} // muteRingerMode


	/**
	 * Path to main storage (will be used to place logs, results...)
	 *
	 * @param context reference to the main activity
	 * @return path
	 */
	static String getStorage( Activity context ) {
		// An empty string signals failure, for example when getExternalFilesDir returns null and
		// the dereference throws. checkStorage passes an empty path through unchanged.
		String path = "";
		try {
			path = context.getExternalFilesDir( null ).getAbsolutePath();
			log( 4, "Function getExternalFilesDir() returned path %s", path );
		}
		catch ( Exception e ) {
			log( 6, "Cannot get path from getExternalFilesDir()!\n%s", e.toString() );
			e.printStackTrace();
		}
		return path;
	} // getStorage


	/**
	 * Ensure the full path exists
	 *
	 * @param dir is the directory reference
	 * @return true if the path exists
	 */
	private static boolean makeDir( File dir ) {
		// A path that already exists counts as success, even if it is a plain file.
		if ( !dir.exists() && !dir.mkdirs() ) {
			log( 6, "Cannot make path %s!", dir.getPath() );
			return false;
		}
		return true;
	} // makeDir


	/**
	 * Ensure the full path exists
	 *
	 * @param path is the directory canonical path to be checked
	 * @return true if the path exists
	 */
	private static boolean makeDir( String path ) {
		return makeDir( new File( path ) );
	} // makeDir


	/**
	 * Make sure that various subdirectories exist.
	 *
	 * @param folder directory
	 * @return path
	 */
	private static String checkStorage( Activity context, File folder ) {
		// Returns the canonical root with a trailing slash, or "" after showing a toast. Callers
		// append subfolder names such as "res/" directly to it.
		String  dataPath = "";
		try {
			dataPath = folder.getCanonicalPath();
			// The trailing slash lets plain concatenation below form child paths.
			if ( ! dataPath.endsWith( "/" ) )
				dataPath = dataPath + "/";
		}
		catch ( IOException e ) {
			log( 6, "Cannot get canonical path of %s: %s", folder.getAbsolutePath(), e.toString() );
			e.printStackTrace();
			showToast( context, context.getString( R.string.pref_err_permissions), Utility.FOCUS );
			return "";
		}
		// The && chain stops at the first folder that cannot be made, so later folders are not
		// attempted.
		if ( ! ( makeDir( folder )
			  && makeDir( dataPath + "ini" )
			  && makeDir( dataPath + "pub" )
			  && makeDir( dataPath + "res" ) // Stored results
			  && makeDir( dataPath + "rec" )
		     )
		) {
			showToast( context, R.string.pref_err_permissions, Utility.FOCUS );
			return "";
		}
		return dataPath;
	} // checkStorage


	/**
	 * Make sure that various subdirectories exist.
	 *
	 * @param path storage root path
	 * @return path
	 */
	static String checkStorage( Activity context, String path ) {
		// An empty path (getStorage failure) stays empty, without a toast or folder creation.
		if ( path.isEmpty() )
			return path;
		return checkStorage( context, new File( path ) );
	} // checkStorage


	/**
	 * Make sure that various subdirectories exist.
	 *
	 * @return path
	 */
	static String checkStorage( Activity context ) {
		return checkStorage( context, getStorage( context ) );
	} // checkStorage


	/**
	 * The caller owns the writer and must flush or close it, since autoflush is off. Text uses the
	 * platform default charset.
	 */
	static PrintWriter openOutputFile( String filename, boolean append, String header ) throws IOException {
		log( 3, "Opening file %s", filename );
		File     file   = new File( filename );
		// Existence is read before the stream creates the file. Otherwise every file would look
		// old and never get a header.
		boolean  exists = file.exists();
		FileOutputStream filestream = new FileOutputStream( file, append );
		OutputStreamWriter writer =  new OutputStreamWriter( filestream );
		PrintWriter result = new PrintWriter( new BufferedWriter( writer ), false);
		// The header goes only into a new or truncated file, so appending never repeats it.
		if ( header != null )
			if ( ! exists || ! append )
				result.format( "%s\n", header );
		return result;
	} // openOutputFile


	/**
	 * The header line starts with "#", which the result readers skip. Layout: "#;;" + build +
	 * ";/;" + time + ";" + fields.
	 */
	static PrintWriter openResultFile( String filename, boolean append, String fields ) throws IOException {
		String  currentTime = Dator.getStr( 1430 );
		return openOutputFile( filename, append, String.format( "#;;%s;%s/%s;%s;%s", Dator.APP_BUILD, "", "", currentTime, fields ) );
	} // openResultFile


	/**
	 * errors == -1 leaves the field part of the header empty.
	 */
	static PrintWriter openResultFile( Activity context, String filename, boolean append, final int errors ) throws IOException {
		String  fields = ( errors == -1 ) ? "" : Dator.getStr( 230, errors );
		return openResultFile( filename, append, fields );
	} // openResultFile


	/**
	 * Reads result file index.
	 *
	 * @param storage Storage root path
	 * @param cp The sector descriptor
	 * @param type Race type constant
	 */
	static void loadResultIndex(
			String          storage,
			SectorData      cp,
			int             type
	) {
		// Builds cp.SeenNames as distinct station names between newlines, for example "\nA\nB\n",
		// and sets cp.ResCount to their number. A missing file leaves "\n" and 0.
		StringBuilder	lines   = new StringBuilder( 1000 );
		StringBuilder	codes   = new StringBuilder( 500 );
		// The leading newline lets even the first name be found by contains("\n" + name + "\n").
		// Whole-line matching keeps "A" from matching inside "AB".
		lines.append( "\n" );
		codes.append( "\n" );
		// Load available results
		final String	filename = storage + "res/" + ResultData.getResultFilename( type
																					, ( cp.Class == -1 ) ? null : Dator.getStr( 223, cp.Class )
																					, cp.Num
		);
		int members = 0;
		BufferedReader infile = null;
		try {
			InputStreamReader inbuffer = Utility.openReader( filename, null );
			infile   = new BufferedReader( inbuffer );
			String line;
			while ( ( line = infile.readLine() ) != null ) {
				if ( line.startsWith( "#" ) )
					continue;
				final String[] fields = line.split( ";" );
				final String station;
				// Rows need at least 11 fields when cp.Class is set, and at least 9 otherwise.
				if ( cp.Class != -1 ) {
					station = fields[10];
				}
				else {
					String  special = fields[8];
					// Chip codes are deduplicated before the lookup, so an unknown chip is logged
					// only once.
					if ( codes.toString().contains( "\n" + special+ "\n" ) )
						continue;
					codes.append( special );
					codes.append( "\n" );
					// Codes not found in the lookup table are skipped and not counted.
					int spx = Dator.searchArray( 308, special );
					if ( spx == -1 ) {
						log( 2, "Found unknown chip %s", special );
						continue;
					}
					station = Dator.getStr( 330, spx );
				}
				// Several rows or chips can map to the same station; each station is counted once.
				if ( lines.toString().contains( "\n" + station + "\n" ) )
					continue;
				members++;
				lines.append( station );
				lines.append( "\n" );
				log( 2, "Seen %s", station );
			}
			infile.close();
		}
		catch ( FileNotFoundException e ) {
			log( 3, "Result file '%s' not found!", filename );
		}
		catch ( IOException e ) {
			log( 6, "I/O error reading file!\n%s", e );
			e.printStackTrace();
		}
		finally {
			closeQuietly( infile );
		}
		log( 3, "Loaded %d result(s) from file %s", members, filename );
		cp.SeenNames = lines.toString();
		cp.ResCount = members;
		return;
	} // loadResultIndex


	/**
	 * Reads the result from the corresponding result file.
	 *
	 * @param storage Storage root path
	 * @param type Race type constant
	 * @param className The classification of the station in the race
	 * @param num The category number of the station in the race
	 * @param station Station name
	 * @param warn whether a result followed by other rows is discarded with a warning
	 * @return the last result row or null
	 */
	static String[] getResult(
			String          storage,
			int             type,
			String          className,
			int             num,
			String          station,
			boolean         warn
	) {
		// Load available results
		final String filename = storage + ResultData.getResultFilename( type, className, num );
		// The storage argument must already contain any subfolder, because only the file name is
		// appended. Each data row needs at least 11 fields.
		BufferedReader infile = null;
		try {
			InputStreamReader inbuffer = Utility.openReader( filename, null );
			infile   = new BufferedReader( inbuffer );
			String[] result = null;
			String line;
			while ( ( line = infile.readLine() ) != null ) {
				if ( line.startsWith( "#" ) ) // Comment line
					continue;
				final String[] fields = line.split( ";" );
				// The last matching row wins when a station appears several times.
				if ( station.equals( fields[10] ) ) {
					result = fields;
					continue;
				}
				// With warn, any later row of another station drops the held result. Rows A,B,A
				// give A's last row, while rows A,B give null. So a result survives only if the
				// file's final data row belongs to the station.
				if ( warn && ( result != null ) ) {
					log( 5, "Found non-last result of %s in %s", station, ResultData.getResultFilename( type, className, num ) );
					// Discard the earlier result and keep searching
					result = null;
				}
			}
			infile.close();
			return result;
		}
		catch ( FileNotFoundException e ) {
			log( 3, "Cannot load file!" );
		}
		catch ( IOException e ) {
			log( 6, "I/O error reading file!\n%s", e );
			e.printStackTrace();
		}
		finally {
			closeQuietly( infile );
		}
		return null;
	} // getResult


	/**
	 * Switches the window to full screen and returns true if the screen is in landscape orientation.
	 *
	 * return true when landscape
	 */
	static boolean isLandscape_ver2( final Activity context ) {
		// Side effect: every call, including toasts placed with FOCUS, switches the window to full
		// screen. A square display counts as landscape.
		context.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( dm );
		log( 3, "PIX H:%d W:%d", dm.heightPixels, dm.widthPixels );
		return ( dm.heightPixels <= dm.widthPixels );
	} // isLandscape_ver2


	static boolean isLandscape( final Activity context ) {
		return isLandscape_ver2( context );
	} // isLandscape


	/**
	 * Returns the screen rotation angle.
	 * returns 0/90/180/270 representing screen rotation in degrees
	 */
	static int getRotation( final Activity context ) {
		// Any rotation value other than 90/180/270 reports 0.
		WindowManager wm = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE) ;
		Display disp = wm.getDefaultDisplay();
		switch ( disp.getRotation() ) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	} // getRotation


	/**
	 * returns true when flight mode is on
	 */
	static boolean isFlightMode( final Activity context ) {
		// A missing setting counts as off because of the default 0.
		return Settings.System.getInt( context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	} // isFlightMode


	/**
	 * Shows the Flight Mode configuration screen if not already showed.
	 *
	 * @param context the main activity
	 * @param check if to turn on the flight mode
	 * @return flight mode status (true is on)
	 */
	static boolean forceFlightMode( final Activity context, boolean check ) {
		// Returns true when the mode already matches check. Otherwise it only opens the wireless
		// settings and returns false, so the caller has to test again once the user returns.
		if ( isFlightMode( context ) == check )
			return true;
		Intent settingsIntent = new Intent( Settings.ACTION_WIRELESS_SETTINGS );
		settingsIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( settingsIntent );
		return false;
	} // forceFlightMode


	/**
	 * Find primary device IP address
	 *
	 * @return IP address or null
	 */
	static String getLocalIpAddress() {
		String primaryIP = null;
		try {
			for ( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				log( 3, "Checking interface %s", intf.getDisplayName() );
				for ( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ipAddress = inetAddress.getHostAddress();
					log( 3, "Checking address %s", ipAddress );
					if ( ! inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
						// Once a 192.168.43.x address is held, only another such address can
						// replace it.
						if ( ipAddress.startsWith( "192.168.43." ) || primaryIP == null || ! primaryIP.startsWith( "192.168.43." ) )
							primaryIP = ipAddress;
					}
				}
			}
		}
		catch ( SocketException ex ) {
			ex.printStackTrace();
		}
		return primaryIP;
	} // getLocalIpAddress


	/**
	 * Tests the network connection and returns connection status.
	 *
	 * @param context the main activity reference
	 * @return network status (true if on)
	 */
	static boolean isOnLine( final Activity context ) {
		// Side effect: shows a toast when offline.
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if ( ( netInfo != null ) && netInfo.isConnected() )
			return true;
		showToast( context, R.string.err_no_connectivity, Utility.LONG );
		return false;
	} // isOnLine


	static void startNotificationAccess( Activity context ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			log( 3, "Asking for notification access permission" );
			context.startActivity( new Intent( Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS ) );
		}
	} // startNotificationAccess


	static boolean hasNotificationAccess( Activity context ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			NotificationManager notif = (NotificationManager)context.getSystemService( Service.NOTIFICATION_SERVICE );
			log( 3, "Testing notification access permission" );
			return notif.isNotificationPolicyAccessGranted();
		}
		return true;
	} // hasNotificationAccess


	/**
	 * Sets the screen off timeout.
	 *
	 * @param context the main activity
	 * @param timeout length in milliseconds when to turn the screen off
	 */
	static boolean setMuteOn( Activity context, int timeout ) {
		// Needs write-settings access (see hasWriteSettingsAccess); any failure returns false.
		// timeout is in milliseconds, so 30000 is logged as 30 sec.
		boolean status = true;

		try {
			log( 2, "Trying to change screen off timeout" );
			Settings.System.putInt( context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout );
			log( 3, "Screen off timeout changed to %d sec", timeout / 1000 );
		}
		catch (Exception e) {
			status = false;
			log( 6, "Cannot set screen off timeout!\n", e );
			e.printStackTrace();
		}
		return status;
	} // setMuteOn


	/**
	 * Get HttpURLConnection
	 *
	 * @param url address to connect to
	 * @return HttpURLConnection
	 * @throws IOException
	 */
	static HttpURLConnection getHTTPConnection( String url ) throws IOException, GeneralSecurityException {

		// Returns an unconnected connection so the caller can set timeouts and method first. HTTPS
		// connections get TLSSocketFactory.
		URL serverURL = new URL(url);
		boolean is_HTTPS = url.startsWith( "https" );
		HttpURLConnection httpsConn = (HttpURLConnection) serverURL.openConnection();

		if (httpsConn instanceof HttpsURLConnection) {
			// Use the custom TLS socket factory for HTTPS
			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			sslContext.init( null, null, null );
			((HttpsURLConnection)httpsConn).setSSLSocketFactory( new TLSSocketFactory() );
		}
		return httpsConn;
	}  // getHTTPConnection


	/**
	 * Open URL stream
	 *
	 * @param source URL
	 * @return the input stream of the connection
	 */
	static InputStream getInputStream( String source, String charset, String filename ) throws IOException, GeneralSecurityException {

		// Both timeouts are 7 s. The caller must close the returned stream.
		final HttpURLConnection httpsConn = Utility.getHTTPConnection( source );
		httpsConn.setReadTimeout(7000 /*milliseconds*/);
		httpsConn.setConnectTimeout(7000 /* milliseconds */);
		httpsConn.setRequestMethod("GET");
		httpsConn.setDoInput(true);
		// Connects on the calling thread; on the main thread Android throws
		// NetworkOnMainThreadException.
		httpsConn.connect(); // Starts the query
		return httpsConn.getInputStream();
	} // getInputStream


	/**
	 * Open file/URL stream
	 *
	 * @param source native filename or URL
	 * @param charset desired charset of the resulting file (implicitly UTF-8)
	 * @return reader of the source
	 */
	static InputStreamReader openReader( String source, String charset ) throws NetworkOnMainThreadException, IOException {

		// The caller owns and must close the reader. A null or empty charset means the platform
		// default. An unknown name makes Charset.forName throw an unchecked exception.
		final InputStream stream;
		final InputStreamReader  reader;

		if ( source.startsWith( "http:" ) || source.startsWith( "https:" ) ) {
			log( 2, "Trying to open URL %s", source );
			URL url = new URL( source );
			stream = url.openStream();
		}
		else {
			// "file:/sdcard/a.txt" becomes "/sdcard/a.txt".
			if ( source.startsWith( "file:" ) ) {
				source = source.substring( 5 );
			}
			log( 2, "Trying to open file %s", source );
			File file = new File( source );
			stream = new FileInputStream( file );
		}

		if ( ( charset == null ) || charset.isEmpty() ) {
			reader = new InputStreamReader( stream );
		}
		else {
			Charset cset = Charset.forName( charset );
			reader = new InputStreamReader( stream, cset );
		}
		return reader;
	} // openReader


	// File copy
	//============

	/**
	 * Makes a new file reference available for everyone (pictures, videos etc.)
	 *
	 * @param filename full path to the filename
	 */
	static void refreshFileSystem( Activity context, String filename ) {
		// Asks the media scanner to index the file so other apps can see it. There is no callback,
		// so it completes asynchronously.
		MediaScannerConnection.scanFile(
				context, // context
				new String[]{ filename }, // paths
				null, // mime types
				null // callback
		);
	} // refreshFileSystem


	/**
	 * Copies a file to the local directory.
	 *
	 * @param src source filename
	 * @param charset Copy to desired charset
	 * @return the local file or null if copying fails
	 */
	static File doLocalCopy( Activity context, final File src, final String charset ) {
		// Returns the copied file, or null on failure.
		return (File)doLocalCopy( context, true, src, charset, Dator.getStr( 48 ) );
	}

	/**
	 * Copies a file to the local directory.
	 *
	 * @param src source filename
	 * @param charset Copy to desired charset
	 * @param tgtPath target path
	 * @return the number of non-comment lines or -1 if copying fails
	 */
	static int doLocalCopy( Activity context, final File src, final String tgtPath, final String charset ) {
		// Returns the non-comment line count, or -1 on failure. A file already in place reports 0,
		// not its count.
		final Object result = doLocalCopy( context, false, src, charset, tgtPath );
		if ( result == null )
			return -1;
		return (int)result;
	} // doLocalCopy


	/**
	 * Copies a file to the local directory.
	 *
	 * @param returnFile if the resulting file or the line count is returned
	 * @param src source filename
	 * @param charset Copy to desired charset or no charset change
	 * @param tgtPath target path
	 * @return the local file, its non-comment line count or null if copying fails
	 */
	private static Object doLocalCopy( Activity context, boolean returnFile, final File src, final String charset, final String tgtPath ) {

		// Reads the whole source into memory, then writes it to tgtPath. An existing target is
		// overwritten. Lines come back joined by "\n", so CR-LF endings become LF and a final
		// newline is always present. Converting to charset "CP-1250" renames "a.UTF-8.csv" to
		// "a.CP-1250.csv"; a name without ".UTF-8." keeps its name.
		final File tgt;
		final OutputStreamWriter writer;
		FileOutputStream stream = null;
		final StringBuilder content = new StringBuilder( 1000 );
		final String tgtName;

		// Check if file needs to be copied
		if ( ( charset == null ) || charset.isEmpty() || charset.equalsIgnoreCase( "UTF-8" ) ) {
			// The parent path has no trailing slash, so tgtPath must end with "/" to be recognised
			// as the same folder. The comparison ignores case. In that case nothing is copied.
			if ( ( src.getParent() + "/" ).equalsIgnoreCase( tgtPath ) ) {
				return returnFile ? src : 0;
			}
			tgtName = src.getName();
		}
		else {
			// Target name carries the new charset
			tgtName = src.getName().replaceFirst( "\\.UTF-8\\.", "." + charset + "." );
		}

		// Copy
		int count = 0;
		try {
			// Read the source file into StringBuilder
			FileInputStream srcStream = new FileInputStream( src );
			InputStreamReader inbuffer = new InputStreamReader( srcStream );
			BufferedReader infile   = new BufferedReader( inbuffer );
			String line;
			// Lines starting with "#" are copied but not counted.
			while ( ( line = infile.readLine() ) != null ) {
				log( 2, "Read line: '%s'", line );
				if ( ! line.startsWith( "#" ) )
					count++;
				content.append( line );
				content.append( "\n" );
			}
			infile.close();
		}
		catch ( IOException e ) {
			log( 6, "I/O error reading tgtFile %s!\n%s", src.getAbsolutePath(), e );
			e.printStackTrace();
			showToast( context, R.string.err_file_read, Utility.LONG );
			return null;
		}

		// Save the file
		tgt = new File( tgtPath, tgtName );
		try {
			if ( ! tgt.exists() ) {
				if ( ! tgt.createNewFile() ) {
					log( 6, "Cannot create tgtFile %s", tgt.getAbsolutePath() );
					showToast( context, R.string.err_file_create, Utility.LONG );
					return null;
				}
			}
			// Without a charset change the target uses the platform default charset, the same as
			// the reader.
			stream = new FileOutputStream( tgt );
			if ( ( charset == null ) || charset.isEmpty() || charset.equalsIgnoreCase( "UTF-8" ) ) {
				writer = new OutputStreamWriter( stream );
			}
			else {
				writer = new OutputStreamWriter( stream, charset );
			}
			log( 3, "Copying tgtFile %s to %s", src.getAbsolutePath(), tgt.getAbsolutePath() );
			BufferedWriter outbuffer = new BufferedWriter( writer );
			outbuffer.write( content.toString() );
			outbuffer.close();
		}
		catch( Exception e ) {
			log( 6, "I/O error when copying tgtFile %s to %s!\n%s", src.getAbsolutePath(), tgt.getAbsolutePath(), e );
			e.printStackTrace();
			closeQuietly( stream );
			showToast( context, R.string.err_file_write, Utility.LONG );
			return null;
		}
		return returnFile ? tgt : count;
	} //doLocalCopy


	/**
	 * Closes a stream when there is one; a failing close is only printed.
	 */
	static void closeQuietly( final Closeable stream ) {
		if ( stream == null )
			return;
		try {
			stream.close();
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
	} // closeQuietly


	/**
	 * Deletes depth first, so folders are empty before their own delete. tgtDir itself stays, and
	 * failed deletes are ignored. listFiles gives null for a non-folder, which is then a no-op.
	 */
	static void removeDirContent( File tgtDir ) {
		File[] content = tgtDir.listFiles();
		if ( content != null ) {
			for ( final File entry : content  ) {
				if ( entry.isDirectory() )
					removeDirContent( entry );
				//noinspection ResultOfMethodCallIgnored
				entry.delete();
			}
		}
	} // removeDirContent


	static Uri makeUriFromFile( Activity context, File file ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
			return FileProvider.getUriForFile( context, "cz.yq.ant.trail.fileprovider", file );
		else
			return Uri.fromFile( file );
	} // makeUriFromFile


	static void doBTUpload( Activity context, File file ) {
		Intent intent = new Intent();
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add( makeUriFromFile( context, file ) );
		intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris ); // EXTRA_STREAM contains a file URI.
		doBTUpload( context, intent );
	} // doBTUpload


	/**
	 * Sends as multiple text/plain attachments. The first activity whose package contains
	 * ".bluetooth" is chosen; otherwise no class is set and the system resolves the target. The
	 * result arrives with request code Mod.BTUpload.ordinal().
	 */
	static void doBTUpload( Activity context, Intent intent ) {
		intent.setAction( Intent.ACTION_SEND_MULTIPLE );
		String packageName = "", className = "";
		intent.setType("text/plain");
		// setFlags replaces any flags the caller had set on the intent, leaving only read
		// permission for the URIs.
		intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities( intent, 0 );
		if ( ! resInfo.isEmpty() ) {
			for ( ResolveInfo info : resInfo ) {
				packageName = info.activityInfo.packageName;
				className   = info.activityInfo.name;
				log( 2, "Found package %s/%s", packageName, className );
				if ( packageName.contains( ".bluetooth" ) ) {
					log( 3, "Using package %s/%s", packageName, className );
					intent.setClassName( packageName, className );
					break;
				}
			}
		}
		context.startActivityForResult( intent, Mod.BTUpload.ordinal() );
		return;
	} // doBTUpload


	/**
	 * Find resource ID
	 *
	 * @param type resource type (e.g.: drawable, raw, string, xml)
	 * @param name resource name within the type (e.g.: no extension for drawable, xml files)
	 * @return ID or 0
	 */
	static int getResourceId( Activity context, String type, String name ) {
		// getIdentifier returns 0 when no such resource exists.
		return context.getResources().getIdentifier( name, type, context.getPackageName() );
	} // getResourceId


	/**
	 * Returns localized string found and resolved by its name.
	 *
	 * @param name Resource string name
	 * @param locale Desired locale
	 * @return localized string or null
	 */
	static String getStringByName( Activity context, String name, final String locale ) {
		// No matching resource gives null, not an exception.
		int resid = getResourceId( context, "string", name );
		if ( resid == 0 )
			return null;
		return Utility.getLocalizedString( context, resid, locale );
	} // getStringByName


	/**
	 * Color text based on the Col parameter.
	 *
	 * @param view target view
	 * @param col color defined by Col
	 */
	static void setText( final View view, Col col, Vert pos, String val ) {

		// EditText and Button both extend TextView, so they must be tested first. Vert applies
		// only in the TextView branch. Views of other types throw InvalidParameterException.
		if ( view instanceof EditText ) { // Must be before TextView check
			EditText elem = (EditText)view;
			of_col:
			{
				// B falls through to NONE's labelled break after setting black. Colours without a
				// case leave the EditText colour unchanged.
				switch ( col ) {
					case B:
						elem.setTextColor( Color.BLACK );
					case NONE:
						break of_col;
					case R:
						elem.setTextColor( Color.RED );
						break of_col;
				} // switch
			} // of_col:
			// Moves the cursor to the end of the new text.
			if ( val != null ) { // Do not overwrite null
				elem.setText( val );
				elem.setSelection( val.length() );
			}
		}
		else if ( view instanceof Button ) {
			Button elem = (Button)view;
			if ( val != null ) { // Do not overwrite null
				elem.setText( val );
			}
			// Button has no background variant, so the W/G-background codes only set the text
			// colour.
			switch ( col ) {
				case RW:
				case R:
					elem.setTextColor( Color.RED );
					break;
				case G:
					elem.setTextColor( Color.GREEN );
					break;
				case BG:
				case BW:
				case B:
					elem.setTextColor( Color.BLACK );
					break;
				case NONE:
					break;
			} // task
		}
		else if ( view instanceof TextView ) {
			TextView elem = (TextView)view;
			if ( val != null ) { // Do not overwrite null
				elem.setText( val );
			}
			switch ( col ) {
				// BW and RW clear the background to transparent (0), then fall through to set the
				// text colour.
				case BW:
					elem.setBackgroundColor( 0 );
				case B:
					elem.setTextColor( Color.BLACK );
					break;
				case RW:
					elem.setBackgroundColor( 0 );
				case R:
					elem.setTextColor( Color.RED );
					break;
				case BG:
					elem.setBackgroundColor( Color.GREEN );
					elem.setTextColor( Color.BLACK );
					break;
				case G:
					elem.setTextColor( Color.GREEN );
					break;
				case NONE:
					break;
			} // task
			switch ( pos ) {
				case NONE :
					break;
				case L :
					elem.setGravity( Gravity.START );
					break;
				case C :
					elem.setGravity( Gravity.CENTER );
					break;
				case R :
					elem.setGravity( Gravity.END );
					break;
			} // task
		}
		else
			throw new InvalidParameterException();
		return;
	} // setText


	/**
	 * Color text based on the Col parameter.
	 *
	 * @param view target view
	 * @param col color defined by Col
	 */
	static void setText( final View view, Col col ) {
		setText( view, col, Vert.NONE, null );
		return;
	} // setText


	static void setText( Activity context, int id, Col col, Vert pos, String val ) {
		setText( context.findViewById( id ), col, pos, val );
	} // setText


	static void setText( Activity context, int id, String val ) {
		setText( context, id, Col.NONE, Vert.NONE, val );
		return;
	} // setText


	static void setText( Activity context, int id, Vert pos, String val ) {
		setText( context, id, Col.NONE, pos, val );
		return;
	} // setText


	static void setText( Activity context, int id, Col col, String val ) {
		setText( context, id, col, Vert.NONE, val );
		return;
	} // setText


	static void setText( Activity context, int id, int strID ) {
		setText( context, id, context.getString( strID ) );
	} // setText


	static void setText( Activity context, int id, Vert pos, int strID ) {
		setText( context, id, pos, context.getString( strID ) );
	} // setText


	static void setText( Activity context, int id, Col col, int strID ) {
		setText( context, id, col, context.getString( strID ) );
	} // setText


	/**
	 * The string resource must take exactly one integer argument, such as "%d items".
	 */
	static void setText( Activity context, int id, int strID, int val ) {
		setText( context, id, String.format( context.getString( strID ), val ) );
	} // setText


	static void setText( Activity context, int id, int strID, String val ) {
		setText( context, id, String.format( context.getString( strID ), val ) );
	} // setText


	static void setText( Activity context, int id, Col col, int strID, String val ) {
		setText( context, id, col, String.format( context.getString( strID ), val ) );
	} // setText


	static void setTextSize( Activity context, int id, int dimenID ) {
		// getDimension already returns pixels scaled for the device, so COMPLEX_UNIT_PX keeps them
		// from being scaled twice.
		float size = context.getResources().getDimension( dimenID );
		final View view = context.findViewById( id );
		if ( view instanceof EditText ) { // Must be before TextView check
			EditText elem = (EditText)view;
			elem.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		}
		else if ( view instanceof TextView ) {
			TextView elem = (TextView)view;
			elem.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		}
		else if ( view instanceof Button ) {
			Button elem = (Button)view;
			elem.setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		}
		else
			throw new InvalidParameterException();
		return;
	} // setTextSize


	static String getText( Activity context, int id ) {
		return getText( context.findViewById( id ) );
	} // getText


	static String getText( final View view ) {
		CharSequence seq;
		// EditText content is trimmed; plain TextView text is returned as is. Other view types
		// throw.
		if ( view instanceof EditText ) { // Must be before TextView check
			seq = ( (EditText)view ).getText();
			return seq.toString().trim();
		}
		else if ( view instanceof TextView ) {
			seq = ( (TextView)view ).getText();
			return seq.toString();
		}
		else
			throw new InvalidParameterException();
	} // getText


	/**
	 * Empty or non-numeric text gives 0. " 42 " in an EditText parses as 42 after trimming. The
	 * same text in a plain TextView gives 0 because it is not trimmed.
	 */
	static int getInt( Activity context, int id ) {
		int i = 0;
		try {
			i = Integer.parseInt( getText( context, id ) );
		}
		catch ( NumberFormatException e ) {
			i = 0;
		}
		return i;
	} // getInt


	static void setImage( final View view, final int imgID ) {
		if ( view instanceof ImageButton ) {
			ImageButton elem = (ImageButton)view;
			elem.setImageResource( imgID );
		}
		else
			throw new InvalidParameterException();
	} // setImage


	static void setImage( Activity context, int id, int imgID ) {
		setImage( context.findViewById( id ), imgID );
	} // setImage


	static void setEnabled( Activity context, int id, boolean val ) {
		final View view = context.findViewById( id );
		setEnabled( view, val );
	} // setEnabled


	static void setEnabled( final View view, boolean val ) {
		view.setEnabled( val );
		// ImageButton does not extend Button, so it is listed separately. Disabled buttons are
		// dimmed to 30% opacity.
		if ( ( view instanceof Button ) || ( view instanceof ImageButton ) ) {
			view.setAlpha( val ? 1f : 0.3f );
		}
	} // setEnabled


	/**
	 * Only the four compound button types are accepted; others throw InvalidParameterException.
	 */
	static void setChecked( Activity context, int id, boolean val ) {
		final View view = context.findViewById( id );
		if ( view instanceof CheckBox ) {
			CheckBox elem = (CheckBox)view;
			elem.setChecked( val );
		}
		else if ( view instanceof RadioButton ) {
			RadioButton elem = (RadioButton)view;
			elem.setChecked( val );
		}
		else if ( view instanceof Switch ) {
			Switch elem = (Switch)view;
			elem.setChecked( val );
		}
		else if ( view instanceof ToggleButton ) {
			ToggleButton elem = (ToggleButton)view;
			elem.setChecked( val );
		}
		else
			throw new InvalidParameterException();
	} // setChecked


	static boolean isChecked( Activity context, int id ) {
		boolean val;
		final View view = context.findViewById( id );
		if ( view instanceof CheckBox ) {
			CheckBox elem = (CheckBox)view;
			val = elem.isChecked();
		}
		else if ( view instanceof RadioButton ) {
			RadioButton elem = (RadioButton)view;
			val = elem.isChecked();
		}
		else if ( view instanceof Switch ) {
			Switch elem = (Switch)view;
			val = elem.isChecked();
		}
		else if ( view instanceof ToggleButton ) {
			ToggleButton elem = (ToggleButton)view;
			val = elem.isChecked();
		}
		else
			throw new InvalidParameterException();
		return val;
	} // isChecked


	/**
	 * The id must exist in the activity, since a null view throws.
	 */
	static void setVisibility( Activity context, int id, int visibility ) {
		context.findViewById( id ).setVisibility( visibility );
		return;
	} // setVisibility


	/**
	 * The view must be a LinearLayout, or the cast throws.
	 */
	static void setHorizontalOrientation( final View view ) {
		final LinearLayout elem = (LinearLayout)view;
		elem.setOrientation( LinearLayout.HORIZONTAL );
	} // setHorizontalOrientation


	static void setVerticalOrientation( final View view ) {
		final LinearLayout elem = (LinearLayout)view;
		elem.setOrientation( LinearLayout.VERTICAL );
	} // setVerticalOrientation


	static void adaptOrientation( Activity context, int id, boolean isLandscape ) {
		final LinearLayout elem = context.findViewById( id );
		elem.setOrientation( isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
	} // adaptOrientation


	static void adaptOrientation( Activity context, int id ) {
		adaptOrientation( context, id, isLandscape( context ) );
	} // adaptOrientation


	/**
	 * Assigns the shared equal-share parameters (width 0, weight 1).
	 */
	static void setHorizontalSpan( final View view ) {
		view.setLayoutParams( mLayoutParamsH );
	} // setHorizontalSpan


	static void setHorizontalSpan( Activity context, int id ) {
		setHorizontalSpan( context.findViewById( id ) );
	} // setHorizontalSpan


	/**
	 * Width 0 lets the weight alone decide the share. Weights 1 and 2 split the row one third to
	 * two thirds. The parent must be a LinearLayout.
	 */
	static void setHorizontalSpan( Activity context, int id, float weight ) {
		final View view = context.findViewById( id );
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		params.width = 0;
		params.weight = weight;
		view.setLayoutParams( params );
	} // setHorizontalSpan


	static void setVerticalSpan( final View view ) {
		view.setLayoutParams( mLayoutParamsV );
	} // setVerticalSpan


	/**
	 * Every child gets the same weight-1 parameters, so tiles share the row (landscape) or column
	 * (portrait) equally.
	 */
	static void setTilesOrientation( Activity context, int id, boolean isLandscape ){
		final LinearLayout tiles = context.findViewById( id );
		// Equalize button sizes
		LinearLayout.LayoutParams lParam = isLandscape ? mLayoutParamsH : mLayoutParamsV;
		tiles.setOrientation( isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
		for ( int i = 0; i < tiles.getChildCount(); i++ ) {
			tiles.getChildAt( i ).setLayoutParams( lParam );
		}
	} // setTilesOrientation


	static void adaptTilesOrientation( Activity context, int id ){
		setTilesOrientation( context, id, isLandscape( context ) );
	} // adaptTilesOrientation


	/**
	 * A negative nextID, such as View.NO_ID (-1), turns the keyboard action into Done instead of
	 * moving focus.
	 */
	static void setNext( EditText textView, int nextID ) {
		if ( nextID >= 0 ) {
			textView.setNextFocusForwardId( nextID );
			textView.setNextFocusRightId( nextID );
			textView.setNextFocusDownId( nextID );
		}
		else
			textView.setImeOptions( EditorInfo.IME_ACTION_DONE );
		return;
	} // setNext


	static void setHorizontalScrolling( TextView textView ) {
		textView.setHorizontallyScrolling( true );
		textView.setMovementMethod( new ScrollingMovementMethod() );
	} // setHorizontalScrolling


	/**
	 * Sets the EditText focus order.
	 */
	static void setNext( final View rootView, final int sourceID, final int nextID ){
		// The source view must be an EditText, or the assignment throws.
		final EditText	editText;
		editText = rootView.findViewById( sourceID );
		setNext( editText, nextID );
		return;
	} // setNext


	/**
	 * Sets the EditText focus order.
	 */
	static void setNext( Activity context, final int sourceID, final int nextID ){
		// Looks the field up inside the view with id R.id.content.
		setNext( context.findViewById( R.id.content ), sourceID, nextID );
		return;
	} // setNext


	/**
	 * Sets the ScrollView scroll to top.
	 */
	static void postScrollTop( final ScrollView scrollView ) {
		// Posted so it runs after layout, when child heights are known.
		scrollView.post( new Runnable() { public void run() { scrollView.fullScroll( ScrollView.FOCUS_UP ); } } );
	} // postScrollTop


	/**
	 * Sets the ScrollView scroll to bottom.
	 */
	static void postScrollBottom( final ScrollView scrollView ) {
		scrollView.post( new Runnable() { public void run() { scrollView.fullScroll( ScrollView.FOCUS_DOWN ); } } );
	} // postScrollBottom


	/**
	 * Sets the ScrollView scroll position.
	 */
	static void postScroll( final View scrollView, final int pos ) {
		scrollView.post( new Runnable() {
			public void run() {
				scrollView.scrollTo( 0 , pos );
			}
		} );
	} // postScroll


	/**
	 * Sets the ScrollView scroll position.
	 */
	static void postScroll( final View scrollView, final float pos ) {
		// pos is a fraction of the view's height, read when the runnable runs. 0.5 with height 800
		// scrolls to 400; the cast truncates.
		log( 2, "Scrolling to pos=%f, height=%d", pos, scrollView.getHeight() );
		scrollView.post( new Runnable() {
			public void run() {
				int posInt = (int)( pos * scrollView.getHeight() );
				scrollView.scrollTo( 0 , posInt );
			}
		} );
	} // postScroll


	/**
	 * Sets the ScrollView scroll to the item bottom.
	 */
	static void postScrollItemBottom( final ScrollView scrollView, final View scrollItem ) {
		// Runs after layout so the item's height is real.
		scrollView.post( new Runnable() {
			public void run() {
				final int maxY = scrollItem.getHeight();
				// A zero-size rectangle at the item's bottom edge, in item coordinates, makes the
				// parent scroll until that edge is visible. false means it may animate.
				Rect rect = new Rect( 0, maxY, 0, maxY );
				scrollView.requestChildRectangleOnScreen( scrollItem, rect, false );
			}
		} );
	} // postScrollItemBottom


	/**
	 * Returns device DPI.
	 */
	static int getDeviceDensity( Activity context ) {
		final DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		log( 2, "Returning density %d", metrics.densityDpi );
		return metrics.densityDpi;
	} // getDeviceDensity


	/**
	 * Returns screen width in inches.
	 */
	static double getWindowWidthInch( Activity context ) {
		// Uses the nominal densityDpi. Example: 1080 px at 420 dpi is about 2.57 in.
		final DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		log( 2, "Got width %d", metrics.widthPixels );
		double width = (double)metrics.widthPixels / metrics.densityDpi;
		log( 2, "Returning width %f", width );
		return width;
	} // getWindowWidthInch


	/**
	 * Returns true for wide display.
	 */
	static boolean isWide( final Activity context ) {
		// 1440 px at 420 dpi (about 3.43 in) counts as wide; 1080 px at 420 dpi does not.
		return getWindowWidthInch( context ) > 3.0;
	} // isWide


	/**
	 * Returns screen height in inches.
	 */
	static double getWindowHeightInch( Activity context ) {
		final DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		log( 2, "Got height %d", metrics.heightPixels );
		double height = (double)metrics.heightPixels / metrics.densityDpi;
		log( 2, "Returning height %f", height );
		return height;
	} // getWindowHeightInch


	/**
	 * Returns screen smallest size in inches.
	 */
	static double getSmallestWidthInch( Activity context ) {
		// The smaller of the two sides, so the result does not change with rotation.
		final DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		log( 2, "Got size %dx%d", metrics.heightPixels, metrics.widthPixels );
		final int smallestWidth = Math.min( metrics.heightPixels, metrics.widthPixels );
		double width = (double)smallestWidth / metrics.densityDpi;
		log( 2, "Returning smallest width %f", width );
		return width;
	} // getSmallestWidthInch


	/**
	 * Returns screen width in pixels.
	 */
	static int getWindowWidthPix( Activity context ) {
		final DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		log( 2, "Returning width %d", metrics.widthPixels );
		return metrics.widthPixels;
	} // getWindowWidthPix


	/**
	 * Returns screen height in pixels.
	 */
	static int getWindowHeightPix( Activity context ) {
		final DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		log( 2, "Returning height %d", metrics.heightPixels );
		return metrics.heightPixels;
	} // getWindowHeightPix


	/**
	 * Returns text width in pixels.
	 */
	static int getTextViewWidth( Activity context, TextView textView ) {
		// AT_MOST caps the width at the window width, so long text wraps there; the height is left
		// free.
		int widthSpec  = View.MeasureSpec.makeMeasureSpec( getWindowWidthPix( context ), View.MeasureSpec.AT_MOST );
		int heightSpec = View.MeasureSpec.makeMeasureSpec( 0,                 View.MeasureSpec.UNSPECIFIED);
		textView.measure( widthSpec, heightSpec );
		return textView.getMeasuredWidth();
	} // getTextViewWidth


	/**
	 * Returns text width in pixels.
	 */
	static int getTextWidth( Activity context, CharSequence text, int textSize, Typeface font ) {
		// textSize is in sp. The temporary TextView is never attached to a layout.
		TextView textView = new TextView( context ) ;
		textView.setTypeface( font );
		textView.setText( text, TextView.BufferType.SPANNABLE );
		final int unit = TypedValue.COMPLEX_UNIT_SP;
		textView.setTextSize( unit, textSize );
		return getTextViewWidth( context, textView );
	} // getTextWidth


	/**
	 * Displays a little bar with a hint message.
	 */
	static void showToast( Activity context, int strID, int pos ) {
		showToast( context, context.getString( strID ), pos, 0 );
	} // showToast


	/**
	 * Displays a little bar with a hint message.
	 */
	static void showToast( Activity context, int strID, int pos, final int colID ) {
		showToast( context, context.getString( strID ), pos, colID );
	} // showToast


	/**
	 * Displays a little bar with a hint message.
	 */
	static void showToast( Activity context, int strID, String str, int pos ) {
		showToast( context, String.format( context.getString( strID ), str ), pos, 0 );
	} // showToast


	/**
	 * Displays a little bar with a hint message.
	 */
	static void showToast( Activity context, String fmt, String param, int pos ) {
		showToast( context, String.format( fmt, param ), pos, 0 );
	} // showToast


	/**
	 * Displays a little bar with a hint message.
	 */
	static void showToast( Activity context, final String text, int pos ) {
		showToast( context, text, pos, 0 );
	} // showToast


	/**
	 * Displays a little bar with a hint message.
	 */
	static void showToast( Activity context, final String text, int pos, final int colID ) {
		// colID is passed to setTextColor as a colour value; 0 keeps the layout's colour. The
		// duration bit is not read, so the toast keeps its default duration.
		log( 3, "Preparing toast: %s", text );
		View toastView = context.getLayoutInflater().inflate( R.layout.toast, null );
		TextView toastMsg = toastView.findViewById( R.id.customToastText );
		toastMsg.setText( text );
		if ( colID != 0 )
			toastMsg.setTextColor( colID );
		Toast toast = new Toast( context.getApplicationContext() );
		toast.setView( toastView );
		// Only the position bits are compared, so a duration bit does not change the placement.
		switch ( pos & POSITION ) {
			case CENTER:
				toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
				break;
			case TOP:
				toast.setGravity( Gravity.TOP, 0, 0 );
				break;
			case FOCUS:
				// Top in landscape, centre in portrait. isLandscape also sets full screen.
				toast.setGravity( isLandscape( context ) ? Gravity.TOP : Gravity.CENTER_VERTICAL, 0, 0 );
				break;
			default:
				break;
		}
		toast.show();
		return;
	} // showToast


	/**
	 * Calls a public method with no arguments by name. A leading "." looks it up on Utility, with
	 * context as the receiver; otherwise it is looked up on the activity's class. A null name does
	 * nothing. Failures, including exceptions thrown inside the method, are logged and swallowed.
	 */
	static void callHandler( Activity context, String name ) {

		Class<?> device;
		String methodName;

		if ( name == null )
			return;
		if ( name.startsWith( "." ) ) {
			// Utility function
			device = Utility.class;
			methodName = name.substring( 1 );
		}
		else {
			// Activity method
			device = context.getClass();
			methodName = name;
		}
		log( 2, "Calling method %s.%s()", device.getName(), methodName );
		try {
			// getMethod finds public methods only.
			Method method = device.getMethod( methodName );
			method.invoke( context );
		}
		catch ( NoSuchMethodException e ) {
			log( 6, "Bad method called %s", name );
			e.printStackTrace();
		}
		catch ( IllegalAccessException e ) {
			log( 6, "Denied method called %s", name );
			e.printStackTrace();
		}
		catch ( InvocationTargetException e ) {
			log( 6, "Method %s call failed!\n%s", name, e );
			e.printStackTrace();
		}

	} // callHandler


	/**
	 * Calls a public method name(TextView) on the activity. Returns its result, or null on failure
	 * or for a void method. elem must be non-null because its id is logged before the null check.
	 */
	static Object callHandler( Activity context, String name, TextView elem ) {

		Object result = null;

		log( 2, "Calling method %s.%s(%x)", context.getComponentName(), name, elem.getId() );
		if ( name == null )
			return result;
		try {
			Method method = context.getClass().getMethod( name, TextView.class );
			result = method.invoke( context, elem );
		}
		catch ( NoSuchMethodException e ) {
			log( 6, "Bad method called %s", name );
			e.printStackTrace();
		}
		catch ( IllegalAccessException e ) {
			log( 6, "Denied method called %s", name );
			e.printStackTrace();
		}
		catch ( InvocationTargetException e ) {
			log( 6, "Method %s call failed!\n%s", name, e );
			e.printStackTrace();
		}
		return result;
	} // callHandler


	/**
	 * The view's context must be an Activity, or the cast throws.
	 */
	static Object callHandler( TextView textView, String name ) {
		return callHandler( (Activity)textView.getContext(), name, textView );
	} // callHandler


	/**
	 * Resolve string value even if it is another name.
	 *
	 * @param strName String name
	 * @param parentName Referencing string resource
	 * @param child Desired locale
	 * @return String
	 */
	static String resolveString( Activity context, final String strName, final String parentName, final String child ) {
		// A missing string yields its own name, so the text still shows something. References must
		// not form a cycle, because each resolved string has its own references resolved again.
		log( 2, "Loading string/%s for parent string/%s", strName, parentName );
		final String str = getStringByName( context, strName, child );
		if ( str == null ) {
			log( 6, "Cannot find string/%s for parent string/%s", strName, parentName );
			return strName;
		}
		return Utility.resolveText( context, str, strName, child, true );
	} // resolveString


	/**
	 * Resolve string for %-formats or just replace it completely, converting reference to action is a special case.
	 *
	 * @param context the current activity
	 * @param str the original format string
	 * @param filename Property file name
	 * @param locale Desired locale
	 * @param doFullText replace all references (false keeps action references)
	 * @return String
	 */
	static String resolveText( Activity context, final String str, final String filename, final String locale, boolean doFullText ) {
		// Replaces each string reference with its resolved text: "Press @string/ok" with ok = "OK"
		// becomes "Press OK".
		final Matcher matcher  = mCompiledRegexp.matcher( str );
		final StringBuffer buffer = new StringBuffer();
		String resolved = null;
		while ( matcher.find() ) {
			// With doFullText false, "action_" references are kept, written back in "@string/"
			// form even if they began with "=".
			if ( doFullText || ! matcher.group( 1 ).startsWith( "action_" ) ) {
				resolved = resolveString( context, matcher.group( 1 ), filename, locale );
			}
			else {
				resolved = "@string/" + matcher.group( 1 );
			}
			matcher.appendReplacement( buffer, Matcher.quoteReplacement( resolved ) );
		}
		matcher.appendTail( buffer );
		return new String( buffer );
	} // resolveText


	/**
	 * Displays an AlertDialog hint message and calls handler if answered for confirmation.
	 */
	static void showAlertDialog( final Activity context, String title, String msgText, int nButtons, final String yesCall, final String noCall, final String cancelCall ) {
		// nButtons 1 gives OK; 2 gives OK and Cancel; 3 gives Yes, No and Cancel. Handler names go
		// to callHandler, where null does nothing.
		log( 2, "Making new dialog with text '%s', call=%s/%s/%s", Logs.str( msgText ), yesCall, noCall, cancelCall );
		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int button) {
				String calledMethod;
				switch ( button ) {
					case DialogInterface.BUTTON_POSITIVE:
						calledMethod = yesCall;
						log( 3, "YES/OK button pressed, calling %s", calledMethod );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						calledMethod = noCall;
						log( 3, "NO button pressed, calling %s", calledMethod );
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						calledMethod = cancelCall;
						log( 3, "CANCEL button pressed, calling %s", calledMethod );
						break;
					default: return;
				}
				callHandler( context, calledMethod );
				return;
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder( context );
		// Back or touching outside runs the same handler as the Cancel button.
		alert.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel( DialogInterface dialog ) {
				log( 2, "Dialog cancelled, calling %s", cancelCall );
				callHandler( context, cancelCall );
			}
		} );
		alert.setMessage( msgText )
				.setPositiveButton( nButtons == 3 ? R.string.yes : R.string.ok, dialogListener );
		if ( nButtons == 3 ) {
			alert.setNegativeButton( R.string.no, dialogListener );
		}
		if ( nButtons > 1 ) {
			alert.setNeutralButton( R.string.cancel, dialogListener );
		}
		if ( title != null )
			alert.setTitle( title );
		// The message and button views exist only after show(), so the text sizes are set
		// afterwards.
		AlertDialog dialog = alert.show();
		float size = context.getResources().getDimension( R.dimen.message_text_size );
		((TextView)dialog.findViewById( android.R.id.message )).setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		dialog.getButton( DialogInterface.BUTTON_NEUTRAL  ).setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		return;
	} // showAlertDialog


	/**
	 * Displays an AlertDialog with hint message and calls handler if answered for confirmation.
	 */
	static void showYesNo( final Activity context, final String msgText, final String yesFunction, final String noFunction, final String cancelFunction ) {
		showAlertDialog( context, null, msgText, 3, yesFunction, noFunction, cancelFunction );
	} // showYesNo


	/**
	 * Displays an AlertDialog with hint message and calls handler if answered for confirmation.
	 */
	static void showYesNo( final Activity context, final String title, final String msgText, final String yesFunction, final String noFunction, final String cancelFunction ) {
		showAlertDialog( context, title, msgText, 3, yesFunction, noFunction, cancelFunction );
	} // showYesNo


	/**
	 * Displays an AlertDialog with hint message and calls handler if answered for confirmation.
	 */
	static void showYesNo( final Activity context, final String text, final String yesFunction, final String noFunction ) {
		showAlertDialog( context, null, text, 3, yesFunction, noFunction, null );
		return;
	} // showYesNo


	/**
	 * Displays an AlertDialog with hint message and calls handler if answered for confirmation.
	 */
	static void showYesNo( final Activity context, final int strID, final String yesFunction, final String noFunction ) {
		showAlertDialog( context, null, context.getString( strID ), 3, yesFunction, noFunction, null );
		return;
	} // showYesNo


	/**
	 * Displays an AlertDialog with hint message and calls handler if answered for confirmation.
	 */
	static void showYesNo( final Activity context, final int strID, final String yesFunction, final String noFunction, final String cancelFunction ) {
		showAlertDialog( context, null, context.getString( strID ), 3, yesFunction, noFunction, cancelFunction );
		return;
	} // showYesNo


	/**
	 * Displays an AlertDialog with hint message and calls handler if answered for confirmation.
	 */
	static void showYesNo( final Activity context, final int titleID, final int strID, final String yesFunction, final String noFunction, final String cancelFunction ) {
		showAlertDialog( context, context.getString( titleID ), context.getString( strID ), 3, yesFunction, noFunction, cancelFunction );
		return;
	} // showYesNo


	/**
	 * Displays an AlertDialog with hint message.
	 */
	static void showMsgBox( final Activity context, final String text, final String nextFunction  ) {
		// The same handler for OK and for dismissing, so the flow continues however the box is
		// closed.
		showAlertDialog( context, null, text, 1, nextFunction, null, nextFunction );
	} // showMsgBox


	/**
	 * Displays an AlertDialog with hint message.
	 */
	static void showMsgBox( final Activity context, final int strID, final String nextFunction  ) {
		showAlertDialog( context, null, context.getString( strID ), 1, nextFunction, null, nextFunction );
	} // showMsgBox


	/**
	 * Displays an AlertDialog with hint message and calls handler for confirmation.
	 */
	static void showConfirmBox( final Activity context, final String title, final String text, final String yesFunction, final String cancelFunction  ) {
		// Two buttons: OK runs yesFunction; Cancel, Back or touching outside runs cancelFunction.
		showAlertDialog( context, title, text, 2, yesFunction, null, cancelFunction );
	} // showConfirmBox


	/**
	 * The extra keys are read by FileDialog; the result returns with request code
	 * Mod.FileDialog.ordinal(). Files and folders are mutually exclusive, and creating files is
	 * always off.
	 */
	static void callFileDialog( Activity context, String prevValue, boolean selectDir, boolean flagRewrite ) {
		Intent intent = new Intent( context.getBaseContext(), FileDialog.class );
		intent.putExtra( "START_PATH", prevValue );
		//can user select directories or not
		intent.putExtra( "CAN_SELECT_DIR", selectDir );
		intent.putExtra( "CAN_SELECT_FILE", !selectDir );
		intent.putExtra( "CAN_CREATE_DIR" , flagRewrite );
		intent.putExtra( "CAN_CREATE_FILE" , false );
		context.startActivityForResult( intent, Mod.FileDialog.ordinal() );
		return;
	} // callFileDialog


	/**
	 * view_spinner draws the closed spinner, row_spinner draws each dropdown row.
	 */
	static void setSpinnerAdapter( Activity context, Spinner spinner, int arrayID ) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( context, arrayID, R.layout.view_spinner );
		adapter.setDropDownViewResource( R.layout.row_spinner );
		spinner.setAdapter( adapter );
	} // setSpinnerAdapter


	static void setSpinnerAdapter( Activity context, Spinner spinner, List<String> items ) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>( context, R.layout.view_spinner, items );
		adapter.setDropDownViewResource( R.layout.row_spinner );
		spinner.setAdapter( adapter );
	} // setSpinnerAdapter


	private static String getLocalBluetoothName( Activity context ) {

		// Without Bluetooth permission it returns "UNKNOWN" and caches nothing, so a later call
		// can still read the name.
		if ( Permissions.getBluetoothStatus( context ) != 1 )
			return "UNKNOWN";

		if ( mBluetoothName == null ) {

			// Cached as "" before the checks, so a missing adapter or name is not retried on later
			// calls.
			mBluetoothName = "";
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if ( mBluetoothAdapter == null ) {
				log( 5, "Bluetooth adapter missing" );
				return mBluetoothName;
			}

			final String name = mBluetoothAdapter.getName();
			if ( name == null ) {
				log( 5, "Bluetooth name unknown" );
				return mBluetoothName;
			}
			log( 3, "Read Bluetooth name: %s", name );
			mBluetoothName = name;
		}
		return mBluetoothName;
	} // getLocalBluetoothName


	static String getOwnerName( Activity context ) {

		return getLocalBluetoothName( context );
	} // getOwnerName


	/**
	 * Generates Android ID.
	 *
	 * @param context Main activity reference
	 * @return Android ID
	 */
	static String getAndroidID( Activity context ) {

		// Read once and cached for the process.
		if ( mAndroidID == null ) {
			mAndroidID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

			// Left-pads to exactly 16 characters: "abc" becomes "0000000000000abc", and a longer
			// ID keeps its last 16.
			mAndroidID = "0000000000000000" + mAndroidID;
			mAndroidID = mAndroidID.substring( mAndroidID.length() - 16 );
		}
		return mAndroidID;
	} // getAndroidID


	/**
	 * Logs device and OS identification.
	 */
	static void logDeviceInfo() {

		log( 3, "MANUFACTURER: %s", Build.MANUFACTURER );
		log( 3, "MODEL: %s", Build.MODEL );
		log( 3, "SERIAL: %s", Build.SERIAL );
		log( 3, "DEVICE: %s", Build.DEVICE );
		log( 3, "HARDWARE: %s", Build.HARDWARE );
		log( 3, "PRODUCT: %s", Build.PRODUCT );
		log( 3, "BOARD: %s", Build.BOARD );
		log( 3, "BRAND: %s", Build.BRAND );
	} // logDeviceInfo


	/**
	 * Must run before findLocale, which reads mLocales without a null check.
	 */
	static void buildLocale( Activity activity ) {
		if ( mLocales == null ) {
			log( 2, "Building Locale" );
			final String[] sArray = activity.getResources().getStringArray( R.array.pref_locale_list );
			mLocales = new String[sArray.length];
			// Index 0 stands for the system default. Other entries keep their first two letters in
			// lower case, so each must be at least two characters long.
			mLocales[0] = "";
			for ( int i = 1; i < sArray.length; i++ ) {
				mLocales[i] = sArray[i].substring( 0, 2 ).toLowerCase();
			}
			log( 2, "Built Locale" );
		}
		return;
	} // buildLocale


	/**
	 * "" maps to index 0; an unknown language gives -1.
	 */
	static int findLocale( final String lang ) {
		log( 2, "Searching for locale %s", lang );
		int index;
		for ( index = 0; index < mLocales.length; index++ ) {
			if ( lang.equals( mLocales[index] ) ) {
				log( 2, "Returning index %d for locale '%s'", index, lang );
				return index;
			}
		}
		log( 2, "Returning index -1 for locale '%s'!", lang );
		return -1;
	} // findLocale


	/**
	 * index must be within the built list, or the array access throws.
	 */
	static String findLocale( final int index ) {
		log( 3, "Returning locale %s as #%d", mLocales[index], index );
		return mLocales[index];
	} // findLocale


	/**
	 * Returns localized string for requested locale. If the locale is missing, the system default is used.
	 *
	 * @param strID String code
	 * @param locale Desired locale
	 * @return String
	 */
	static String getLocalizedString( Activity context, final int strID, final String locale ) {

		// An empty locale means the system language, or "en" when Preferences.getFlagID returns 0
		// for it.
		String loc = locale;
		if ( ( loc == null ) || loc.isEmpty() ) {
			loc = Locale.getDefault().getLanguage(); // Android default
			if ( Preferences.getFlagID( loc ) == 0 )
				loc = "en";
		}
		final Configuration conf = new Configuration( context.getResources().getConfiguration() );
		conf.locale = new Locale( loc );
		// Separate Resources built for the requested locale, so the lookup does not depend on the
		// activity's current language.
		final Resources resources = context.createConfigurationContext( conf ).getResources();
		String res = resources.getString( strID );
		log( 2, "Got %s string: %s", loc, Logs.str( res ) );
		return res;
	} // getLocalizedString


	/**
	 * Returns localized quantity string for requested locale. If the locale is missing, the system default is used.
	 *
	 * @param strID String code
	 * @param locale Desired locale
	 * @return String
	 */
	static String getQuantityString( Activity context, final int strID, final String locale, final int quantity ) {

		String loc = locale;
		if ( ( loc == null ) || loc.isEmpty() ) {
			loc = Locale.getDefault().getLanguage(); // Android default
			if ( Preferences.getFlagID( loc ) == 0 )
				loc = "en";
		}
		final Configuration conf = new Configuration( context.getResources().getConfiguration() );
		conf.locale = new Locale( loc );
		final Resources resources = context.createConfigurationContext( conf ).getResources();
		// quantity both picks the plural form and fills the format: 3 with "%d items" gives "3
		// items".
		String res = resources.getQuantityString( strID, quantity, quantity );
		log( 2, "Got %s string: %s", loc, res );
		return res;
	} // getQuantityString


	/**
	 * Returns hexadecimal MD5 digest of the salt, key and data.
	 */
	static String getMD5( String salt, String key, byte[] data ) {
		// Hashes salt, key and data in that order; salt and key use the default charset. Returns
		// 32 lowercase hex digits, or "" if MD5 is unavailable.
		try {
			MessageDigest digest = MessageDigest.getInstance( "MD5" );
			log( 3, "Computing MD5 digest" );
			digest.update( salt.getBytes() );
			digest.update( key.getBytes() );
			digest.update( data );
			byte[] hash = digest.digest();
			StringBuilder hex = new StringBuilder();
			for ( byte b : hash ) {
				// & 0xff removes the sign of the byte. For 0xA5 (-91), 165/16 = 10 gives 'a' and
				// 165 & 0xf = 5 gives '5', so the output is "a5".
				hex.append( getHex( ( b & 0xff ) / 16 ) );
				hex.append( getHex( b & 0xf ) );
			}
			return hex.toString();
		}
		catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
			return "";
		}
	} // getMD5


	/**
	 * Returns hexadecimal MD5 digest of the salt, key and text encoded in the given charset.
	 */
	static String getMD5( String salt, String key, String text, String charset ) {
		// A null, empty or exact "UTF-8" charset uses the default charset; other names are encoded
		// explicitly. An unsupported name returns "".
		try {
			if ( ( charset != null ) && ! charset.isEmpty() && ! charset.equals( "UTF-8" ) )
				return getMD5( salt, key, text.getBytes( charset ) );
			return getMD5( salt, key, text.getBytes() );
		}
		catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
			return "";
		}
	} // getMD5


	/**
	 * Sets up the charset selector with autocompletion of known charsets.
	 *
	 * @param editText the charset input field
	 * @param defaultValue the current value
	 */
	static void startCharsetSelector( Activity context, AutoCompleteTextView editText, String defaultValue ) {

		// defaultValue must be non-null. An invalid value is shown in red right away.
		editText.setText( defaultValue );
		editText.setSelection( defaultValue.length() );
		if ( checkCharset( defaultValue ) != 0 )
			editText.setTextColor( Color.RED );
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>( context, R.layout.row_spinner, mCharsets );
		// Suggestions appear after the first typed character.
		editText.setThreshold( 1 );
		editText.setAdapter( arrayAdapter );
	} // startCharsetSelector


	/**
	 * Checks charset name validity.
	 */
	static int checkCharset( String charset ) {
		// Returns 0 for a valid or empty name, else a string resource id. Malformed names such as
		// "a b" throw IllegalCharsetNameException, which also maps to the error.
		try {
			if ( ( charset == null ) || charset.isEmpty() || Charset.isSupported( charset ) )
				return 0;
		}
		catch ( IllegalCharsetNameException e  ) {
		}
		return R.string.err_wrong_charset;
	} // checkCharset


	/**
	 * Tries to found a part of URL which can be used for charset setting.
	 *
	 * @param urlName The thing to be searched.
	 * @return Found substring matching some known charset or null.
	 */
	static String getCharset( final String urlName ) {
		// Case-insensitive substring search in mCharsets order: ".../list.Windows-1250.csv" gives
		// "Windows-1250". No match gives null.
		final String lc_urlName = urlName.toLowerCase();

		for ( String chs : mCharsets ) {
			if ( lc_urlName.contains( chs.toLowerCase() ) ) {
				log( 4, "Found charset %s in URL '%s'", chs, urlName );
				return chs;
			}
		}
		return null;
	} // getCharset


	/**
	 * Returns year part of the race date.
	 *
	 * @param date Race date in YYMMDD format
	 * @return Race year
	 */
	static int getRaceYear(final String date ) {
		// date must be at least two digits at the start, or parsing throws.
		return Integer.parseInt( date.substring( 0, 2 ) );
	} // getRaceYear


	/**
	 * Returns month part of the race date.
	 *
	 * @param date Race date in YYMMDD format
	 * @return Race month
	 */
	static int getRaceMon(final String date ) {
		return Integer.parseInt( date.substring( 2, 4 ) );
	} // getRaceMon


	/**
	 * Returns day part of the race date.
	 *
	 * @param date Race date in YYMMDD format
	 * @return Race day
	 */
	static int getRaceDay(final String date ) {
		return Integer.parseInt( date.substring( 4, 6 ) );
	} // getRaceDay


	/**
	 * Returns international race date.
	 *
	 * @param date Race date in YYMMDD format
	 * @return date in international format
	 */
	static String getRaceDate(final String date, final boolean doYears ) {

		// Any input that is not exactly six digits gives "".
		if ( ! date.matches( "\\d{6}" ) )
			return "";
		String text = "";
		// Day and month lose leading zeros, while the year keeps two digits.
		text = getRaceDay( date ) + "." + getRaceMon( date ) + ".";
		if ( doYears )
			text = text + String.format( "%02d", getRaceYear( date ) );
		return text;

	} // getRaceDate


	/**
	 * Returns the request code of the activity it starts: 111 to enable Bluetooth, 112 to become
	 * discoverable. 113 means paired devices were listed in a toast and no activity was started.
	 * The device must have a Bluetooth adapter.
	 */
	static int doBTManage( Activity context ) {
		// Enable BT
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if ( ! mBluetoothAdapter.isEnabled() ) {
			log( 2, "Enabling BT" );
			context.startActivityForResult( new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE ), 111 );
			return 111;
		}
		log( 2, "BT enabled" );
		// Find paired devices
		final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if ( ( pairedDevices != null ) && ! pairedDevices.isEmpty() ) {
			String devices = "";
			for ( BluetoothDevice device : pairedDevices ) {
				log( 2, "BT got device %s", device.getName() );
				devices += "\n" + device.getName();
			}
			mBluetoothAdapter.cancelDiscovery();
			showToast( context, "Paired devices:" + devices, Utility.LONG );
			return 113;
		}
		log( 2, "Searching for BT devices" );
		context.startActivityForResult( new Intent( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE ), 112 );
		// Enable discovery and find devices
		return 112;
	} // doBTManage


	/**
	 * Packs up to six characters into an int. The first digit is the length and six zero-padded
	 * digits follow, so leading zeros survive: "007" becomes 3000007. A random round count (1..5)
	 * is added as the hundred-millions digit, so one PIN encodes to different values.
	 */
	static int encodePIN ( String text) {

		// Return values:
		// 0 Empty string is accepted as NULL
		// -1: invalid string
		// >0 returns INT containing encoded variable-length string

		int iv = new Random().nextInt( 5 ) + 1;

		// Input must be digits only. A sign or other characters make parsing fail and give -1.
		final int size = text.length();
		if ( size == 0 )
			return 0;

		if ( size > 6 )
			return -1;

		int iVar = 0;
		try {
			// "1234" becomes "001234" and then 4001234. At most 6999999, which stays below
			// 0x1000000, so the value fits in 24 bits.
			text = ( "00000" + text ).substring( size - 1 );
			iVar = Integer.parseInt( Integer.toString( size ) + text );
		}
		catch ( Exception ex ) {
			return -1;
		}

		// Rotate the 24-bit value by 4 bits per round
		for ( int round = iv; round > 0; round-- ) {
			// x*16 stays below 2^28, so there is no overflow. The quotient brings the top 4 bits
			// down and the remainder keeps the low 24. One round on 4001234 (0x3D0DD2) gives
			// 0xD0DD23 = 13688099.
			final int  iMasked = ( iVar * 16 );
			iVar = ( iMasked / 0x1000000 ) + ( iMasked % 0x1000000 );
		}
		// 13688099 with one round gives 113688099. The maximum is below 5e8 + 2^24, inside int
		// range.
		return iVar + ( 100000000 * iv );
	} // encodePIN


	/**
	 * Anything below 100000000 has no round count and gives "", including the 0 and -1 results of
	 * encodePIN.
	 */
	static String decodePIN( int iVar ) {

		int iv = iVar / 100000000;
		if ( iv < 1 )
			return "";

		// Runs 12 - iv more rounds, so 12 rounds in total, which is two full 24-bit cycles and
		// restores the packed value.
		iVar %= 100000000;

		// Finish the rotation to a full cycle
		while ( iv++ < 12 ) {
			final  int iMasked = ( iVar * 16 );
			iVar = ( iMasked / 0x1000000 ) + ( iMasked % 0x1000000 );
		}

		// The first of the seven digits is the length: 4001234 has length 4 and returns its last
		// four digits, "1234".
		final int  size = iVar / 1000000;
		return Integer.toString( iVar ).substring( 7 - size );
	} // decodePIN


	static int convertTime( final String stringTime ) {

		// Drops everything up to the last space, keeping only the time part.
		String  stringTmp = stringTime.replaceFirst( ".* ", "" );
		// Removes leading dots only. Fewer than three fields or a non-number returns -1.
		stringTmp = stringTmp.replaceFirst( "\\.*", "" );
		final String[] timeBits = stringTmp.split( "[:.]" );
		try {
			return ( Integer.parseInt( timeBits[0] ) * 60 + Integer.parseInt( timeBits[1] ) ) * 60000 +  Integer.parseInt( timeBits[2] )*1000
					+ ( ( timeBits.length == 4 ) ? Integer.parseInt( timeBits[3] ): 0 );
		}
		catch ( Exception ex ) {
			return -1;
		}
	} // convertTime


	/**
	 * 0..9 maps to '0'..'9' and 10..15 to 'a'..'f'; digit must be in 0..15.
	 */
	private static char getHex( int digit ) {
		return (char)( digit + ( digit < 10 ? '0' : 'a' - 10 ) );
	} // getHex

}
