/*
 * Reads an INI-style race configuration line by line, stores its contents through Dator, then
 * builds derived records and a text report. parseIniFile tracks a current section group and record
 * index. Headers set them, key=value lines become a command code of group times 100 plus key, and
 * bare rows are read as startlist, race list or puncher entries depending on the group. When a
 * section closes, task lists gathered in it are expanded into generic station or course records,
 * and after the last line, full and base loads add repeat and class-task sectors, check the result
 * and store the report. The report, line position and counters are static and reset by each parse,
 * so parses must run one at a time. loadIniFile drives parseIniFile and reparses once when the
 * file names another charset, while getRaceData only scans a file for three values.
 */
package cz.yq.ant;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Has only static members: the report buffer, the current line text and number, and the two
 * counters are shared by parseIniFile, the report helpers and getRaceData, so a second call that
 * starts before the first ends would mix line positions and report text.
 */
class Configure {
    /**
     * Load types passed to parseIniFile. INI_FULL and INI_BASE reset the store first and build
     * derived sectors after the last line. INI_LIST only fills race rows and stores a race count.
     * INI_SUPP keeps the existing data, continues the stored counters and at the end stores only
     * the three counters.
     */
    static final int INI_LIST = 0;
    static final int INI_FULL = 1;
    static final int INI_BASE = 2;
    static final int INI_SUPP = 3;
    /**
     * Values returned by parseIniFile: INI_RES_ERR if any error was reported, otherwise
     * INI_RES_WRN if any warning was reported, otherwise INI_RES_OK. INI_RES_CHS is returned early
     * when the file declares a charset different from the one used to read it, and loadIniFile
     * answers it by parsing again.
     */
    public static final int INI_RES_OK = 0;
    public static final int INI_RES_WRN = 1;
    public static final int INI_RES_ERR = 2;
    public static final int INI_RES_CHS = 3;

    /**
     * Text of the last parse. Each line read is echoed with a three-space prefix, errors are added
     * as "EE **** " lines and warnings as "WW **** " lines, and summaries are appended at the end
     * before the whole text is stored under 1051.
     */
    private static StringBuilder mReport = new StringBuilder(1000);
    /**
     * One-based count of lines read by parseIniFile, blank lines included, used only to place
     * warnings and errors in the log.
     */
    private static int mLineNum;
    /**
     * Number of warnings in the current parse. Together with mIniErr it decides parseIniFile's
     * return value and the counts printed in the summary.
     */
    private static int mIniWrn;
    private static int mIniErr;
    /**
     * Current line after trimming, or null once the reader reaches the end. getRaceData also
     * writes it, untrimmed.
     */
    private static String mLineTxt;

    private final static String NAME = "Configure";

    private static void log(int level, int line, String msg, Object... args) {
        if (Logs.isLevelOn(level)) {
            Logs.println(level, "YQ-ANT", String.format("%s[%d]: %s", NAME, line, msg), args);
        }
    }

    private static void log(int level, String msg, Object... args) {
        log(level, 0, msg, args);
    }

    /**
     * Sends block of text (ini file section) to log.
     */
    private static void log(int level, StringBuilder buff) {
        // A multi-line section is split so that each line becomes its own log entry, with the text
        // passed as an argument rather than as a format.
        String[] lines = buff.toString().split("\n");
        for (String line:lines) {
            log(level, 0, "%s", line);
        }
    }

    /**
     * Reports warning (no invalid result)
     */
    private static void addReportWrn(String rep) {
        // Must be called while the offending line is still current, because the position comes
        // from mLineNum and mLineTxt. Each call adds exactly one report line and one warning.
        log(Log.WARN, "Parser warning at line #%d '%s'", mLineNum, mLineTxt);
        log(Log.WARN, rep);
        mReport.append("WW **** ").append(rep).append("\n");
        mIniWrn++;
    }

    /**
     * Reports warning (resource ID) (no invalid result)
     */
    private static void addReportWrn(int reportID) {
        // Resolves the resource text through Main.smContext, so that context must already be set
        // when a parse runs.
        addReportWrn(Main.smContext.getString(reportID));
    }

    /**
     * Reports error (invalid result)
     */
    private static void addReportErr(String rep) {
        // A message that contains newlines, such as the server response below, still counts as a
        // single error and is written after a single "EE **** " marker.
        log(Log.ERROR,"Parser error at line #%d '%s'", mLineNum, mLineTxt);
        log(Log.ERROR, rep);
        mReport.append("EE **** ").append(rep).append("\n");
        mIniErr++;
    }

    /**
     * Reports error (resource ID)
     */
    private static void addReportErr(int reportID) {
        addReportErr(Main.smContext.getString(reportID));
    }

    /**
     * Reports error (arbitrary lines)
     */
    private static void addReportErr(StringBuilder rep) {
        // An empty builder adds nothing. Otherwise every line becomes its own error, so a
        // three-line text raises mIniErr by three. No line position is logged, which suits texts
        // produced after parsing, such as the race analysis reports.
        if (rep.length() != 0) {
            String[] lines = rep.toString().split("\n");
            for (String line:lines) {
                log(Log.ERROR, line);
                mReport.append("EE **** ").append(line).append("\n");
                mIniErr++;
            }
        }
    }

    /**
     * Reports an illegal value in a CSV line, marking the offending field.
     */
    private static void addReportCSV (String[] pars, int ID) {
        // Writes a caret marker under the bad field of the row just echoed into the report. The
        // "EE " prefix is three characters wide, the same width as the echo prefix. Each earlier
        // field adds its length plus one space for its separator. Example: for fields "AB;XYZ;Q"
        // with ID 1, three spaces and then "^^^" line up under "XYZ". Only the position is logged;
        // the row is not repeated.
        log(Log.ERROR, "Parser error at line #%d '%s'", mLineNum, mLineTxt);
        log(Log.ERROR, Main.smContext.getString(R.string.ini_err_illegal_value));
        mReport.append("EE ");
        for (int i = 0; i < ID; i++) {
            for (int j = 0; j <= pars[i].length(); j++) {
                mReport.append(" ");
            }
        }
        for (int i = 0; i < pars[ID].length(); i++) {
            mReport.append("^");
        }
        mReport.append("\nEE ").append(Main.smContext.getString(R.string.ini_err_illegal_value)).append("\n");
        mIniErr++;
    }

    /**
     * Checks a configuration parameter.
     *
     * @param param symbolic parameter ID
     * @param sValue parameter's value as string
     */
    private static boolean checkParam(int param, String sValue) {
        // Validation is left to Dator.checkData. On failure an illegal-value error is reported and
        // false is returned, so callers only run Integer.parseInt or getFlagValue on values that
        // passed.
        if (Dator.checkData(param, sValue)) {
            return true;
        }
        else {
            addReportErr(R.string.ini_err_illegal_value);
            return false;
        }
    }

    private static int doParseClass (String a) {
        // The name is trimmed before lookup. A missing class reports ini_err_invalid_station and
        // yields -1, which the station and course header code then treats as an invalid header.
        int result = Dator.findClassIdx(a.trim());
        if (result >= 0)
            return result;
        else {
            addReportErr(R.string.ini_err_invalid_station);
            return -1;
        }
    }

    private static void addPseudoClass(int index, String base, String baseID, String add) {
        // Stores three strings for the pseudo class at index. Example: base name "M21", base ID
        // "M21_3" and suffix "EA" give "M21-EA", "M21_3-EA" and "EA".
        Dator.setData(230, index, base + "-" + add);
        Dator.setData(223, index, baseID + "-" + add);
        Dator.setData(258, index, add);
    }

