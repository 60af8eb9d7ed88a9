/*
 * Parses, builds and checks the names of result files, and writes semicolon-separated result
 * lines. Names have eight dot-separated fields: prefix, date, race, class, sector, device, charset
 * and extension. parseName fills the fields from such a name, and getFilename rebuilds one from
 * them through the lookup tables in Dator.
 */
package cz.yq.ant;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


public class ResultData {
    String mSource;
    String mPrefix;
    int mMode;
    int mSectNum;
    String mDate;
    String mRaceID;
    String mClassID;
    int mClassIdx;
    boolean mToe;
    boolean mInc;
    int mDelta;


    private static final int FILENAME_PREF = 0;
    private static final int FILENAME_DATE = 1;
    private static final int FILENAME_RACE = 2;
    private static final int FILENAME_CLASS = 3;
    private static final int FILENAME_SECT = 4;
    private static final int FILENAME_DEVICE = 5;
    private static final int FILENAME_CHS = 6;
    private static final int FILENAME_EXT = 7;
    private static final int FILENAME_FIELDS = 8;
    /**
     * Whole-name pattern used by isResultFile; the sector field must be two letters from these
     * sets followed by digits.
     */
    private static final String FILENAME_REGEXP = "res\\.......\\..*\\..*\\.[TCPSF][CFPRS][0-9]+\\.................\\..*\\.txt";
    private static final String FILENAME_FORMAT = "res.%s.%s.%s.%s%d.%s.%s.txt";


    /**
     * Only the last path segment is parsed, so a full path and a bare name give the same result.
     */
    public boolean parseName(String name) {
        String items[];
        String last;
        if (name.contains("/")) {
            items = name.split("/");
            last = items[items.length-1];
            items = last.split("[.]");
        }
        else
            items = name.split("[.]");
        if (items.length != FILENAME_FIELDS)
            return false;
        mInc = items[FILENAME_PREF].equals("inc");
        mDate = items[FILENAME_DATE];
        mRaceID = items[FILENAME_RACE];
        mClassID = items[FILENAME_CLASS];
        mSource = items[FILENAME_DEVICE];
        // Tries modes 2 to 8 against both prefix tables; the standard table is checked first in
        // each round.
        for (mMode = 2; mMode < 9; mMode++) {
            if (items[FILENAME_SECT].startsWith(Dator.maModeFilePrefStd[mMode])) {
                mToe = (items[FILENAME_DEVICE].charAt(0) == 'T');
                break;
            }
            if (items[FILENAME_SECT].startsWith(Dator.maModeFilePrefToe[mMode])) {
                mToe = true;
                break;
            }
        }
        // The loop ran out without a match, so the sector prefix is unknown.
        if (mMode == 9)
            return false;
        // A class index is looked up only for standard files whose race ID equals the current one;
        // otherwise it is -1.
        if (mToe || !mRaceID.equalsIgnoreCase(Dator.getStr(1423)))
            mClassIdx = -1;
        else
            mClassIdx = Dator.findClassIdx(mClassID);
        // For example, a sector group of 20 gives a delta of 200.
        mDelta = (Dator.maModeSectorGrp[mMode] - 18)*100;
        // A sector field of "TC3" gives prefix "TC" and sector number 3; non-numeric digits make
        // the parse fail.
        mPrefix = items[FILENAME_SECT].substring(0, 2);
        try {
            mSectNum = Integer.parseInt(items[FILENAME_SECT].substring(2));
        }
        catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * The UTF-8 suffix is required only when goodCharSetOnly is false.
     */
    static boolean isResultFile(File f, boolean goodCharSetOnly) {
        if (!f.isFile())
            return false;
        String name = f.getName();
        if (!goodCharSetOnly)
            if (!name.endsWith(".UTF-8.txt")  )
                return false;
        return name.matches(FILENAME_REGEXP);
    }

    /**
     * A null classID selects the other prefix table and leaves the class field empty.
     */
    static String getResultFilename(int mode, String classID, int sectNum, String charSet) {
        if (classID != null)
            return String.format(FILENAME_FORMAT, Dator.getStr(1415), Dator.getStr(1423), classID, Dator.maModeFilePrefStd[mode], sectNum, Dator.mAndroidID, charSet);
        else
            return String.format(FILENAME_FORMAT, Dator.getStr(1415), Dator.getStr(1423), "", Dator.maModeFilePrefToe[mode], sectNum, Dator.mAndroidID, charSet);
    }

    static String getResultFilename(int mode, String classID, int sectNum ) {
        return getResultFilename(mode, classID, sectNum, "UTF-8");
    }

    public String getFilename() {
        return getResultFilename(mMode, mToe ? null : mClassID, mSectNum, "UTF-8");
    }

    /**
     * Local time to the millisecond, in the default locale.
     */
    static String getStamp() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }

    /**
     * The competitor number goes in the fifth field if positive; otherwise altNumber goes in the
     * sixth. Both layouts keep the same field count, and a null stamp means the current time.
     */
    static void writeRecordPrefix (PrintWriter pw, int mode, String stamp, String race, String classID, int competNum, int altNumber, String compID, String chip, String startNum, String name, int time, int altTime) {
        pw.format((competNum > 0) ? "%s;;%s;%s;%d;;;%s;%s;%s;%s;" : "%s;;%s;%s;;%d;;%s;%s;%s;%s;",
                      (stamp == null) ? getStamp() : stamp,
                      race, classID, (competNum > 0) ? competNum : altNumber, compID, chip, startNum, name);
        switch (mode) {
        case (2):
        case (3):
            // Times are in milliseconds: 65432 gives "T;65", and an altTime of 70000 adds ":70".
            pw.format("T;%d", time / 1000);
            if (altTime > 0 )
                pw.format(":%d", altTime / 1000);
            break;
        case (4):
            // 65432 is written as "C;65.432".
            pw.format("C;%d.%03d", time / 1000, time % 1000);
            break;
        case (5):
            pw.format("P;");
            break;
        case (6):
            pw.format("S;");
            break;
        case (7):
            pw.format("F;");
            break;
        case (8):
            pw.format("R;");
            break;
        default:
            pw.format("X;");
        }
        pw.format(";");
    }

    /**
     * Replaces the fifth field, where writeRecordPrefix puts a positive competitor number. Empty
     * lines, lines starting with '#', and lines with fewer than five fields come back unchanged.
     */
    static String changeStationNumber(String line, String stationNumber) {
        if (line.isEmpty() || line.charAt(0) == '#')
            return line;
        String items[] = line.split(";");
        int n = items.length;
        if (n < 5)
            return line;
        StringBuilder sb = new StringBuilder(100);
        items[4] = stationNumber;
        for (int i = 0; i < n; i++) {
            sb.append(";");
            sb.append(items[i]);
        }
        // Each field was prefixed with ";", so the first separator is dropped.
        return sb.substring(1);
    }
}
