/*
 * Runs the Punch course of the classic card sample through Main, Competitor and Selector, then
 * stops it and reads the line Recorder saved. It also checks Main's recovery of a course after a
 * kill and the timing of confirm prompts. start opens competitor 101 at the first station and
 * presses Start, task taps a task's button and then a letter, and stop confirms and splits the
 * saved line. AppDriver.kill runs before and after every test.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The card course (Punch) of the card sample, and Main's course recovery after a kill. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    /**
     * Task 2's button, for example, has id TASK + 2.
     */
    private static final int TASK = 0x850000; // Punch's task buttons: base + task number

    @Before
    @After
    public void newProcess() {
        AppDriver.kill();
    }

    static void task(Punch p, int t, int letter) {
        // Chooses task t first, then gives it the answer letter.
        AppDriver.click(p, TASK + t);
        AppDriver.click(p, letter);
    }

    /** Card sample, competitor 101, course part E/1 (7 tasks, free order, free corrections), started. */
    static Punch start() {
        return start(AppDriver.loadSample(AppDriver.startMain(), "Sample, classic"));
    }

    static Punch start(Main main) {
        // Main's resume opens Competitor, as in CompeteTest.marshalIn.
        CompeteTest.resume(main);
        Competitor c = AppDriver.next(main, Competitor.class);
        CompeteTest.enter(c, "101");
        Selector sel = AppDriver.next(c, Selector.class);
        ((ViewGroup) sel.findViewById(R.id.layoutSelector)).getChildAt(0).performClick();
        AppDriver.returnTo(c, sel);
        Punch p = AppDriver.next(c, Punch.class);
        AppDriver.click(p, R.id.buttonStart);
        return p;
    }

    /** Stop, confirmed: Recorder saves the part at once; its line split into fields. */
    static String[] stop(Punch p) throws Exception {
        AppDriver.click(p, R.id.buttonDone);
        // The confirm button used here is YesL, and Recorder saves the part as it opens.
        AppDriver.click(p, R.id.buttonYesL);
        AppDriver.next(p, Recorder.class);
        List<String> lines = Files.readAllLines(
                new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(4, "E", 1)).toPath());
        assertEquals("#;;" + Dator.APP_BUILD + ";/;Sample, classic course (Pre-O), mobile competitor card;E", lines.get(0));
        // Only the header and this one run, so each test's result file starts empty.
        assertEquals(2, lines.size());
        return lines.get(1).split(";", -1);
    }

    static String fields(String[] f, int from, int to) {
        return String.join(";", java.util.Arrays.asList(f).subList(from, to));
    }

    @Test
    public void answersInFreeOrderWithACorrectionAreRecorded() throws Exception {
        Punch p = start();
        task(p, 2, R.id.buttonB);
        task(p, 1, R.id.buttonA);
        // The pause makes the corrected answer to task 2 later than task 1's answer.
        Thread.sleep(50);
        task(p, 2, R.id.buttonC); // corrected: the new answer and its new time
        String[] f = stop(p);
        assertEquals("sample_card;E;1;;;;;101;101 Novotná Alena;C", fields(f, 2, 12));
        // Seven tasks in task order, not answer order; "_" marks a task not answered.
        assertEquals("7;A;C;_;_;_;_;_", fields(f, 13, 21));
        // Fields 21 and 22 are the times of tasks 1 and 2.
        float t1 = Float.parseFloat(f[21]), t2 = Float.parseFloat(f[22]), total = Float.parseFloat(f[12]);
        assertTrue(t2 > t1);
        // The total is at least the last answer time and less than a second above it.
        assertTrue(total >= t2 && total - t2 < 1);
        // The other five task times are 0.000, followed by two empty fields.
        assertEquals("0.000;0.000;0.000;0.000;0.000;;", fields(f, 23, 30));
    }

    @Test
    public void killedCourseRestartsHotFromMainsRecoveryDialog() throws Exception {
        task(start(), 1, R.id.buttonD);
        // Kept to compare after recovery.
        int started = Dator.getInt(416);
        AppDriver.kill();
        Main main = AppDriver.startMain();
        // Main's recovery prompt ends with the competitor's name and the course recovery question.
        assertTrue(CompeteTest.dialogText().endsWith("101 Novotná Alena\n\n" + main.getString(R.string.query_course_recovery)));
        CompeteTest.yes();
        Punch p = AppDriver.next(main, Punch.class);
        assertEquals(started, Dator.getInt(416)); // the clock runs on from the first start
        task(p, 3, R.id.buttonE);
        String[] f = stop(p);
        assertEquals("sample_card;E;1;;;;;101;101 Novotná Alena;C", fields(f, 2, 12)); // no chip: empty
        // D given before the kill and E given after it end up in the same line.
        assertEquals("7;D;_;E;_;_;_;_", fields(f, 13, 21));
        // Cleared to 0 once the part is stopped and saved.
        assertEquals(0, Dator.getInt(416));
    }

    @Test
    public void secondConfirmPromptOutlivesFirstPromptsTimeout() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample, classic");
        Dator.setData(12, true); // answers confirmed
        Punch p = start(main);
        p.findViewById(TASK + 1).performClick();      // first prompt, 3 s timeout
        View yes = p.findViewById(R.id.buttonYesL);
        (yes.getVisibility() == View.VISIBLE ? yes : p.findViewById(R.id.buttonYesR)).performClick();
        p.findViewById(R.id.buttonA).performClick();
        // Two seconds after the first prompt, the second task is tapped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        p.findViewById(TASK + 2).performClick();      // second prompt at 2 s
        // This is 3.5 s after the first prompt, past its 3 s timeout, but only 1.5 s after the
        // second. The ack layout must still show, so the first prompt's timeout may not hide the
        // second.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, p.findViewById(R.id.layoutAck).getVisibility());
    }
}