    /**
     * Loads the INI file.
     *
     * @param in source of the INI file
     * @param type load type (list only, full, base or supplemental)
     * @param charset character set
     */
    static int parseIniFile(InputStreamReader in, final int type, String charset) {
        // The fallback name is only compared, case-insensitively, with a charset declared inside
        // the file to decide whether to return INI_RES_CHS. The caller has already chosen the
        // reader's actual charset.
        String fileCharset = ((charset == null) || charset.isEmpty()) ? "UTF-8" : charset;

        // initialize report
        if (mReport == null) mReport = new StringBuilder(1000);
        else mReport.setLength(0);

        // Values taken before the reset. A full load that contains no startlist rows compares them
        // with the newly loaded values and clears 330 if either changed.
        String loadedRaceCat = Dator.getStr(1756);
        String loadedEventName = Dator.getStr(1707);
        // Position and counters start fresh for every parse; the report was cleared just above.
        mLineNum = 0;
        mIniWrn = 0;
        mIniErr = 0;

        BufferedReader buf = new BufferedReader(in);
        // group is the group of the open section, -1 when there is none or it was rejected, and
        // key lines then report a format error. sectorIdx is the class, station or course record
        // that key lines write to, -1 for section-wide keys.
        int group = -1;
        int sectorIdx = -1;
        // classCounter holds the highest class index in use (a new class is numbered after
        // incrementing it), while station and course counters are the next free index (used and
        // then incremented).
        int classCounter = 0;
        int stationCounter = 0;
        int courseCounter = 0;
        int competitorCounter = 0;
        int competitorTotal = 0;
        int raceCounter = 0;
        int puncherCounter = 0;
        // Settings collected inside one class section and used when that section closes to build
        // its generic stations. Each class header resets them to these defaults.
        boolean lateConfig = false;
        boolean swipeTimes = true;
        int regularTaskTime = 30;
        int shortTaskTime = 0;
        int taskCount = 0;
        // Semicolon-separated task names and flags from the open section, expanded into records at
        // section close. Non-null only after a task list was read in the current class or
        // base-course section.
        String[] taskNames = null;
        String[] taskFlags = null;
        // Most recent station or course record. Key storage relies on it to replicate values
        // across compound variants, and course expansion relies on it to find the base course.
        SectorData sector = null;

        try {
            // check mode
            if (type == INI_FULL) {
                // A full load resets the store while carrying the value under 1423 across the
                // reset, then sets 29 to 0.
                String raceID = Dator.getStr(1423);
                Dator.doReset(false, false, true, false);
                Dator.setData(1423, raceID);
                Dator.setData(29, 0);
            }
            else if (type == INI_BASE) {
                // Base loads carry the same value across a reset that uses different reset
                // options, and leave 29 untouched.
                String raceID = Dator.getStr(1423);
                Dator.doReset(false, false, false, false);
                Dator.setData(1423, raceID);
            }
            // Counters resume from the stored totals, so a supplemental load appends after
            // existing classes, stations and courses instead of overwriting them.
            classCounter = Dator.getInt(214);
            stationCounter = Dator.getInt(1814);
            courseCounter = Dator.getInt(414);

            // One line per pass. At end of input len is forced to 0 so the section-close block
            // below runs one last time before the loop breaks.
            while (true) {
                int len;
                mLineTxt = buf.readLine();
                if (mLineTxt == null) {
                    log(Log.VERBOSE, "EOF detected");
                    len = 0;
                }
                else {
                    // Leading and trailing whitespace is dropped, so indentation never matters,
                    // and the line number is counted before any further handling.
                    mLineTxt = mLineTxt.trim();

                    mLineNum++;
                    len = mLineTxt.length();
                    // String.trim does not remove a byte order mark, so it is still the first
                    // character here. It is stripped only on the first line.
                    if ((mLineNum == 1) && (len >= 1) && ((mLineTxt.charAt(0)) == '\uFEFF')) {
                        mLineTxt = mLineTxt.substring(1);
                        len--;
                    }
                    log(Log.VERBOSE, "Read line #%d '%s'", mLineNum, mLineTxt);

                    // Lines carrying a server error are reported as one error and skipped without
                    // being echoed and without closing the open section.
                    if (mLineTxt.startsWith("ANT: ER")) {
                        // error from server
                        addReportErr("Server response:\n"+mLineTxt);
                        continue;
                    }
                }

                // In list mode a first line starting with "No competition" ends the parse at once,
                // leaving zero races and, unless errors occurred, an OK result.
                if ((type == INI_LIST) && (mLineNum == 1) && (mLineTxt != null) && mLineTxt.startsWith("No competition")) {
                    break;
                }

                // A blank line, the end of input or a new header all close the current section.
                // Key lines after a blank line therefore have no section and report a format
                // error.
                if ((len == 0) || (mLineTxt.charAt(0) == '[')) {
                    // unit ended; create dependent variable records
                    if (taskNames != null) {
                        if ((group == 2) || (group == 18)) {
                            // A single task name combined with a task count is repeated. Example:
                            // names {"X"} and count 3 become {"X","X","X"}, giving three stations
                            // numbered 1 to 3.
                            if ((taskCount > 0) && (taskNames.length == 1)) {
                                String name = taskNames[0];
                                taskNames = new String[taskCount];
                                for (int t = 0; t < taskCount; t++) {
                                    taskNames[t] = name;
                                }
                            }
                            int taskNo = 1;
                            // Each task name creates a generic station at the next free index,
                            // attached to the class in sectorIdx and numbered from 1 in list
                            // order.
                            for (String task : taskNames) {
                                Dator.checkArray(18, stationCounter);
                                sector = Dator.getSector(2, stationCounter);
                                Dator.setData(1810, stationCounter, sectorIdx);
                                Dator.setData(1831, stationCounter, taskNo);
                                if (!Dator.setData(1850, stationCounter, task)) {
                                    addReportErr("Tasks #" + taskNo + ": " + Main.smContext.getString(R.string.ini_err_illegal_value));
                                }
                                else {
                                    // Tasks is read from the record after the task value was
                                    // accepted. The first duration uses the short task time when
                                    // it is positive, otherwise the regular one.
                                    int tasks = sector.Tasks;
                                    Dator.setData(1836, stationCounter, (shortTaskTime > 0 ? shortTaskTime : regularTaskTime));
                                    // Alarm time is tasks times the regular task time, and the
                                    // second value is 20 when it exceeds 60, else 10. Example: 3
                                    // tasks at 30 give 90 and 20, while 2 tasks give exactly 60
                                    // and 10.
                                    int alarmTime = tasks * regularTaskTime;
                                    Dator.setData(1826, stationCounter, alarmTime);
                                    Dator.setData(1859, stationCounter, (alarmTime > 60 ? 20 : 10));
                                }
                                // Without a flag list every generated station gets flags 6.
                                if (taskFlags == null) {
                                    Dator.setData(1820, stationCounter, 6);
                                }
                                else {
                                    int taskIdx;
                                    // Task n uses the n-th flag entry when there is one and falls
                                    // back to the first entry otherwise. Example: flags {"A","B"}
                                    // with three tasks give A, B, A.
                                    if (taskFlags.length >= taskNo) taskIdx = taskNo - 1;
                                    else taskIdx = 0;
                                    if (!Dator.setData(1820, stationCounter, taskFlags[taskIdx])) {
                                        // A bad entry is reported for its own task, or for task 1
                                        // when it is the shared first entry, so a bad first entry
                                        // used by later tasks is reported only once. The record's
                                        // Flags fall back to 6 either way.
                                        if ((taskIdx > 0) || (taskNo == 1))
                                            addReportErr("Flags #" + taskNo + ": " + Main.smContext.getString(R.string.ini_err_illegal_value));
                                        sector.Flags = 6;
                                    }
                                }
                                // Generic stations are marked Generic so that a later explicit
                                // header for the same class and number takes over the record
                                // instead of being reported as a repeat.
                                Dator.setData(1860, stationCounter, swipeTimes);
                                Dator.setData(1832, stationCounter, lateConfig);
                                sector.Complete = false;
                                sector.Last = "";
                                sector.Generic = true;
                                stationCounter++;
                                taskNo++;
                            }
                        }
                        // For a base course (number 0) whose task list was captured, each entry
                        // becomes a numbered course of the same class. Each copies On, Flags and
                        // Zero from the base course and is marked Generic.
                        if (group == 4) {
                            SectorData newCourse = sector;
                            int courseNo = 1;
                            for (String task : taskNames) {
                                Dator.checkArray(4, courseCounter);
                                newCourse = Dator.getSector(4, courseCounter);
                                Dator.setData(410, courseCounter, sector.Class);
                                Dator.setData(431, courseCounter, courseNo);
                                // The base course's unit list moves to course 1 and is cleared on
                                // the base, so the base itself never yields repeat sectors.
                                if ((courseNo == 1) && (sector.mUnits != null)) {
                                    Dator.setData(423, courseCounter, sector.mUnits);
                                    sector.mUnits = "";
                                }
                                if (!Dator.setData(450, courseCounter, task)) {
                                    addReportErr("Tasks #" + courseNo + ": " + Main.smContext.getString(R.string.ini_err_illegal_value));
                                }
                                Dator.setData(432, courseCounter, sector.On);
                                Dator.setData(420, courseCounter, sector.Flags);
                                Dator.setData(460, courseCounter, sector.Zero);
                                newCourse.Complete = false;
                                newCourse.Last = "";
                                newCourse.Generic = true;
                                courseCounter++;
                                courseNo++;
                            }
                            // sector ends on the last generated course, or stays on the base
                            // course when the list was empty.
                            sector = newCourse;
                        }
                    }
                    // When flag 1458 is set, closing a class section appends six pseudo classes
                    // right after it. Example: a class at index 3 gets EA to L at indexes 4 to 9.
                    // These positions match the compound offsets 1 to 6 used by station and course
                    // headers.
                    if ((group == 2) && Dator.getFlag(1458)) {
                        // add the variant pseudo classes of the class
                        ClassData baseClass = Dator.getClass(classCounter);
                        classCounter++;
                        addPseudoClass(classCounter, baseClass.mName, baseClass.mID, "EA");
                        classCounter++;
                        addPseudoClass(classCounter, baseClass.mName, baseClass.mID, "EB");
                        classCounter++;
                        addPseudoClass(classCounter, baseClass.mName, baseClass.mID, "EC");
                        classCounter++;
                        addPseudoClass(classCounter, baseClass.mName, baseClass.mID, "NA");
                        classCounter++;
                        addPseudoClass(classCounter, baseClass.mName, baseClass.mID, "NB");
                        classCounter++;
                        addPseudoClass(classCounter, baseClass.mName, baseClass.mID, "L");
                    }
                    // Cleared here so that a header line below starts from no section and a blank
                    // line leaves none open.
                    sectorIdx = -1;
                    group = -1;
                }

                // Blank lines keep an empty echo in the report so its layout follows the file. A
                // null line means input ended and stops the loop.
                if (len == 0) {
                    if (mLineTxt == null) break;
                    mReport.append("   \n");
                    continue;
                }

                // Echoed before the comment test, so comment lines also appear in the report.
                mReport.append("   ").append(mLineTxt).append("\n");
                // Lines starting with '#' or '<' are comments. A ';' line is a comment when it is
                // a lone ';', when ';' is followed by a space, or when it has no second ';'. So ";
                // x" and ";abc" are skipped, but ";a;b" is read as a data row.
                if ((mLineTxt.charAt(0) == '#')
                        || (mLineTxt.charAt(0) == '<')
                        || (mLineTxt.charAt(0) == ';') && ((mLineTxt.length() == 1) || (mLineTxt.charAt(1) == ' ') || (mLineTxt.indexOf(';', 1) == -1))) {
                    // ignore comment
                    continue;
                }

                if (mLineTxt.charAt(0) == '[') {
                    // section start
                    if (mLineTxt.charAt(mLineTxt.length() - 1) != ']') {
                        addReportErr(R.string.ini_err_line_format);
                    }
                    else {
                        // Dropping the last position lets substring cut off the ']' as well as the
                        // '['.
                        len--;
                        String section = mLineTxt.substring(1, len).trim();
                        int secLen = section.length();

                        log(Log.VERBOSE, "Opening section '%s'", section);
                        // The first word selects the group and the rest becomes the name. Without
                        // a space the whole text serves as both. Example: "[Station M21/2]" gives
                        // the group word "STATION" and the name "M21/2".
                        int secNamePos = section.indexOf(' ');
                        // Because the text is trimmed, this only rejects an empty header such as
                        // "[]": there indexOf gives -1 and secLen - 1 is also -1.
                        if ((secNamePos != 0) && (secNamePos != (secLen - 1))) {
                            group = Dator.cG(((secNamePos == -1) ? section : section.substring(0, secNamePos)).toUpperCase());
                            String secName = section.substring(secNamePos + 1, secLen);
                            // An unknown group is only a warning. Its key lines are then rejected
                            // individually as format errors because group stays -1.
                            if (group == -1) {
                                addReportWrn(R.string.ini_err_unknown_group);
                            }
                            // Station names are "N" (class 0), "class/N" or "class/code/N". Number
                            // N must be a positive integer without leading zeros. Any other name
                            // leaves the number at 0 and is rejected as an invalid station.
                            if (group == 18) {
                                int stationClass;
                                int stationNum;
                                int compoundOffset;
                                int classesPerCompound = 1;
                                String code = null;
                                if (secName.matches("^[1-9][0-9]*$")) {
                                    stationNum = Integer.parseInt(secName);
                                    stationClass = 0;
                                    compoundOffset = 0;
                                }
                                else if (secName.contains("/")) {
                                    String[] pars = secName.split("/");
                                    stationClass = doParseClass(pars[0]);
                                    if (pars[pars.length - 1].matches("^[1-9][0-9]*$")) {
                                        stationNum = Integer.parseInt(pars[pars.length - 1]);
                                    }
                                    else
                                        stationNum = -1;
                                    if (pars.length == 3) {
                                        code = pars[1];
                                        // "E" falls through into "EA", and "N" into "NA", so the
                                        // compound codes start at the first variant and cover
                                        // three or two consecutive pseudo classes. Example:
                                        // "M21/E/4" with M21 at index 3 defines station 4 for
                                        // classes 4, 5 and 6.
                                        switch (code) {
                                            case "E":
                                                classesPerCompound = 3;
                                            case "EA":
                                                compoundOffset = 1;
                                                break;
                                            case "EB":
                                                compoundOffset = 2;
                                                break;
                                            case "EC":
                                                compoundOffset = 3;
                                                break;
                                            case "N":
                                                classesPerCompound = 2;
                                            case "NA":
                                                compoundOffset = 4;
                                                break;
                                            case "NB":
                                                compoundOffset = 5;
                                                break;
                                            case "L":
                                                compoundOffset = 6;
                                                break;
                                            // An unknown code sets the offset negative, which
                                            // makes the header invalid below.
                                            default:
                                                compoundOffset = -1;
                                                code = null;
                                                break;
                                        }
                                    }
                                    else {
                                        compoundOffset = 0;
                                    }
                                }
                                else {
                                    stationNum = 0;
                                    stationClass = 0;
                                    compoundOffset = 0;
                                }
                                // The class must exist, the number must be positive and the code
                                // must be known. Otherwise the invalid-station error below is
                                // reported.
                                if ((stationClass >= 0) && (stationNum > 0) && (compoundOffset >= 0)) {
                                    sectorIdx = -1;
                                    for (int n = 1; n <= classesPerCompound; n++, compoundOffset++) {
                                        int stationClassIdx = stationClass + compoundOffset;
                                        // A station generated from a class task list is claimed
                                        // and stops being Generic, and keys of this section then
                                        // write to it.
                                        sector = Dator.findSector(2, stationClassIdx, stationNum);
                                        if (sector != null) {
                                            if (sector.Generic) {
                                                sector.Generic = false;
                                                sectorIdx = sector.Idx;
                                            }
                                            else {
                                                // A second explicit header for the same class and
                                                // number is reported, and a new record is still
                                                // created below.
                                                addReportErr(R.string.ini_err_repeated_station);
                                                sector = null;
                                            }
                                        }
                                        // New stations start with penalty 0, flags 6, Zero set, On
                                        // clear and not complete. The code is stored only for
                                        // compound headers.
                                        if (sector == null) {
                                            Dator.checkArray(18, stationCounter);
                                            sector = Dator.getSector(2, stationCounter);
                                            int newIdx = stationCounter++;
                                            Dator.setData(1810, newIdx, stationClassIdx);
                                            Dator.setData(1831, newIdx, stationNum);
                                            if (code != null) {
                                                Dator.setData(1858, newIdx, code);
                                            }
                                            sector.Penalty = 0;
                                            sector.Flags = 6;
                                            sector.Zero = true;
                                            sector.On = false;
                                            sector.Complete = false;
                                            sector.Last = "";
                                            sector.Generic = false;
                                            sectorIdx = newIdx;
                                        }
                                    }
                                    // Clearing the lists keeps the section-close expansion from
                                    // running for station sections.
                                    taskNames = null;
                                    taskFlags = null;
                                    continue;
                                }
                                // Reached only for an invalid header. The code after the group
                                // branches then closes the section.
                                addReportErr(R.string.ini_err_invalid_station);
                            }
                            else if (group == 4) { // course
                                // Course names are a class alone (its base course 0), "N" with one
                                // or two digits (class 0), "class/N" or "class/code/N". A header
                                // without a name means base course 0 of class 0.
                                int courseClass;
                                int courseNum;
                                int courseOffset;
                                int coursesPerCompound = 1;
                                String code = null;
                                if ((secNamePos != -1) && !secName.isEmpty()) {
                                    if (secName.contains("/")) {
                                        String[] pars = secName.split("/");
                                        courseClass = doParseClass(pars[0]);
                                        // The number is only accepted when the class was found, so
                                        // an unknown class already makes the header invalid.
                                        if ((courseClass >= 0) && pars[pars.length - 1].matches("^[1-9][0-9]*$")) {
                                            courseNum = Integer.parseInt(pars[pars.length - 1]);
                                        }
                                        else
                                            courseNum = -1;
                                        if (pars.length == 3) {
                                            code = pars[1];
                                            switch (code) {
                                                case "E":
                                                    coursesPerCompound = 3;
                                                case "EA":
                                                    courseOffset = 1;
                                                    break;
                                                case "EB":
                                                    courseOffset = 2;
                                                    break;
                                                case "EC":
                                                    courseOffset = 3;
                                                    break;
                                                case "N":
                                                    coursesPerCompound = 2;
                                                case "NA":
                                                    courseOffset = 4;
                                                    break;
                                                case "NB":
                                                    courseOffset = 5;
                                                    break;
                                                case "L":
                                                    courseOffset = 6;
                                                    break;
                                                default:
                                                    courseOffset = -1;
                                                    code = null;
                                                    break;
                                            }
                                        }
                                        else {
                                            courseOffset = 0;
                                        }
                                    }
                                    else if (secName.matches("^[1-9][0-9]?$")) {
                                        courseNum = Integer.parseInt(secName);
                                        courseClass = 0;
                                        courseOffset = 0;
                                    }
                                    else {
                                        // class without course number means the base course of the class
                                        courseClass = doParseClass(secName);
                                        courseOffset = 0;
                                        if (courseClass >= 0) {
                                            // sector is cleared so that course creation below
                                            // starts a new record.
                                            if ((Dator.findSector(4, courseClass, 0) == null) && (Dator.findSector(4, courseClass, 1) == null)) {
                                                courseNum = 0;
                                            }
                                            else {
                                                addReportErr(R.string.ini_err_repeated_station);
                                                courseNum = -1;
                                            }
                                            sector = null;
                                        }
                                        else {
                                            courseNum = -1;
                                        }
                                    }
                                }
                                else {
                                    courseClass = 0;
                                    courseNum = 0;
                                    courseOffset = 0;
                                }
                                // Valid headers reach here with a number of 0 or more and a known
                                // code. Numbered courses first make sure their class has a base
                                // course.
                                if ((courseNum >= 0) && (courseOffset >= 0)) {
                                    SectorData baseCourse = null;
                                    sectorIdx = -1;
                                    for (int n = 1; n <= coursesPerCompound; n++, courseOffset++) {
                                        // The base course is looked up under the header's class,
                                        // not the variant index, so every compound variant shares
                                        // one base course. A missing one is created with only
                                        // class and number set.
                                        if (courseNum > 0) {
                                            baseCourse = Dator.findSector(4, courseClass, 0);
                                            if (baseCourse == null) {
                                                Dator.checkArray(4, courseCounter);
                                                baseCourse = Dator.getSector(4, courseCounter);
                                                int baseIdx = courseCounter++;
                                                Dator.setData(410, baseIdx, courseClass);
                                                Dator.setData(431, baseIdx, 0);
                                                sectorIdx = baseIdx;
                                            }
                                        }
                                        int courseClassIdx = courseClass + courseOffset;
                                        // As with stations, a generated course is claimed and a
                                        // repeated explicit header is reported before a new record
                                        // is made.
                                        sector = Dator.findSector(4, courseClassIdx, courseNum);
                                        if (sector != null) {
                                            if (sector.Generic) {
                                                sector.Generic = false;
                                                sectorIdx = sector.Idx;
                                            }
                                            else {
                                                addReportErr(R.string.ini_err_repeated_station);
                                                sector = null;
                                            }
                                        }
                                        if (sector == null) {
                                            Dator.checkArray(4, courseCounter);
                                            sector = Dator.getSector(4, courseCounter);
                                            int newIdx = courseCounter++;
                                            Dator.setData(410, newIdx, courseClassIdx);
                                            Dator.setData(431, newIdx, courseNum);
                                            if (code != null) {
                                                Dator.setData(458, newIdx, code);
                                            }
                                            // A new numbered course copies penalty, flags, tasks,
                                            // Zero and On from the base course, so settings
                                            // written in the base section act as defaults.
                                            if (baseCourse != null) {
                                                // inherit settings of the base course
                                                Dator.setData(436, newIdx, baseCourse.Penalty);
                                                Dator.setData(420, newIdx, baseCourse.Flags);
                                                Dator.setData(450, newIdx, baseCourse.Tasks);
                                                Dator.setData(460, newIdx, baseCourse.Zero);
                                                Dator.setData(432, newIdx, baseCourse.On);
                                            }
                                            sectorIdx = newIdx;
                                        }
                                    }
                                    // Clearing the lists means only a task list read inside the
                                    // section can trigger expansion at its close.
                                    taskNames = null;
                                    taskFlags = null;
                                    continue;
                                }
                                addReportErr(R.string.ini_err_invalid_station);
                            }
                            else {
                                // Names a station that already exists, by number alone or as
                                // "class/number". A lookup failure clears the group so the
                                // section's keys are rejected. A header without a name falls
                                // through to section-wide keys.
                                if (group == 12) {
                                    if (secNamePos != -1) {
                                        if (secName.matches("^[0-9]+$")) {
                                            sectorIdx = Dator.findSectorIdx(true, null, secName);
                                            log(Log.DEBUG, "Station index: %d", sectorIdx);
                                        }
                                        else if (secName.contains("/")) {
                                            String[] pars = secName.split("/");
                                            sectorIdx = (pars.length > 1) ? Dator.findSectorIdx(true, pars[0], pars[1]) : -1;
                                            log(Log.DEBUG, "Station index: %d", sectorIdx);
                                        }
                                        else
                                            sectorIdx = -1;
                                        if (sectorIdx == -1) {
                                            addReportErr(R.string.ini_err_invalid_station);
                                            group = -1;
                                        }
                                        continue;
                                    }
                                }
                                else if (group == 17) {
                                    // Per-class startlists name a class and reset its competitor
                                    // count. In base mode, or without a name, the section writes
                                    // to startlist-wide keys instead, and base mode skips its
                                    // content later.
                                    if ((type != INI_BASE) && (secNamePos >= 0)) {
                                        sectorIdx = Dator.findClassIdx(secName);
                                        if (sectorIdx != -1) {
                                            Dator.getClass(sectorIdx).mCompCnt = 0;
                                        }
                                        else {
                                            addReportErr(R.string.ini_err_invalid_class);
                                            group = -1;
                                        }
                                        continue;
                                    }
                                }
                                else if (group == 2) {
                                    // Opening a class section takes the next class index
                                    // immediately. Example: with two classes stored, "M21" becomes
                                    // class 3 with ID "M21_3".
                                    classCounter++;
                                    Dator.setData(230, classCounter, secName);
                                    Dator.setData(223, classCounter, String.format("%s_%d", secName, classCounter));
                                    // The late-config default is re-derived for every class from
                                    // the current value under 29, at least 4 meaning on, and the
                                    // other class settings go back to their defaults.
                                    lateConfig = Dator.getInt(29) >= 4;
                                    regularTaskTime = 30;
                                    sectorIdx = classCounter;
                                    taskNames = null;
                                    taskCount = 0;
                                    taskFlags = null;
                                    shortTaskTime = 0;
                                    swipeTimes = true;
                                    continue;
                                }
                                else if ((group == 14) || (group == 6)) {
                                    // These sections must be named "*" or "List" in list mode and
                                    // must not be in other modes. Either way the group becomes 14,
                                    // so both group numbers share one row handler.
                                    if (!secName.equals("*") && !secName.equalsIgnoreCase("List")) {
                                        if (type == INI_LIST)
                                            addReportErr(R.string.ini_err_unknown_group);
                                    }
                                    else if (type != INI_LIST) {
                                        addReportErr(R.string.ini_err_invalid_race_id);
                                    }
                                    group = 14;
                                }
                                // Other known groups open a section-wide context with no record
                                // selected.
                                sectorIdx = -1;
                                continue;
                            }
                            // Reached after an invalid station or course header: the section is
                            // closed so that its keys are rejected.
                            taskNames = null;
                            taskFlags = null;
                            group = -1;
                            sectorIdx = -1;
                            continue;
                        }
                        // An empty header name is a format error.
                        addReportErr(R.string.ini_err_line_format);
                    }
                    // Also reached for an unclosed header. Both ways leave no section open.
                    group = -1;
                    sectorIdx = -1;
                    continue;
                }

                int sep = mLineTxt.indexOf('=');
                // A key line needs '=' after the first character and no ';' before it. Example:
                // "Name=A;B" is a key line, while "x;y=z" is a data row.
                if ((sep > 0) && (mLineTxt.substring(0, sep).indexOf(';') == -1)) {
                    // Base loads ignore startlist sections entirely.
                    if ((group == 17) && (type == INI_BASE)) continue;
                    if (group <= -1) {
                        addReportErr(R.string.ini_err_line_format);
                        continue;
                    }
                    String keyName = mLineTxt.substring(0, sep).trim();
                    sep++;
                    // len is the length of the trimmed line, so the value runs to its end.
                    String value = mLineTxt.substring(sep, len).trim();

                    // Unknown keys are warnings, not errors. The command code combines group and
                    // key, e.g. group 4 with key 50 gives 450.
                    int key = Dator.cK(keyName.toUpperCase());
                    if (key == -1) {
                        addReportWrn(R.string.ini_err_unknown_key);
                        continue;
                    }
                    int cmdLine = group * 100 + key;

                    // dependent variable check
                    Dator.DataType dataType;
                    // Dator.checkCode is told whether the key is section-wide (no record
                    // selected). NONE means the code is not stored at that scope and is handled by
                    // the class-setting branch further down.
                    if (sectorIdx == -1) dataType = Dator.checkCode(cmdLine, true);
                    else dataType = Dator.checkCode(cmdLine, false);
                    if (dataType != Dator.DataType.NONE) {
                        switch (cmdLine) {
                            // An empty charset is ignored. When the declared charset is stored and
                            // differs from the one assumed, parsing stops with INI_RES_CHS. The
                            // finally block still closes the reader, but no summary is built and
                            // the report is not stored.
                            case 807:
                                if (value.isEmpty()) continue;
                                if (Dator.setData(cmdLine, value) && !value.equalsIgnoreCase(fileCharset)) {
                                    log(Log.INFO, "Breaking load due to charset change %s => %s", fileCharset, value);
                                    return INI_RES_CHS;
                                }
                                break;
                            // Word values are translated to the numbers setData expects. Any other
                            // text passes through unchanged and is validated by setData.
                            case 29:
                                if (value.equalsIgnoreCase("SUPERVISOR"))
                                    value = Integer.toString(1);
                                else if (value.equalsIgnoreCase("PUNCHER"))
                                    value = Integer.toString(5);
                                else if (value.equalsIgnoreCase("PUNCH"))
                                    value = Integer.toString(5);
                                else if (value.equalsIgnoreCase("CARD"))
                                    value = Integer.toString(4);
                                else if (value.equalsIgnoreCase("COURSE"))
                                    value = Integer.toString(4);
                                else if (value.equalsIgnoreCase("COMPETITOR"))
                                    value = Integer.toString(3);
                                else if (value.equalsIgnoreCase("MARSHAL"))
                                    value = Integer.toString(2);
                                break;
                            case 34:
                                if (value.equalsIgnoreCase("PORTRAIT"))
                                    value = "1";
                                else if (value.equalsIgnoreCase("LANDSCAPE"))
                                    value = "0";
                                break;
                            case 1413:
                                if (value.equalsIgnoreCase("NONE"))
                                    value = "0";
                                else if (value.equalsIgnoreCase("LAST"))
                                    value = "1";
                                else if (value.equalsIgnoreCase("FREE"))
                                    value = "2";
                                break;
                            // Only "3" and its two names are kept. Every other value becomes "0".
                            case 1408:
                                if (value.equals("3") || value.equalsIgnoreCase("TOE-WR") || value.equalsIgnoreCase("TOE-RW"))
                                    value = Integer.toString(3);
                                else
                                    value = "0";
                                break;
                            case 1454:
                                if (value.equalsIgnoreCase("CLASSIC"))
                                    value = String.format("%d", 1);
                                else if (value.equalsIgnoreCase("TEMPO"))
                                    value = String.format("%d", 2);
                                else if (value.equalsIgnoreCase("SPRINT"))
                                    value = String.format("%d", 3);
                                else if (value.equalsIgnoreCase("RELAY"))
                                    value = String.format("%d", 4);
                                break;
                            case 925:
                                if (value.equalsIgnoreCase("LOC"))
                                    value = "1";
                                else if (value.equalsIgnoreCase("ENG"))
                                    value = "0";
                                break;
                            case 1433:
                                if (value.equalsIgnoreCase("FREE"))
                                    value = "0";
                                else if (value.equalsIgnoreCase("FIXED"))
                                    value = "1";
                                break;
                            case 1529:
                            case 1526:
                                if (value.equalsIgnoreCase("FULL"))
                                    value = "1";
                                else if (value.equalsIgnoreCase("INCREMENTAL"))
                                    value = "0";
                                break;
                            // Only the first ';' field is stored.
                            case 260:
                                if (!value.isEmpty()) {
                                    value = value.split(";")[0];
                                }
                                break;
                            // On a base course the task list is captured for expansion at section
                            // close and nothing is stored here. On numbered courses the value is
                            // stored normally.
                            case 450:
                                if ((sector != null) && (sector.Num == 0)) {
                                    taskNames = value.split(";");
                                    value = null;
                                }
                                break;
                            // The format is parsed at once so problems are reported on this line.
                            // The value is still stored even when a warning is raised.
                            case 1722:
                                if (!value.isEmpty()) {
                                    String msg = Startlist.initStartlistFormat(value);
                                    if (msg != null) {
                                        addReportWrn(String.format(Main.smContext.getString(R.string.ini_err_startlist_field), msg));
                                    }
                                }
                                break;
                            default:
                                if (group != 17) {
                                    // A unit list must look like "12-15;31;32" or "12;31". A
                                    // mismatch is reported but still stored, and later the repeat
                                    // and class-task steps ignore such a list.
                                    if ((cmdLine == 423) && !value.isEmpty() && !value.matches("^[0-9]+(-[0-9]+)?(;[0-9]+)+$")) {
                                        addReportErr("Course unit IDs description invalid");
                                    }
                                }
                                else if (sectorIdx > -1) {
                                    addReportErr(R.string.ini_err_perclass_startlist_option);
                                    value = null;
                                }
                                break;
                        }
                        if (value != null) {
                            if (Dator.setData(cmdLine, dataType, sectorIdx, value)) {
                                // Values stored on the last record of a compound header are copied
                                // to the preceding records. The "E" variant sets the two before it
                                // and "N" the one before it, which relies on the variants having
                                // consecutive indexes.
                                if ((group == 4) || (group == 18)) {
                                    if (sector.mVar.equals("E")) {
                                        Dator.setData(cmdLine, dataType, sectorIdx - 1, value);
                                        Dator.setData(cmdLine, dataType, sectorIdx - 2, value);
                                    }
                                    else if (sector.mVar.equals("N")) {
                                        Dator.setData(cmdLine, dataType, sectorIdx - 1, value);
                                    }
                                }
                            }
                            else {
                                // Covers values rejected by setData, including words that none of
                                // the translations above matched.
                                addReportErr(R.string.ini_err_illegal_value);
                            }
                        }
                    }
                    else {
                        // Class-section settings that are kept locally until the section closes
                        // rather than stored. Each value is validated before use.
                        if (cmdLine == 247) {
                            if (checkParam(cmdLine, value)) {
                                taskCount = Integer.parseInt(value);
                            }
                        }
                        else if (cmdLine == 250) {
                            if (!value.isEmpty())
                                taskNames = value.split(";");
                        }
                        else if (cmdLine == 220) {
                            if (!value.isEmpty())
                                taskFlags = value.split(";");
                        }
                        else if (cmdLine == 260) {
                            // Only the first ';' field decides the swipe setting, and an empty
                            // value turns it off.
                            if (!value.isEmpty()) {
                                String[] s = value.split(";");
                                if (checkParam(cmdLine, s[0])) {
                                    swipeTimes = Dator.getFlagValue(s[0]) == 1;
                                }
                            }
                            else swipeTimes = false;
                        }
                        else if (cmdLine == 226) {
                            // An empty value keeps the previous time. A bad value is reported by
                            // checkParam and also keeps it.
                            if (!value.isEmpty() && checkParam(cmdLine, value))
                                regularTaskTime = Integer.parseInt(value);
                        }
                        else if (cmdLine == 236) {
                            if (!value.isEmpty() && checkParam(cmdLine, value))
                                shortTaskTime = Integer.parseInt(value);
                        }
                        else if (cmdLine == 232) {
                            if (checkParam(cmdLine, value)) {
                                lateConfig = Dator.getFlagValue(value) == 1;
                            }
                        }
                        else {
                            // A known key that is neither stored nor handled locally in this scope
                            // is still only a warning.
                            addReportWrn(R.string.ini_err_unknown_key);
                        }
                    }
                    continue;
                }

                // A startlist row. readCompetitor reads it and writes to the class in sectorIdx,
                // or to the global list when none is selected.
                if (group == 17) { // startlist entry
                    if (type == INI_BASE) continue;
                    // The first row decides the startlist mode, 4 for one global list and 5 for
                    // per-class lists, and clears 330 beforehand.
                    if (competitorCounter == 0) {
                        Startlist.initStartlistFormat(Dator.getStr(1722));
                        Dator.clearAll(330);
                        if (sectorIdx == -1) Dator.setData(1729, 4);
                        else Dator.setData(1729, 5);
                    }
                    else if ((sectorIdx == -1) != (Dator.getInt(1729) == 4)) {
                        addReportErr(R.string.ini_err_startlist_mode_collision);
                        Dator.clearAll(330);
                        if (sectorIdx == -1) {
                            Dator.setData(1729, 4);
                        } else {
                            Dator.setData(1729, 5);
                        }
                        competitorCounter = 0;
                        competitorTotal = 0;
                    }
                    // readCompetitor returns how many entries the row produced. Zero means the row
                    // was unusable, and the total feeds the stored competitor count.
                    int added = Startlist.readCompetitor(mLineTxt, sectorIdx);
                    if (added == 0) {
                        addReportErr(R.string.ini_err_line_format);
                    }
                    else {
                        competitorCounter++;
                        competitorTotal += added;
                    }
                }
                else if ((group == 14) || (group == 6)) { // race list entry
                    // A race row needs at least three ';' fields. Bad first or second fields are
                    // marked in the report, but the row still takes a slot and the count advances.
                    String[] pars = mLineTxt.split(";");
                    if (pars.length < 3) {
                        addReportErr(R.string.ini_err_line_format);
                        continue;
                    }
                    if (!Dator.setData(1423, raceCounter, pars[0])) {
                        addReportCSV(pars, 0);
                    }
                    if (!Dator.setData(1415, raceCounter, pars[1])) {
                        addReportCSV(pars, 1);
                    }
                    Dator.setData(1430, raceCounter, pars[2]);
                    raceCounter++;
                }
                else if (group == 5) { // puncher entry
                    // A puncher row needs at least two fields. An unknown chip marks the second
                    // field and the row is skipped without taking a slot.
                    String[] pars = mLineTxt.split(";");
                    if (pars.length < 2) {
                        addReportErr(R.string.ini_err_line_format);
                        continue;
                    }
                    int chipPos = Dator.getChipPos(pars[1]);
                    if (chipPos == -1) {
                        addReportCSV(pars, 1);
                        continue;
                    }
                    Dator.setData(508, puncherCounter, chipPos);
                    Dator.setData(530, puncherCounter, pars[0]);
                    puncherCounter++;
                }
                else {
                    // Data rows in any other group, or with no open section, are format errors.
                    addReportErr(R.string.ini_err_line_format);
                }
            } // while

            buf.close();
        } catch (IOException e) {
            // An I/O failure or any exception ends reading early as one error with its stack trace
            // in the report. The summary and end-of-parse steps still run on the partly loaded
            // data.
            log(Log.ERROR, "I/O error when reading INI file!\n%s", e);
            addReportErr(e.toString());
            e.printStackTrace();
            mReport.append(Log.getStackTraceString(e));
        } catch (Exception e) {
            log(Log.ERROR, "Parser error when reading INI file!\n%s", e);
            addReportErr(e.toString());
            e.printStackTrace();
            mReport.append(Log.getStackTraceString(e));
        } finally {
            Utility.closeQuietly(buf);
        }

        // The counts include every error and warning raised so far; errors from the checks below
        // are not included.
        mReport.append(String.format("\n== %s\n%s: %d, %s: %d\n",
            Main.smContext.getString(R.string.info_config_summary),
            Main.smContext.getString(R.string.errors), mIniErr,
            Main.smContext.getString(R.string.warnings), mIniWrn));

        switch (type) {
            case INI_LIST:
                // List loads store only the number of race rows.
                Dator.setData(1414, raceCounter);
                mReport.append(String.format("\n== %s\n%s: %d\n",
                    Main.smContext.getString(R.string.info_race_list),
                    Main.smContext.getString(R.string.races), raceCounter));
                break;
            case INI_BASE:
            case INI_FULL:
                if (type == INI_FULL) {
                    // Without startlist rows in a full load, a previous file-based startlist mode
                    // (4 or above) is cleared. Entries are also cleared when either value captured
                    // at the start changed. The mode then becomes 3 or 1 depending on Linker's
                    // link type for the value under 1756.
                    if (competitorCounter == 0) {
                        if (Dator.getInt(1729) >= 4) {
                            Dator.clearAll(330);
                            Dator.setData(1729, 0);
                        }
                        if (!loadedRaceCat.equals(Dator.getStr(1756))
                            || !loadedEventName.equals(Dator.getStr(1707))) {
                            Dator.clearAll(330);
                        }
                        if (Linker.getLinkType(Dator.getStr(1756)) != 0)
                            Dator.setData(1729, 3);
                        else Dator.setData(1729, 1);
                    }
                    else {
                        // With startlist rows, the total of entries read is stored.
                        Dator.setData(314, competitorTotal);
                    }
                }

                // maxTasks is indexed by class, 0 through classCounter, and collects the highest
                // course number seen per class.
                Dator.setData(214, classCounter);
                int maxTasks[] = new int[classCounter + 1];
                for (int i = 0; i <= classCounter; i++) maxTasks[i] = 0;

                Dator.setData(414, courseCounter);
                if (courseCounter > 0) {
                    // repeat start and end sectors of the courses
                    for (int i = 0; i < courseCounter; i++) {
                        SectorData course = Dator.getSector(4, i);
                        // Base courses (number 0) get no repeat sectors; only numbered courses do.
                        if (course.Num == 0) continue;
                        String units[];
                        String rdge[];
                        // Unit lists that fail the pattern are ignored here. Example:
                        // "12-15;31;32" gives units {"12-15","31","32"} and bounds {"12","15"},
                        // while "12;31" gives a single bound "12" used for both ends.
                        if ((course.mUnits == null) || course.mUnits.isEmpty() || (course.mUnits.matches("^[0-9]+(-[0-9]+)?(;[0-9]+)+$") == false)) {
                            units = null;
                            rdge = null;
                        }
                        else {
                            units = course.mUnits.split(";");
                            rdge = units[0].split("-");
                        }
                        String times;
                        if (course.mTimes == null) times = "";
                        else times = course.mTimes;
                        if (maxTasks[course.Class] < course.Num) maxTasks[course.Class] = course.Num;
                        // A repeat-start sector copies the course and re-stores its class, number
                        // and On flag through setData so the new record is set like one read from
                        // the file.
                        SectorData repeat = Dator.newSector(6);
                        repeat.copy(course);
                        Dator.setData(1610, repeat.Idx, repeat.Class);
                        Dator.setData(1631, repeat.Idx, repeat.Num);
                        Dator.setData(1632, repeat.Idx, repeat.On);
                        // The first bound is attached to the repeat start. A global sector with
                        // class -1 is created once per unit, its On taken from the first character
                        // of mTimes or '1'.
                        if ((rdge != null) && (rdge[0].isEmpty() == false)) {
                            String first = rdge[0];
                            Dator.setData(1623, repeat.Idx, first);
                            if (Dator.findSector(6, -1, Integer.parseInt(first)) == null) {
                                SectorData x = Dator.newSector(6);
                                Dator.setData(1610, x.Idx, -1);
                                Dator.setData(1631, x.Idx, first);
                                Dator.setData(1632, x.Idx, (times.length() > 0) ? times.charAt(0) : '1');
                            }
                        }
                        // The repeat end mirrors the start, using the last bound and the second
                        // character of mTimes.
                        SectorData repeatEnd = Dator.newSector(7);
                        repeatEnd.copy(course);
                        Dator.setData(710, repeatEnd.Idx, repeatEnd.Class);
                        Dator.setData(731, repeatEnd.Idx, repeatEnd.Num);
                        Dator.setData(732, repeatEnd.Idx, repeatEnd.On);
                        if ((units != null) && (rdge[rdge.length - 1].isEmpty() == false)) {
                            String last = rdge[rdge.length - 1];
                            Dator.setData(723, repeatEnd.Idx, last);
                            if (Dator.findSector(7, -1, Integer.parseInt(last)) == null) {
                                SectorData x = Dator.newSector(7);
                                Dator.setData(710, x.Idx, -1);
                                Dator.setData(731, x.Idx, last);
                                Dator.setData(732, x.Idx, (times.length() > 1) ? times.charAt(1) : '1');
                            }
                        }
                    }

                    // class task sectors of all courses
                    for (int i = 0; i <= classCounter; i++) {
                        // Each class gets a start sector numbered 0, including class 0.
                        SectorData classStart = Dator.newSector(5);
                        Dator.setData(1310, classStart.Idx, i);
                        Dator.setData(1331, classStart.Idx, 0);
                        // Class tasks are numbered consecutively across the class's courses.
                        // Example: course 1 with 2 tasks and course 2 with 3 tasks give class
                        // tasks 1 to 5.
                        int actualTask = 1;
                        for (int t = 1; t <= maxTasks[i]; t++) {
                            SectorData course = Dator.findSector(4, i, t);
                            // A course number missing below the class's highest is reported only
                            // for classes whose variant is empty or starts with "E".
                            if (course == null) {
                                ClassData ccd = Dator.getClass(i);
                                if (ccd.mVar.isEmpty() || ccd.mVar.startsWith("E"))
                                    addReportErr(Main.smContext.getString(R.string.course) + " " + ccd.mName+"/"+t+": " + Main.smContext.getString(R.string.ini_err_missing_course));
                            }
                            else {
                                String units[];
                                if ((course.mUnits == null) || course.mUnits.isEmpty() || (course.mUnits.matches("^[0-9]+(-[0-9]+)?(;[0-9]+)+$") == false)) {
                                    units = null;
                                }
                                else {
                                    units = course.mUnits.split(";");
                                    units[0].split("-");
                                }
                                String times;
                                if (course.mTimes == null) times = "";
                                else times = course.mTimes;
                                // The unit for task s is units[s] when present and not "0",
                                // otherwise the previous unit plus 1. Example: "12-15;31;0" with 3
                                // tasks gives 31, 32 and 33.
                                int lastMin = 0;
                                for (int s = 1; s <= course.Tasks; s++) {
                                    if (units != null) {
                                        if ((units.length > s) && !units[s].isEmpty() && !units[s].equals("0")) lastMin = Integer.parseInt(units[s]);
                                        else lastMin++;
                                    }
                                    // Each task of the course becomes its own class task sector
                                    // carrying the course's settings, with its task count forced
                                    // to 1.
                                    SectorData classTask = Dator.newSector(5);
                                    classTask.copy(course);
                                    Dator.setData(1310, classTask.Idx, classTask.Class);
                                    Dator.setData(1331, classTask.Idx, actualTask);
                                    Dator.setData(1332, classTask.Idx, classTask.On);
                                    Dator.setData(1350, classTask.Idx, 1);
                                    Dator.setData(1320, classTask.Idx, classTask.Flags);
                                    Dator.setData(1332, classTask.Idx, classTask.On);
                                    Dator.setData(1360, classTask.Idx, classTask.Zero);
                                    classTask.Tasks = 1;
                                    // A unit is attached only when one was derived. Its global
                                    // sector is created once, On taken from character s + 2 of
                                    // mTimes or '1'.
                                    if (lastMin > 0) {
                                        Dator.setData(1323, classTask.Idx, lastMin);
                                        if (Dator.findSector(5, -1, lastMin) == null) {
                                            SectorData x = Dator.newSector(5);
                                            Dator.setData(1310, x.Idx, -1);
                                            Dator.setData(1331, x.Idx, lastMin);
                                            Dator.setData(1332, x.Idx, (times.length() > s + 2) ? times.charAt(s + 2) : '1');
                                        }
                                    }
                                    actualTask++;
                                }
                            }
                        }
                    }

                    // class loop
                    for (int i = 1; i <= classCounter; i++) {
                        ClassData cls = Dator.getClass(i);
                        RaceData race = new RaceData();
                        race.analyzeRace(cls, null);
                        addReportErr(race.mReport);
                    }
                }

                // A closing sector with class -1 and number 0 is added to every full or base load,
                // even one without courses.
                SectorData terminator = Dator.newSector(5); // terminating instruction
                Dator.setData(1310, terminator.Idx, -1);
                Dator.setData(1331, terminator.Idx, 0);
                Dator.setData(1614);
                Dator.setData(714);
                Dator.setData(1314);
                // Stations whose first limit is still 0 are reported, naming the class and station
                // number.
                Dator.setData(1814, stationCounter);

                for (int i = 0; i < stationCounter; i++) {
                    SectorData station = Dator.getSector(2, i);
                    if (station.mLimits[0] == 0) {
                        ClassData currClass = Dator.getClass(station.Class);
                        addReportErr(Main.smContext.getString(R.string.station) + " " + currClass.mName + "#" + station.Num + ": " + Main.smContext.getString(R.string.ini_err_station_limit));
                    }
                }
                // Active sectors are counted, then each class's competitor count is stored under
                // 314 at the class index.
                Dator.countActiveSectors();
                for (int i = 0; i <= classCounter; i++) {
                    Dator.setData(314, i, Dator.getClass(i).mCompCnt);
                }

                // The flag under 1432 is set only when the whole load, checks included, raised no
                // error.
                if (mIniErr == 0) Dator.setData(1432, 1);

                mReport.append(String.format("\n== %s\n%s: %d\n%s: %d\n%s: %d\n",
                    Main.smContext.getString(R.string.info_race_summary),
                    Main.smContext.getString(R.string.stations), stationCounter,
                    Main.smContext.getString(R.string.courses), courseCounter,
                    Main.smContext.getString(R.string.competitors), competitorCounter));
                break;
            // Supplemental loads store only the updated counters and build no derived sectors.
            case INI_SUPP:
                Dator.setData(214, classCounter);
                Dator.setData(1814, stationCounter);
                Dator.setData(414, courseCounter);
                break;
        }
        // Instructions are sorted in every mode before the report is stored.
        Dator.doSortInstructions();
        Dator.setData(1051, mReport.toString());
        // Errors take precedence over warnings when choosing the result.
        return (mIniErr > 0) ? INI_RES_ERR : (mIniWrn > 0) ? INI_RES_WRN : INI_RES_OK;
    }

