/*
 * Drives the Maps screen end to end under Robolectric. Each test opens it from a loaded sample
 * event and links a map source through the settings button. It then checks what is stored,
 * unpacked or shown in the Marshal preview. Map images and ustar archives are built in memory and
 * placed either in a temp folder, which is read in place, or behind a local WebStub that each
 * download fetches. Dialog and toast text is read back through the Robolectric shadows. Native
 * graphics mode makes the PNG bitmaps really encoded and decoded.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import cz.yq.ant.stubs.WebStub;

/** Maps: settings, folder and web (tar) sources, preview at a station; tar and map-file rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    /**
     * Set only by tests that serve files over HTTP; it stays null otherwise.
     */
    private WebStub mStub;

    /**
     * Runs after each test, including a failed one, so a started stub does not keep serving into
     * later tests.
     */
    @After
    public void stopStub() {
        if (mStub != null) mStub.stop();
    }

    /**
     * A solid 40 by 30 PNG. The colour only makes the files differ, because the tests check that a
     * drawable was decoded, not its pixels.
     */
    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /** A ustar archive: entries are name, type ('0' file, '5' folder, ...), data; ends with two empty blocks. */
    private static byte[] tar(Object... e) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Arguments come in triples of name, type flag and data, so three files take nine
        // arguments and produce three header-and-data groups.
        for (int i = 0; i < e.length; i += 3) {
            byte[] h = new byte[512], data = (byte[]) e[i + 2];
            // These are the standard ustar offsets: name at 0, mode at 100, size at 124 as 11
            // octal digits, checksum at 148, type flag at 156 and magic at 257. Unwritten bytes
            // stay zero.
            put(h, 0, (String) e[i]);
            put(h, 100, "0000644");
            put(h, 124, String.format("%011o", data.length));
            // The checksum field must hold eight spaces while the sum is taken. The real value
            // then overwrites its first six bytes.
            put(h, 148, "        ");
            // The flag arrives boxed as a Character and is unboxed before the byte cast. In ustar,
            // '5' is a folder and '2' a symbolic link.
            h[156] = (byte) (char) (Character) e[i + 1];
            // "\000" is one octal NUL, so this writes "ustar", a NUL and the version "00", eight
            // bytes in all.
            put(h, 257, "ustar\00000");
            int sum = 0;
            // Masking with 0xff sums the header bytes unsigned.
            for (byte b : h) sum += b & 0xff;
            put(h, 148, String.format("%06o", sum));
            o.write(h, 0, 512);
            o.write(data, 0, data.length);
            // Pads the data to the next 512-byte boundary. For 1000 bytes, 1000 % 512 = 488, so 24
            // zero bytes follow. For an empty file, (512 - 0) % 512 = 0, so no data block is
            // written.
            o.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
        }
        o.write(new byte[1024], 0, 1024);
        return o.toByteArray();
    }

    private static void put(byte[] h, int pos, String s) {
        // No terminator is written; the zero-filled header supplies it. The names used are ASCII,
        // so s.length() equals the byte count.
        System.arraycopy(s.getBytes(), 0, h, pos, s.length());
    }

    private static File folder(Object... files) throws Exception {
        // Arguments are name and bytes pairs. With none, an empty temp folder is returned, which
        // tarUnpackingRules serves.
        File dir = Files.createTempDirectory("maps").toFile();
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(dir, (String) files[i]);
            // Creates intermediate folders, so a name such as "maps/ET1/x" lands in a subfolder.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), (byte[]) files[i + 1]);
        }
        return dir;
    }

    /** Main (sample maps_complete7) -> buttonMaps -> Maps. */
    private static Maps openMaps() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample event, complete maps");
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonMaps).getVisibility());
        AppDriver.click(main, R.id.buttonMaps);
        return AppDriver.next(main, Maps.class);
    }

    /** Maps settings button -> Linker: pick the type (1 folder, 2 http), type the address, Done. */
    private static void link(Maps maps, int type, String address) {
        AppDriver.click(maps, R.id.buttonSetting);
        AppDriver.link(maps, type, address, null);
    }

    /** The control of a station row: op 1 zoom, 2 complete, 3 angle, 4 circular, 5 show. */
    private static View row(Maps maps, int row, int op) {
        // For example, row 1 with op 5 gives 0x840000 + 0x100 + 5 = 0x840105, the Show control of
        // the second row.
        return maps.findViewById(0x840000 + row * 0x100 + op);
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown or the latest one is already dismissed, so a
        // test can assert that nothing was asked.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppDriver.idle();
    }

    private static String toast() {
        // Returns null when no toast was shown. The text sits in the app's custom toast layout,
        // not in the standard toast message.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.customToastText)).getText().toString();
    }

    /** Row's Show -> Marshal without a competitor; checks the task maps and the north arrow. */
    private static Marshal preview(Maps maps, int row, int tasks) {
        row(maps, row, 5).performClick();
        Marshal m = AppDriver.next(maps, Marshal.class);
        ViewGroup lay = m.findViewById(R.id.layoutMaps);
        assertEquals(tasks, lay.getChildCount());
        for (int i = 0; i < tasks; i++)
            assertNotNull(((ImageView) lay.getChildAt(i)).getDrawable());
        // Only the first map is visible at start; later ones appear on the next-map tap. With two
        // tasks the title starts "Task 1/2".
        assertEquals(View.VISIBLE, lay.getChildAt(0).getVisibility());
        assertNotNull(((ImageView) m.findViewById(R.id.imageArrow)).getDrawable());
        assertTrue(m.getTitle().toString().startsWith("Task 1/" + tasks));
        return m;
    }

    @Test
    public void settingsDoneRestoreAndBack() {
        Maps maps = openMaps();
        assertEquals("Done", ((TextView) maps.findViewById(R.id.buttonDone)).getText().toString());
        ((TextView) row(maps, 0, 1)).setText("150");
        ((TextView) row(maps, 1, 3)).setText("30");
        row(maps, 0, 2).performClick();
        row(maps, 1, 4).performClick();
        ((TextView) maps.findViewById(R.id.editScale)).setText("1:5000");
        ((TextView) maps.findViewById(R.id.editEquidist)).setText("5 m");
        maps.findViewById(R.id.radioPortrait).performClick();
        assertEquals(View.INVISIBLE, row(maps, 0, 3).getVisibility());   // complete map: no angle

        // Back with unsaved edits only shows a toast and keeps the screen, and the stored zoom is
        // still 0.
        maps.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        assertEquals("Press Done to save the changes", toast());
        assertFalse(maps.isFinishing());
        assertEquals(0, Dator.getInt(1261, 0));

        // Done stores every edit: the two typed numbers, three flags and both texts as typed.
        AppDriver.click(maps, R.id.buttonDone);
        assertEquals(150, Dator.getInt(1261, 0));
        assertEquals(30, Dator.getInt(1202, 1));
        assertTrue(Dator.getFlag(1211, 0) && Dator.getFlag(1209, 1) && Dator.getFlag(34));
        assertEquals("1:5000", Dator.getStr(1240));
        assertEquals("5 m", Dator.getStr(1219));

        ((TextView) row(maps, 0, 1)).setText("90");
        // Restore reloads the stored values, so the unsaved 90 returns to the saved 150.
        AppDriver.click(maps, R.id.buttonRestore);
        assertEquals("150", ((TextView) row(maps, 0, 1)).getText().toString());

        // Saved: Back no longer warns; the web maps are not loaded yet, so it asks, and No leaves.
        ShadowToast.reset();
        maps.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        assertNull(toast());
        assertEquals(maps.getString(R.string.maps_load_warn), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(maps.isFinishing());
    }

    @Test
    public void folderSourceIsUsedInPlaceAndPreviewed() throws Exception {
        // Maps for stations 1 and 2 plus a single description. The absent dsc-2.2.gif later
        // triggers the missing-file message, and maps.ini sets the scale and adds a station 3.
        File dir = folder("map-1.1.png", png(Color.RED), "map-2.1.png", png(Color.GREEN),
                "map-2.2.png", png(Color.BLUE), "dsc-2.1.gif", png(Color.YELLOW),
                "maps.ini", "[Maps]\nScale=1:7 500\n\n[Station 3]\nOn=1\nTasks=1\nLimit=120\n".getBytes());
        Maps maps = openMaps();
        int stations = Dator.getInt(1814);
        // Type 1 is a folder. The stored source gains a "file:" prefix and a trailing slash.
        link(maps, 1, dir.getPath());
        assertEquals("file:" + dir.getPath() + "/", Dator.getStr(1256));
        assertEquals("1:7 500", Dator.getStr(1240));                    // its .ini applied, Maps reopened
        assertTrue(maps.isFinishing());
        // Linking finished this Maps and started a fresh one that shows the new source.
        maps = AppDriver.next(maps, Maps.class);
        assertEquals(stations + 1, Dator.getInt(1814));                 // with the station it adds
        // The added station takes the next row index, which equals the old count.
        assertNotNull(row(maps, stations, 1));
        assertEquals("file:" + dir.getPath() + "/", ((TextView) maps.findViewById(R.id.textSourceURL)).getText());
        // Download is off for a folder source, whose files are used where they lie; checkMaps
        // already finds them.
        assertFalse(maps.findViewById(R.id.buttonDownload).isEnabled());
        assertTrue(Maps.checkMaps());

        // Row 1 is station 2, whose map-2.1 and map-2.2 give two tasks.
        Marshal m = preview(maps, 1, 2);
        // The first description exists and is shown. The second one's absence is reported in the
        // dialog.
        assertNotNull(((ImageView) ((ViewGroup) m.findViewById(R.id.layoutDescr)).getChildAt(0)).getDrawable());
        assertEquals("File " + dir.getPath() + "/dsc-2.2.gif does not exist!\n", message());
        assertTrue(m.getTitle().toString().contains("Scale=1:7 500"));
        Thread.sleep(310);                                              // Marshal drops taps under 300 ms
        AppDriver.click(m, R.id.buttonA);                               // next map
        assertEquals(View.VISIBLE, ((ViewGroup) m.findViewById(R.id.layoutMaps)).getChildAt(1).getVisibility());
        Thread.sleep(310);
        AppDriver.click(m, R.id.buttonA);                               // last task ends the preview
        assertTrue(m.isFinishing());
    }

    @Test
    public void unreadableDescriptionIsReported() throws Exception {
        // Here dsc-2.2.gif exists but holds four bytes of text, so decoding fails and the
        // read-failed message replaces the does-not-exist one.
        File dir = folder("map-1.1.png", png(Color.RED), "map-2.1.png", png(Color.GREEN),
                "map-2.2.png", png(Color.BLUE), "dsc-2.1.gif", png(Color.YELLOW), "dsc-2.2.gif", "junk".getBytes());
        Maps maps = openMaps();
        link(maps, 1, dir.getPath());
        preview(maps, 1, 2);
        assertEquals("File " + dir.getPath() + "/dsc-2.2.gif read failed!\n", message());
    }

    @Test
    public void webTarIsDownloadedUnpackedAndPreviewed() throws Exception {
        // A folder entry plus three maps, all under the race-id folder, in an archive named after
        // the race id.
        File root = folder("maps_complete7.tar", tar("./maps_complete7/", '5', new byte[0],
                "./maps_complete7/map-1.1.png", '0', png(Color.RED),
                "./maps_complete7/map-2.1.png", '0', png(Color.GREEN),
                "./maps_complete7/map-2.2.png", '0', png(Color.BLUE)));
        mStub = WebStub.start(0, root);
        Maps maps = openMaps();
        // Type 2 takes an address without the "http:" scheme. $race_id resolves to maps_complete7,
        // naming the only file the stub serves.
        link(maps, 2, mStub.getBaseUrl().substring("http:".length()) + "/$race_id.tar");
        // Nothing has been downloaded yet, so checkMaps fails.
        assertFalse(Maps.checkMaps());
        AppDriver.click(maps, R.id.buttonDownload);
        // The download finishes asynchronously. The pause lets it complete before idle delivers
        // the report dialog.
        Thread.sleep(300);
        AppDriver.idle();
        // The folder entry is made but not counted, so only three files are reported.
        assertEquals("Saved 3 files.", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The archive stays as tmp.maps.tar in storage, and its files land in storage maps/ with
        // the race-id folder stripped.
        File mapsDir = new File(Dator.getStr(48), "maps");
        assertTrue(new File(Dator.getStr(48), "tmp.maps.tar").isFile());
        assertTrue(new File(mapsDir, "map-2.2.png").isFile());
        assertTrue(Maps.checkMaps());
        preview(maps, 1, 2);
    }

    /** Downloads tar after tar on one Maps screen and returns the message shown. */
    private String download(Maps maps, byte[] tar) throws Exception {
        // Overwrites m.tar, so the same linked address returns a new archive on each call.
        Files.write(new File(mStub.getFolder(), "m.tar").toPath(), tar);
        AppDriver.click(maps, R.id.buttonDownload);
        Thread.sleep(300);
        AppDriver.idle();
        return message();
    }

    @Test
    public void tarUnpackingRules() throws Exception {
        mStub = WebStub.start(0, folder());
        Maps maps = openMaps();
        link(maps, 2, mStub.getBaseUrl().substring("http:".length()) + "/m.tar");
        File mapsDir = new File(Dator.getStr(48), "maps");
        String tarError = maps.getString(R.string.maps_tar_error);
        byte[] big = new byte[1000];
        // Each byte is (byte) i, so positions differ; byte 999 reads (byte) 999, which is -25.
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;

        // A link entry fails the whole archive, even after a valid file.
        assertEquals(tarError, download(maps, tar("map-1.1.png", '0', big, "link", '2', new byte[0])));
        // A name leading out of the maps folder is refused, and nothing is written beside the
        // folder.
        assertEquals(tarError, download(maps, tar("../escaped.png", '0', big)));
        assertFalse(new File(Dator.getStr(48), "escaped.png").exists());
        byte[] cut = tar("map-1.1.png", '0', big);
        // 700 bytes keep the 512-byte header but only 188 of the 1000 data bytes, so the truncated
        // archive fails.
        assertEquals(tarError, download(maps, java.util.Arrays.copyOf(cut, 700)));
        // With m.tar gone the request fails, and the exception name appears in the message.
        new File(mStub.getFolder(), "m.tar").delete();
        AppDriver.click(maps, R.id.buttonDownload);
        Thread.sleep(300);
        AppDriver.idle();
        assertTrue(message().contains("FileNotFoundException"));

        // An empty file has no data block, so the next entry is still unpacked.
        assertEquals("Saved 2 files.", download(maps, tar("empty.txt", '0', new byte[0], "map-1.1.png", '0', big)));
        assertTrue(new File(mapsDir, "empty.txt").isFile());
        assertEquals(1000, new File(mapsDir, "map-1.1.png").length());

        // "./" and the race-id folder are stripped, folders made, data cut at its size, old content
        // wiped; the .ini in the archive is applied when the report is confirmed.
        Files.write(new File(mapsDir, "old.png").toPath(), big);
        assertEquals("Saved 2 files.", download(maps, tar("./maps_complete7/sub/", '5', new byte[0],
                "./maps_complete7/sub/map-1.1.png", '0', big, "maps_complete7/maps.ini", '0',
                "[Maps]\nEquidist=1 m\n".getBytes())));
        assertFalse(new File(mapsDir, "old.png").exists());
        // Data is cut at the header's size: 1000 bytes are kept, not the 1024 of the padded
        // blocks.
        assertEquals(1000, Files.readAllBytes(new File(mapsDir, "sub/map-1.1.png").toPath()).length);
        assertEquals((byte) 999, Files.readAllBytes(new File(mapsDir, "sub/map-1.1.png").toPath())[999]);
        // Confirming the report applies the archive's maps.ini and closes Maps.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 m", Dator.getStr(1219));
        assertTrue(maps.isFinishing());
    }

    @Test
    public void mapFileNamingRules() throws Exception {
        AppDriver.loadSample(AppDriver.startMain(), "Sample event, separate maps");
        // Holds a png and a gif of map 3.2, a png of map 4.1, and station folders under map/,
        // maps/ and E9, each made by its one-byte file x.
        File dir = folder("map-3.2.png", png(Color.RED), "map-3.2.gif", png(Color.RED), "map-4.1.png", png(Color.RED),
                "map/E-TempO-1/x", new byte[1], "maps/ET1/x", new byte[1], "E9/x", new byte[1]);
        String d = dir.getPath() + "/";
        assertEquals(d + "map-3.2.gif", Maps.getMapFile(d, 3, 2, true).getPath());   // gif before png
        assertEquals(d + "map-4.1.png", Maps.getMapFile(d, 4, 1, true).getPath());
        assertNull(Maps.getMapFile(d, 4, 2, true));
        // The description name is built even though no such file exists.
        assertEquals(d + "dsc-4.2.gif", Maps.getDescrFilename(d, 4, 2));

        // Race folder: the race-id subfolder when present; web sources use <storage>/maps/.
        assertEquals(d + "E9/", Maps.getRaceDir("file:" + dir.getPath(), "E9"));
        // E9 resolves to its subfolder with or without a trailing slash on the source. E1 has no
        // folder, so the source folder itself is returned.
        assertEquals(d, Maps.getRaceDir("file:" + d, "E1"));
        assertEquals(Dator.getStr(48) + "maps/", Maps.getRaceDir("https://x/m.tar", "E9"));
        assertNull(Maps.getRaceDir("none:", "E9"));

        // Station folder: map/ (before maps/), then the class name (before its code).
        assertEquals(d + "map/E-TempO-1/", Maps.getStatDir(d, 0));
        // File.delete removes only empty folders, so x goes first. The lookup then falls back to
        // map/ itself.
        new File(d + "map/E-TempO-1/x").delete();
        new File(d + "map/E-TempO-1").delete();
        assertEquals(d + "map/", Maps.getStatDir(d, 0));
        // With map/ gone, maps/ is searched and the ET1 folder is found.
        new File(d + "map").delete();
        assertEquals(d + "maps/ET1/", Maps.getStatDir(d, 0));
    }
}
