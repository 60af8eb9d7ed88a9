/*
 * Tests of the Server activity, which listens on local port 1968. start() opens Server from Main's
 * menu, sets the shooting-range checkbox and clicks Start. Requests then arrive by
 * HttpURLConnection in get(), as raw bytes over a socket in raw(), or through the app's own upload
 * path using UploadTest's target and send helpers. mServer holds the one server a test starts. The
 * @After method destroys it so the port is closed before the next test binds it again.
 */
package cz.yq.ant;

import static cz.yq.ant.ResultsTest.openResults;
import static cz.yq.ant.ResultsTest.record;
import static cz.yq.ant.UploadTest.report;
import static cz.yq.ant.UploadTest.send;
import static cz.yq.ant.UploadTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The AMS server on port 1968: uploads from the app itself, INI and start list, online answers. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Set by start() and read by stop(); it stays null in tests that never start a server.
     */
    private Server mServer;

    @After
    public void stop() {
        // Skips tests that started no server and servers that are already destroyed.
        if (mServer != null && !mServer.isDestroyed())
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(mServer); // closes the port
    }

    private Server start(Main main, boolean shootingRange) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_special_server));
        mServer = AppDriver.next(main, Server.class);
        ((CheckBox) mServer.findViewById(R.id.checkShootingRange)).setChecked(shootingRange);
        AppDriver.click(mServer, R.id.buttonStart);
        return mServer;
    }

    static String get(String path) throws Exception {
        // getInputStream throws an IOException on an HTTP error status, so get() only returns
        // bodies of successful responses.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1968" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends a raw request and returns whatever comes back before the server closes the socket. */
    static String raw(String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 1968)) {
            // A read that waits longer than 3 s throws SocketTimeoutException. That is an
            // IOException, so the catch below takes it and raw() returns what arrived so far.
            s.setSoTimeout(3000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                s.getInputStream().transferTo(b);
            } catch (IOException e) { // reset by a dying server thread
            }
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    public void receivesAnUploadFromTheAppAndServesIniAndStartlist() throws Exception {
        Main main = ResultsTest.sample();
        Server s = start(main, false);
        assertTrue(((TextView) s.findViewById(R.id.textServerAddress)).getText().toString().endsWith(": 1968"));

        record("O", 1, "101", "60", "ABCD");
        Results r = openResults(main);
        // Points Results' upload target at this server's /AMS path.
        target(r, 3, "//127.0.0.1:1968/AMS", "");
        Upload u = send(r, 0);
        assertTrue(report(u), report(u).contains("ANT: OK 1 record(s)"));
        // The server's report is updated on the main thread, so the looper must run before it
        // shows the saved count.
        AppDriver.idle();
        assertTrue(report(s), report(s).contains("1 record(s) saved."));

        String ini = get("/AMS");
        // The INI served back carries the race ID and a results URL that ends in this server's
        // port and path.
        assertTrue(ini, ini.contains("ID=sample") && ini.contains("URL=http://") && ini.contains(":1968/AMS"));
        assertTrue(get("/AMS/export-startlist").contains("Novotná Alena"));

        // Records are still pending, so Stop opens Results.
        AppDriver.click(s, R.id.buttonStop); // records pending: Results opens
        AppDriver.next(s, Results.class);
        assertNull(shadowOf(s).getNextStartedActivity()); // Results opens only once
    }

    @Test
    public void uploadOfAnotherRaceIsAnsweredWithAnError() throws Exception {
        Main main = ResultsTest.sample();
        Server s = start(main, false);
        // The file name carries another race ID, "other", plus this device's ID, so the server
        // rejects the upload.
        record("res.010101.other.O.TC1." + Dator.mAndroidID + ".UTF-8.txt", "O", 1, "101", "60", "ABCD");
        Results r = openResults(main);
        target(r, 3, "//127.0.0.1:1968/AMS", "");
        Upload u = send(r, 0);
        AppDriver.idle();
        assertTrue(report(u), report(u).contains("ANT: ER Invalid race ID") && report(u).contains("Files uploaded: 0"));
        // After the error, Upload shows its settings button.
        assertEquals(View.VISIBLE, u.findViewById(R.id.buttonSetting).getVisibility());
        assertTrue(report(s), report(s).contains("Invalid race ID"));
    }

    @Test
    public void showsOnlineAnswersOnTheShootingRange() throws Exception {
        Main main = ResultsTest.sample();
        Dator.setData(1832, 0, true); // station O/1 switched on (as on the Sectors screen)
        Server s = start(main, true);
        // As Marshal sends them to the results URL (http://<server>:1968/AMS)
        get("/AMS?race=sample&answers=&times=&stat=1&task=0&chip=&startnum=101&compid=&devid=x"); // start
        get("/AMS?race=sample&answers=A,C&times=5,9&stat=1&task=2&chip=&startnum=101&compid=&devid=x");
        AppDriver.idle();
        LinearLayout targets = s.findViewById(R.id.layoutStation);
        // One target view per task; station O/1's key "ABCD" has four tasks.
        assertEquals(4, targets.getChildCount());
        assertEquals("101 Novotná Alena", ((TextView) s.findViewById(R.id.textCompetitor)).getText().toString());
        // Task 2 answered C where B is right: its target turns red
        assertEquals(s.getResources().getColor(R.color.colorRed), ((ColorDrawable) targets.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void answersMalformedRequests() throws Exception {
        Main main = ResultsTest.sample();
        Dator.setData(1832, 0, true);
        start(main, true);
        // A lone "#" line is stored but not counted
        String r = raw("POST /AMS HTTP/1.1\r\n\r\n--b\r\nContent-Disposition: form-data; name=\"RESULTS\"; filename=\""
            + ResultData.getResultFilename(2, "O", 1) + "\"\r\n\r\n#\r\n"
            + "2001/01/01 10:01:01.000;;sample;O;1;;;;;101;101 Novotná Alena;T;60;4;A;B;C;D;5.000;5.000;5.000;5.000;;\r\n--b--\r\n");
        assertTrue(r, r.contains("ANT: OK 1 record(s)"));

        // The task "x" is not a number, so the request is refused with an error line.
        r = raw("GET /AMS?answers=&stat=1&task=x HTTP/1.1\r\n\r\n");
        assertTrue(r, r.contains("ANT: ER Invalid HTTP request"));

        // Health reports without time, ip, upload and code, or with an empty ip
        r = raw("GET /HEALTH?sn=5&batt=3.9 HTTP/1.1\r\n\r\n");
        // Both health requests get a plain OK body after the blank line that ends the headers.
        assertTrue(r, r.endsWith("\r\n\r\nOK\r\n"));
        r = raw("GET /HEALTH?sn=5&time=10&ip=&upload=1&code=1 HTTP/1.1\r\n\r\n");
        assertTrue(r, r.endsWith("\r\n\r\nOK\r\n"));
    }
}