    /**
     * Scans a file for the values under 1423, 1415 and 1430 and returns them as ID, date and
     * description. Values never found stay empty strings, and the scan reports nothing.
     */
    static String[] getRaceData(File file, String charset) {
        String raceID = "";
        String raceDate = "";
        String raceDesc = "";

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Charset.forName throws for an unknown name. That is caught below, and the default
            // empty values are returned.
            InputStreamReader in = new InputStreamReader(fis, Charset.forName(charset));
            BufferedReader buf = new BufferedReader(in);
            int group = -1;

            while (true) {
                mLineTxt = buf.readLine();
                if (mLineTxt == null) break;
                int len = mLineTxt.length();
                // Unlike parseIniFile, lines are not trimmed and a byte order mark is removed from
                // any line.
                if ((len >= 1) && ((mLineTxt.charAt(0)) == '\uFEFF')) {
                    mLineTxt = mLineTxt.substring(1);
                    len--;
                }
                // A blank line closes the section, so keys after it are ignored.
                if (len == 0) {
                    group = -1;
                    continue;
                }
                // Any line starting with ';' counts as a comment here, because the scan never
                // reads data rows.
                if ((mLineTxt.charAt(0) == '#') || (mLineTxt.charAt(0) == '<') || (mLineTxt.charAt(0) == ';')) {
                    // ignore comment
                    continue;
                }
                if (mLineTxt.charAt(0) == '[') {
                    // section start
                    if (mLineTxt.charAt(mLineTxt.length()-1) != ']') {
                        group = -1;
                        continue;
                    }
                    len--;
                    String section = mLineTxt.substring(1, len).trim();

                    log(Log.VERBOSE, "Opening section '%s'", section);

                    // Only the first word of a header matters, and a header without a closing
                    // bracket closes the section.
                    int i = section.indexOf(' ');
                    if (i != -1) section = section.substring(0, i);
                    group = Dator.cG(section.toUpperCase());
                    continue;
                }
                int sep = mLineTxt.indexOf('=');
                // The same key-line rule as in parseIniFile applies: '=' after the first character
                // with no ';' before it. Lines outside a known section are skipped.
                if ((sep <= 0) || (mLineTxt.substring(0, sep).indexOf(';') != -1))
                    continue;
                if (group <= -1)
                    continue;

                String keyName = mLineTxt.substring(0, sep).trim();
                sep++;
                String value = mLineTxt.substring(sep, len).trim();

                int key = Dator.cK(keyName.toUpperCase());
                if (key != -1) {
                    // The key is combined with the group the same way as in parseIniFile, so the
                    // same codes apply.
                    key += group * 100;
                    switch (key) {
                        case 1423:
                            raceID = value;
                            break;
                        case 1430:
                            raceDesc = value;
                            break;
                        case 1415:
                            raceDate = value;
                            break;
                        case 807:
                            // A declared charset that differs, compared without case, restarts the
                            // scan with it. The recursion ends once the declared name matches the
                            // one in use.
                            if (!value.isEmpty() && !value.equalsIgnoreCase(charset)) {
                                buf.close();
                                return getRaceData(file, value);
                            }
                            break;
                    }
                }
            }
            buf.close();
        } catch (IOException e) {
            log(Log.ERROR, "I/O error when reading INI file!\n%s", e);
            e.printStackTrace();
        } catch (Exception e) {
            log(Log.ERROR, "Parser error when reading INI file!\n%s", e);
            e.printStackTrace();
        } finally {
            // Closing the file stream also covers the early return, since the buffered reader was
            // closed just before it.
            Utility.closeQuietly(fis);
        }

