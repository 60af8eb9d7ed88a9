/*
 * Robolectric tests that drive the Results screen through its Feed settings and its three upload
 * targets: web server, folder and Bluetooth share. Each upload test first writes sample records
 * with ResultsTest helpers, then picks a target through target, starts Upload with send, and reads
 * the outcome from report and from the files produced. The web test runs a WebStub on a temporary
 * folder and checks what the stub stored there.
 */
package cz.yq.ant;

import static cz.yq.ant.ResultsTest.openResults;
import static cz.yq.ant.ResultsTest.read;
import static cz.yq.ant.ResultsTest.record;
import static cz.yq.ant.ResultsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cz.yq.ant.stubs.WebStub;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

/** Upload of result files (web server, folder, Bluetooth) from Results, and its Feed settings. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Results' target button -> Linker: type at spinner position pos (0 none, 1 Bluetooth, 2 folder, 3 http), address, charset, Done. */
    static void target(Results r, int pos, String addr, String charset) {
        AppDriver.click(r, R.id.buttonSetting);
        AppDriver.link(r, pos, addr, charset);
    }

    /** The row's send button (row -1: the upload-all button) -> Upload runs to its end. */
    static Upload send(Results r, int row) {
        (row < 0 ? r.findViewById(R.id.buttonUpload) : row(r, row).findViewById(R.id.buttonFileSend)).performClick();
        // Upload finishes in the background, so this loop idles the main looper until the Done
        // button shows, for at most 50 rounds. If Done never shows, the Upload is returned anyway
        // and the caller's report assertions fail.
        Upload u = AppDriver.next(r, Upload.class);
        for (int i = 0; i < 50 && u.findViewById(R.id.buttonDone).getVisibility() != View.VISIBLE; i++)
            AppDriver.idle();
        return u;
    }

    static String report(Activity a) {
        return ((TextView) a.findViewById(R.id.textReport)).getText().toString();
    }

    static void resume(Activity a) {
        // Calls onResume directly, then idles so any work it posted runs; this lets Results
        // re-read settings changed in Feed.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        AppDriver.idle();
    }

    @Test
    public void feedSettingsFromResultsModeButton() throws Exception {
        Results r = openResults(ResultsTest.sample());
        AppDriver.click(r, R.id.buttonMode);
        Feed f = AppDriver.next(r, Feed.class);
        ((TextView) f.findViewById(R.id.editChunk)).setText("3");
        ((Spinner) f.findViewById(R.id.spinnerCont)).setSelection(0);
        ((TextView) f.findViewById(R.id.editTmout)).setText("20");
        AppDriver.click(f, R.id.buttonDone);
        // After Done, the chunk value 3, the spinner's first position (read back as false) and the
        // timeout 20 can be read from Dator.
        assertEquals(3, Dator.getInt(1514));
        assertFalse(Dator.getFlag(1529));
        assertEquals(20, Dator.getInt(1526, 1));
        AppDriver.returnTo(r, f);
        resume(r);
        // After resume, the mode label shows the third entry of feed_mode for these settings.
        assertEquals(r.getResources().getStringArray(R.array.feed_mode)[2],
                ((TextView) r.findViewById(R.id.textModeName)).getText().toString());

        AppDriver.click(r, R.id.buttonMode);
        f = AppDriver.next(r, Feed.class);
        ((TextView) f.findViewById(R.id.editChunk)).setText("5");
        // Pressing Back with an unsaved edit keeps Feed open and shows a toast that names the Done
        // button.
        f.onBackPressed();
        AppDriver.idle();
        assertFalse(f.isFinishing());
        assertEquals(f.getString(R.string.warn_save_settings, f.getString(R.string.done)),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText)).getText().toString());
    }

    @Test
    public void uploadsToWebServerInFullThenOnlyNewRecords() throws Exception {
        File web = Files.createTempDirectory("web").toFile();
        // Port 0 lets the stub pick a free port, and its files land in the temporary folder.
        WebStub stub = WebStub.start(0, web);
        try {
            Main main = ResultsTest.sample();
            record("O", 1, "101", "60", "ABCD");
            record("O", 1, "102", "40", "ABCC");
            Results r = openResults(main);
            // substring(5) drops "http:" from the base URL, and the next assertion shows that the
            // stored address gets the scheme back.
            target(r, 3, stub.getBaseUrl().substring(5) + "/results?race=$R", "UTF-8");
            assertEquals("http:" + stub.getBaseUrl().substring(5) + "/results?race=$R", Dator.getStr(1556));
            AppDriver.click(r, R.id.buttonMode); // Feed: send the increment only
            Feed f = AppDriver.next(r, Feed.class);
            ((Spinner) f.findViewById(R.id.spinnerCont)).setSelection(0);
            AppDriver.click(f, R.id.buttonDone);
            AppDriver.returnTo(r, f);

            Upload u = send(r, 0);
            assertTrue(report(u), report(u).contains("ANT: OK 2 record(s)"));
            AppDriver.returnTo(r, u);
            File got = new File(web, "results/" + ResultData.getResultFilename(2, "O", 1));
            // Two records were sent, yet the stub's file holds three lines.
            assertEquals(3, Files.readAllLines(got.toPath()).size());

            record("O", 1, "108", "70", "ABCD");
            // Results is reopened so that the record just written is listed before the upload-all
            // button is pressed.
            r.finish();
            r = openResults(main);
            u = send(r, -1);
            // With the increment-only Feed setting, only the new record is sent. posts.txt shows
            // $R replaced by the race id "sample".
            assertTrue(report(u), report(u).contains("ANT: OK 1 record(s)"));
            String posts = read(new File(web, "posts.txt"));
            assertTrue(posts, posts.contains("POST /results?race=sample ANDROID_ID=") && posts.contains("RACE_ID=sample"));
            // The stub merges the new line into the file it already holds, so the file now ends
            // with record 108.
            assertTrue(read(got).endsWith(";108;108 Novotný Radek;T;70;4;A;B;C;D;5.000;5.000;5.000;5.000;;\n"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void copiesToFolderInCp1250() throws Exception {
        Main main = ResultsTest.sample();
        record("P", 1, "106", "65", "ABCD");
        Results r = openResults(main);
        File dir = Files.createTempDirectory("copy").toFile();
        target(r, 2, dir.getPath(), "CP1250");
        Upload u = send(r, 0);
        assertTrue(report(u), report(u).contains("1 record(s) copied"));
        // With a charset argument, the result file name comes from getResultFilename's
        // four-argument form.
        File copy = new File(dir, ResultData.getResultFilename(2, "P", 1, "CP1250"));
        assertTrue(new String(Files.readAllBytes(copy.toPath()), Charset.forName("CP1250")).contains(";106;106 Krejčí Václav;T;65;"));
    }

    @Test
    public void sharesByBluetoothInTheTargetCharset() throws Exception {
        Main main = ResultsTest.sample();
        record("P", 1, "106", "65", "ABCD");
        Results r = openResults(main);
        target(r, 1, "", "Windows-1250");
        Upload u = send(r, 0);
        // Sending to Bluetooth starts an ACTION_SEND_MULTIPLE chooser for a result, carrying one
        // file URI.
        Intent share = shadowOf(u).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString(), files.get(0).toString().endsWith(ResultData.getResultFilename(2, "P", 1, "Windows-1250")));
        File copy = new File(Dator.getStr(48), ResultData.getResultFilename(2, "P", 1, "Windows-1250"));
        assertTrue(new String(Files.readAllBytes(copy.toPath()), Charset.forName("Windows-1250")).contains("106 Krejčí Václav"));
        // Report the share as done so that Upload can finish and write its summary line.
        shadowOf(u).receiveResult(share, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertTrue(report(u), report(u).contains("==== Files uploaded: 1"));
    }
}
