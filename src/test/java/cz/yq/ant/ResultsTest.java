/*
 * Robolectric tests of the Results screen, driven by result files the tests write themselves. Each
 * test starts Main on a fresh install with a sample race loaded. It then writes station lines with
 * record(), opens Results from the options menu and clicks rows or Merge. Merge output is checked
 * in two places: the report text shown in Lister, and the HTML tables written under the directory
 * from Dator.getStr(48), both the full table and its pub/ copy. record() takes the name column
 * from Dator by start number, so a race must be loaded before it is called. The class keeps no
 * fields, so the only state the tests share is Dator's static data.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Results (list, view, delete, merge and calculate, renumber) on result files of the sample race. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /** Main with the sample race loaded and the stations' correct answers set (O/1 P/1 "ABCD", O/2 P/2 "BCDA"). */
    static Main sample() throws Exception {
        Main main = race("Sample ANT Event");
        // The keys alternate by index, so indices 0 and 2 get "ABCD" and indices 1 and 3 get
        // "BCDA". Tests that skip sample() and call race() directly run without any answer key.
        for (int i = 0; i < 4; i++)
            Dator.setData(1803, i, i % 2 == 0 ? "ABCD" : "BCDA");
        return main;
    }

    /** Main on a fresh install with the sample race whose name starts with name loaded. */
    static Main race(String name) throws Exception {
        return AppDriver.loadSample(AppDriver.startMain(), name);
    }

    /** Appends one line to a result file as Recorder writes it (header line first); returns the file. */
    static File record(String file, String cls, int stat, String num, String time, String answers) throws Exception {
        // Lines go to the res/ folder under the directory given by Dator.getStr(48), the same
        // place the assertions read back from.
        File f = new File(Dator.getStr(48) + "res/" + file);
        // The name is looked up from num in Dator's data, so num must be a start number of the
        // loaded race.
        String name = Dator.getStr(330, Dator.searchArray(331, num));
        // The header is written only when the file does not exist yet, so a second call for the
        // same file appends just one data line.
        StringBuilder sb = new StringBuilder(f.exists() ? "" : "#;;" + Dator.APP_BUILD + ";/;Sample ANT Event;" + cls + "\n");
        // The stamp's minute digit is stat and its seconds are num without its first character.
        // For example, stat 1 and num "101" give "10:01:01.000".
        sb.append("2001/01/01 10:0").append(stat).append(":").append(num.substring(1)).append(".000;;sample;").append(cls)
                .append(';').append(stat).append(";;;;;").append(num).append(';').append(name).append(";T;").append(time)
                .append(';').append(answers.length()).append(';');
        for (char c : answers.toCharArray())
            sb.append(c).append(';');
        // Each answer gets a "5.000;" field, then an empty field ends the line. "ABCD" ends as
        // "4;A;B;C;D;5.000;5.000;5.000;5.000;;", the same shape as the raw upload in ServerTest.
        sb.append("5.000;".repeat(answers.length())).append(";\n");
        // CREATE together with APPEND lets repeated calls build up one file line by line.
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        return f;
    }

    /**
     * The file name comes from ResultData.getResultFilename(2, cls, stat), so records of the same
     * class and station land in one file.
     */
    static File record(String cls, int stat, String num, String time, String answers) throws Exception {
        return record(ResultData.getResultFilename(2, cls, stat), cls, stat, num, time, answers);
    }

    static Results openResults(Activity from) {
        // The menu item must be handled by the activity passed in. The Results started by that
        // click is then taken as the next started activity.
        from.onOptionsItemSelected(new RoboMenuItem(R.id.action_results));
        return AppDriver.next(from, Results.class);
    }

    static View row(Results r, int i) {
        // Row i is the i-th child of results_layout, so tests depend on the order in which Results
        // lists the files.
        return ((ViewGroup) r.findViewById(R.id.results_layout)).getChildAt(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    static String read(File f) throws Exception {
        // Reads as UTF-8 so that accented names match the expected strings.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listsViewsAndDeletesResultFiles() throws Exception {
        Main main = sample();
        File o1 = record("O", 1, "101", "60", "ABCD");
        record("P", 1, "105", "65", "ABCD");
        Results r = openResults(main);

        // Two result files, O/1 and P/1, give exactly two rows.
        assertEquals(2, ((ViewGroup) r.findViewById(R.id.results_layout)).getChildCount());
        View first = row(r, 0);
        assertEquals("1.1. Sample ANT Event", text(first, R.id.textFile1));
        assertEquals("#TC1 Open", text(first, R.id.textFile2));
        // The third line ends with the file's size in bytes, taken from the file itself.
        assertTrue(text(first, R.id.textFile3).endsWith(o1.length() + " B"));
        // Nothing sent yet: the row's send button is marked pending
        assertEquals(0xff00ff00, ((ColorDrawable) first.findViewById(R.id.layoutFileSend).getBackground()).getColor());

        first.findViewById(R.id.buttonFileShow).performClick();
        Lister l = AppDriver.next(r, Lister.class);
        // Show opens Lister on the raw file, so the recorded line appears with its fields as
        // record() wrote them.
        assertTrue(((TextView) l.findViewById(R.id.textLister)).getText().toString().contains("101 Novotná Alena;T;60;4;A;B;C;D;"));

        first.findViewById(R.id.buttonFileClear).performClick();
        // Clear asks first, and only the positive button deletes the file.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(o1.exists());
        // The deleted row is hidden rather than removed.
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void mergeCalculatesRanksAndRenumbers() throws Exception {
        Main main = sample();
        record("O", 1, "101", "60", "ABCD");
        record("O", 1, "102", "40", "ABCC");   // one wrong answer: 30 s penalty
        record("O", 2, "101", "50", "BCDA");
        record("O", 2, "102", "45", "BCDA");
        record("P", 1, "105", "60:70", "ABCD"); // two times: their mean counts
        record("P", 1, "106", "65", "ABCD");
        Results r = openResults(main);

        AppDriver.click(r, R.id.buttonMerge);
        String report = ((TextView) AppDriver.next(r, Lister.class).findViewById(R.id.textLister)).getText().toString();
        // The report counts records per class, and writing the P table gives two lines.
        assertTrue(report, report.contains("Imported 2/2 records") && report.contains("Written 2 lines to file 'res.sample.P.html'"));

        String storage = Dator.getStr(48);
        String pub = read(new File(storage + "pub/res.sample.O.html"));
        // In the public table the rank-1 row for 101 comes before the rank-2 row for 102.
        assertTrue(pub.indexOf(">1</td>\n<td class=\"hchr\">Novotná Alena") < pub.indexOf(">2</td>\n<td class=\"hcnr\">Novotný Rudolf"));
        // Full table: points, seconds (60+50; 40+45+30), penalty, answers with error marks
        String full = read(new File(storage + "res.sample.O.html"));
        // 101 answered both stations correctly, so the total is 60 + 50 = 110 seconds.
        assertTrue(full, full.contains("Novotná Alena</td>\n<td class=\"hchr num\">0</td>\n<td class=\"nchr num\">110</td>"));
        assertTrue(full, full.contains("Novotný Rudolf</td>\n<td class=\"hcnr num\">0</td>\n<td class=\"ncnr num\">115</td>"));
        // The wrong answer C is shown in a cell that carries the E class.
        assertTrue(full, full.contains("<td class=\"tcnr mid E\">C</td>"));
        // Equal times share the rank: the second row's rank cell stays empty
        String para = read(new File(storage + "pub/res.sample.P.html"));
        assertTrue(para, para.contains(">1</td>\n<td class=\"hchr\">Veselá Hana") && para.contains("<td class=\"ncnr\"></td>\n<td class=\"hcnr\">Krejčí Václav"));
        // Merge leaves a file named by getResultFilename(4, "O", 1) in which 101's line carries C
        // in the column where the recorded line had T.
        assertTrue(read(new File(storage + "res/" + ResultData.getResultFilename(4, "O", 1))).contains(";sample;O;1;;;;;101;101 Novotná Alena;C;"));

        // Renumber P's station 1 file to station 2: tap the row's second line
        View p1 = row(r, 2);
        // With files O/1, O/2, P/1 and P/2, P/1 is the third row, index 2.
        assertEquals("#TC1 Para", text(p1, R.id.textFile2));
        // Tapping the class line opens the dialog that renumbers the file's station.
        p1.findViewById(R.id.textFile2).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editSectNum)).setText("2");
        answer(DialogInterface.BUTTON_POSITIVE);
        String p2 = read(new File(storage + "res/" + ResultData.getResultFilename(2, "P", 2)));
        // After renumbering, the line has station 2 and keeps its two-part time "60:70" unchanged.
        assertTrue(p2, p2.contains(";sample;P;2;;;;;105;105 Veselá Hana;T;60:70;"));
    }

    @Test
    public void renumberedRecordsAreAppendedToTheTargetStationAndMerged() throws Exception {
        Main main = sample();
        record("P", 1, "105", "60", "BCDA"); // station 1 at first, station 2's answers
        record("P", 2, "106", "50", "BCDA");
        Results r = openResults(main);
        // Only P files exist, so row 0 is P/1 and row 1 is P/2.
        row(r, 0).findViewById(R.id.textFile2).performClick();
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.editSectNum)).setText("2");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Because P/2 already exists, a second dialog asks before anything is written; confirming
        // appends the lines to it.
        assertTrue(CompeteTest.dialogText().startsWith("Result file for the new station already exists."));
        answer(DialogInterface.BUTTON_POSITIVE);
        String p2 = read(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, "P", 2)));
        // The target now holds both its own line for 106 and the moved line for 105.
        assertTrue(p2, p2.contains(";106;") && p2.contains(";sample;P;2;;;;;105;"));

        AppDriver.click(r, R.id.buttonMerge);
        String full = read(new File(Dator.getStr(48) + "res.sample.P.html"));
        // 105: station 1 with four wrong answers (60 + 4 x 30 s), then the same line at station 2, all right (60 s)
        assertTrue(full, full.contains("Veselá Hana</td>\n<td class=\"hcnr num\">0</td>\n<td class=\"ncnr num\">240</td>"));
    }

    @Test
    public void timedStationBesideACourseCountsItsOwnPenalty() throws Exception {
        Main main = race("Sample, classic");
        // Stores key "ABC" for the station that Dator.findSector returns in class E, so 102's
        // "ABD" has exactly one wrong answer.
        Dator.setData(1803, Dator.findSector(2, Dator.searchArray(223, "E"), 1).Idx, "ABC"); // Station E/1 beside Course E/1 and E/2
        record("E", 1, "101", "30", "ABC");
        record("E", 1, "102", "20", "ABD"); // one wrong: 20 s + the default 60 s beside a course
        AppDriver.click(openResults(main), R.id.buttonMerge);
        String full = read(new File(Dator.getStr(48) + "res.sample_card.E.html"));
        // 101 has 30 s with no errors, and 102 has 20 + 60 = 80 s, so 101 ranks first.
        assertTrue(full, full.indexOf("Novotná Alena") < full.indexOf("Novotný Rudolf"));
        assertTrue(full, full.contains("Novotný Rudolf</td>\n<td class=\"hcnr num\">0</td>\n<td class=\"ncnr num\">80</td>"));
    }

    @Test
    public void mergesPunchFilesAndListsChipReadouts() throws Exception {
        Main main = sample();
        // The line goes into a file named by getResultFilename(5, "O", 1) instead of the kind-2
        // name the short record() uses.
        record(ResultData.getResultFilename(5, "O", 1), "O", 1, "101", "60", "ABCD");
        Results r = openResults(main);
        AppDriver.click(r, R.id.buttonMerge);
        String report = ((TextView) AppDriver.next(r, Lister.class).findViewById(R.id.textLister)).getText().toString();
        // The report counts two lines (header and data) but only one record.
        assertTrue(report, report.contains("Found 2 lines and 1 records.") && report.contains("Imported 1/1 records"));
        // Merging leaves a file named for station 0 of class O.
        assertTrue(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(5, "O", 0)).isFile());

        Files.write(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(8, null, 1)).toPath(),
                "#;;x;/;Sample ANT Event;\n2001/01/01 10:00:00.000;;sample;;;0;;;;101;101 Novotná Alena;R;;0;\n".getBytes(StandardCharsets.UTF_8));
        r.finish();
        // Results is reopened so that its list includes the file written after it first opened.
        r = openResults(main);
        assertEquals("#TR1 ", text(row(r, 0), R.id.textFile2));
    }

    @Test
    public void mergesWithoutAnAnswerKey() throws Exception {
        // Loads the race without sample(), so no station has an answer key.
        Main main = race("Sample ANT Event");
        record("O", 1, "101", "60", "ABCD");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_special_merge)); // Results merges at once
        Results r = AppDriver.next(main, Results.class);
        String report = ((TextView) AppDriver.next(r, Lister.class).findViewById(R.id.textLister)).getText().toString();
        // With no key, the report still imports the record but states -1 written lines for the O
        // table.
        assertTrue(report, report.contains("Imported 1/1 records") && report.contains("Written -1 lines to file 'res.sample.O.html'"));
    }

    @Test
    public void courseNumberedAboveTheCourseCountIsCalculatedWithItsStations() throws Exception {
        Main main = AppDriver.startMain();
        // One course, numbered 3, and two stations after it
        RaceSetupTest.write(new File(Dator.getStr(48) + "ini/cfg.gap.ini"), "[Race]\nID=gap\nDate=2024-05-03\nName=Gap race\nVar=1\n\n"
                + "[Class Open]\nID=O\n\n[Course O/L/3]\nTasks=2\n\n"
                + "[Station O/L/1]\nTasks=2\nLimit=120\n\n[Station O/L/2]\nTasks=1\nLimit=120\n");
        // Chooses the local source and picks the race by its listed date and name, which loads the
        // INI written above.
        RaceSetupTest.source(main, R.id.buttonLocal);
        RaceSetupTest.pick(main, "2024-05-03 Gap race");
        // A single data line with no header, for class "O-L" at station 1.
        Files.write(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, "O-L", 1)).toPath(),
                "2024/05/03 10:01:01.000;;gap;O-L;1;;;;;;Novák Jan;T;60;2;A;B;5.000;5.000;;\n".getBytes(StandardCharsets.UTF_8));
        Results r = openResults(main);
        // A long click on Show calculates only the class of that row.
        row(r, 0).findViewById(R.id.buttonFileShow).performLongClick(); // calculates class O-L
        String report = ((TextView) AppDriver.next(r, Lister.class).findViewById(R.id.textLister)).getText().toString();
        assertTrue(report, report.contains(" lines to file 'res.gap.O-L.html'"));
    }

    @Test
    public void sendDuringARaceKeepsResultsOpenPastTheIdleTimeout() throws Exception {
        Main main = race("Sample, classic");
        record("E", 1, "101", "30", "ABC");
        CompeteTest.resume(main);
        Competitor c = AppDriver.next(main, Competitor.class);
        // Launching starts the race, after which an idle Results closes itself after 5 seconds,
        // according to the inline comment.
        AppDriver.click(c, R.id.buttonLaunch); // the race is on: an idle Results closes after 5 s
        Results r = openResults(c);
        row(r, 0).findViewById(R.id.buttonFileSend).performClick();
        // Advances the clock 6 seconds, past the 5-second limit; sending must have kept Results
        // open.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(r.isFinishing());
    }

    @Test
    public void timedStationTimeComesFromItsStartAndFinishPunches() throws Exception {
        Main main = sample();
        Files.write(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(5, "O", 1)).toPath(),
                ("#;;x;/;Sample ANT Event;Open\n2001/01/01 10:00:59;;sample;O;1;;;;;101;101 Novotná Alena;S;;0;\n"
                        + "2001/01/01 10:01:10;;sample;O;1;;;;;101;101 Novotná Alena;F;;0;\n").getBytes(StandardCharsets.UTF_8));
        AppDriver.click(openResults(main), R.id.buttonMerge);
        String full = read(new File(Dator.getStr(48) + "res.sample.O.html"));
        // TC 1: 11 s from start to finish; the eight unanswered tasks add 30 s each
        assertTrue(full, full.contains("Novotná Alena</td>\n<td class=\"hchr num\">0</td>\n<td class=\"nchr num\">251</td>"));
        // Station 1's time column shows the 11 s taken from the punches.
        assertTrue(full, full.contains("<td class=\"nchr\"></td>\n<td class=\"hchr num\">11</td>"));
    }

    @Test
    public void reviewedLineClosedUnchangedIsSavedAsBefore() throws Exception {
        Main main = sample();
        AppDriver.click(main, R.id.buttonStations);
        Sectors s = AppDriver.next(main, Sectors.class);
        // Enables every station so that Competitor can offer station 0 to competitor 101.
        AppDriver.click(s, R.id.buttonEnableAllL);
        AppDriver.click(s, R.id.buttonDone);
        AppDriver.returnTo(main, s);
        CompeteTest.resume(main);
        Competitor c = AppDriver.next(main, Competitor.class);
        CompeteTest.enter(c, "101");
        Marshal m = CompeteTest.pick(c, 0);
        AppDriver.click(m, R.id.buttonShow);
        AppDriver.click(m, R.id.buttonStart);
        CompeteTest.answer(m, R.id.buttonA, R.id.buttonB, R.id.buttonC, R.id.buttonD);
        AppDriver.click(m, R.id.buttonStop);
        // The first save writes the header and one line.
        AppDriver.click(AppDriver.next(m, Recorder.class), R.id.buttonSave);
        shadowOf(main).clickMenuItem(R.id.action_special_review);
        Recorder r = AppDriver.next(main, Recorder.class);
        // Edit followed by Done with no change, then Save, writes a line that should match the
        // first except for its stamp.
        AppDriver.click(r, R.id.buttonEdit);
        AppDriver.click(r, R.id.buttonDone);
        AppDriver.click(r, R.id.buttonSave);
        List<String> lines = Files.readAllLines(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, "O", 1)).toPath());
        // Header, original line and saved-again line make three lines.
        assertEquals(3, lines.size());
        // Saved again after the review: only the stamp differs, no edit mark
        assertEquals(lines.get(1).substring(lines.get(1).indexOf(';')), lines.get(2).substring(lines.get(2).indexOf(';')));
    }
}