        return new String[] { raceID, raceDate, raceDesc };
    }

    /**
     * Loads one configuration: picks a charset for the event when none is given, parses the file,
     * parses again if the file asks for another charset, then deals with a stored startlist file.
     * Files of "sample:" events are deleted afterwards.
     */
    static int loadIniFile(String event, String path, int mode, String charset) {
        int fetchStat;
        mReport.setLength(0); // a load that fails before parsing reports its error alone
        try {
            if ((charset == null) || charset.isEmpty()) {
                charset = Utility.getCharset(event);
            }
            fetchStat = parseIniFile(Utility.openReader(path, charset), mode, charset);
            // Only one reparse is made, with the charset the file declared. If that pass also
            // returns INI_RES_CHS, the value is returned and the startlist step is skipped because
            // it exceeds INI_RES_WRN.
            if (fetchStat == INI_RES_CHS) {
                charset = Dator.getStr(807);
                fetchStat = parseIniFile(Utility.openReader(path, charset), mode, charset);
            }
            if (fetchStat <= INI_RES_WRN) {
                // The startlist path combines the value under 48, "ini/startlist.", the value
                // under 1423 and ".ini". The file is loaded only when Linker reports link type 4
                // for the event and is deleted otherwise.
                String startlistPath = Dator.getStr(48) + "ini/startlist." + Dator.getStr(1423) + ".ini";
                File sfile = new File(startlistPath);
                if (sfile.exists()) {
                    if (Linker.getLinkType(event) == 4) {
                        Startlist.doLoadStartlistFile(startlistPath, charset);
                    }
                    else sfile.delete();
                }
            }
        } catch (Exception e) {
            // Failures outside parsing never reach parseIniFile's own report storage, so the
            // report is stored here before returning INI_RES_ERR.
            addReportErr(e.getLocalizedMessage());
            Dator.setData(1051, mReport.toString());
            log(Log.ERROR, "Cannot load file!\n%s", e);
            e.printStackTrace();
            fetchStat = INI_RES_ERR;
        }
        // Sample sources are removed whatever the outcome, including after a failed load.
        if (event.startsWith("sample:")) {
            new File(path).delete();
        }
        return fetchStat;
    }
}
