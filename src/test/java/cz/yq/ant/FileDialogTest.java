/*
 * Walks FileDialog from two screens using MiscScreensTest helpers. From Preferences it browses,
 * makes a new folder and selects it as storage, and Reset brings back the default. From Race's
 * Linker it browses to an INI file that Race then loads. row taps a list entry through the parent
 * of the text that names it.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static cz.yq.ant.MiscScreensTest.answer;
import static cz.yq.ant.MiscScreensTest.menu;
import static cz.yq.ant.MiscScreensTest.tap;
import static cz.yq.ant.MiscScreensTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** FileDialog chooses a folder (Preferences) and a file (Linker). */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

    /** Taps the row whose name starts with name. */
    static void row(FileDialog fd, String name) {
        ((View) AppDriver.findText(fd.findViewById(R.id.fdLinearLayoutList), name).getParent()).performClick();
        // Idles so FileDialog shows the new path and list before the caller checks them.
        AppDriver.idle();
    }

    @Test
    public void preferencesBrowseMakesAndChoosesFolderThenResetRestoresDefault() {
        Main main = AppDriver.startMain();
        // Kept before any change, so the later Reset can be compared with it.
        String storage = Dator.getStr(48);
        Preferences p = menu(main, R.id.action_preferences, Preferences.class);
        tap(p, "Browse");
        FileDialog fd = AppDriver.next(p, FileDialog.class);
        assertEquals(new File(storage).getPath(), text(fd, R.id.path));
        // The create row stays hidden until New is pressed.
        assertEquals(View.GONE, fd.findViewById(R.id.fdLinearLayoutCreate).getVisibility());
        row(fd, "pub/");
        AppDriver.click(fd, R.id.fdButtonNew);
        ((TextView) fd.findViewById(R.id.fdEditTextFile)).setText("event");
        // Create makes the folder and moves into it.
        AppDriver.click(fd, R.id.fdButtonCreate);
        File made = new File(storage, "pub/event");
        assertTrue(made.isDirectory());
        assertEquals(made.getPath(), text(fd, R.id.path));
        AppDriver.click(fd, R.id.fdButtonSelect);
        AppDriver.returnTo(p, fd);
        // Select hands the folder back to Preferences' storage field.
        assertEquals(made.getPath(), text(p, R.id.editStorage));
        AppDriver.click(p, R.id.buttonDone);
        // Done saves the path with a trailing "/" added.
        assertEquals(made.getPath() + "/", Dator.getStr(48));
        // Storage subfolders such as ini are made in the new folder.
        assertTrue(new File(made, "ini").isDirectory());

        // Reset shows the default folder again and Done keeps it
        p = menu(main, R.id.action_preferences, Preferences.class);
        tap(p, "Reset");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The default folder, as read before any change, is shown again.
        assertEquals(storage, text(p, R.id.editStorage));
        AppDriver.click(p, R.id.buttonDone);
        assertEquals(storage, Dator.getStr(48));
    }

    @Test
    public void typedStorageFolderIsSavedByDone() {
        Main main = AppDriver.startMain();
        File typed = new File(Dator.getStr(48), "typed");
        typed.mkdirs();
        Preferences p = menu(main, R.id.action_preferences, Preferences.class);
        ((TextView) p.findViewById(R.id.editStorage)).setText(typed.getPath());
        AppDriver.click(p, R.id.buttonDone);
        // A typed path gets the same trailing "/" as a browsed one.
        assertEquals(typed.getPath() + "/", Dator.getStr(48));
    }

    @Test
    public void linkerBrowsesToIniFile() throws Exception {
        Main main = AppDriver.startMain();
        File ini = new File(Dator.getStr(48), "ini/club.ini");
        // A copy of the sample whose ID is club.
        Files.write(ini.toPath(), Samples.sample.replace("ID=sample", "ID=club").getBytes("UTF-8"));
        Race race = menu(main, R.id.action_race, Race.class);
        tap(race, "Source");
        Linker l = AppDriver.next(race, Linker.class);
        ((Spinner) l.findViewById(R.id.spinnerType)).setSelection(2);
        AppDriver.idle();
        AppDriver.click(l, R.id.buttonBrowse);
        FileDialog fd = AppDriver.next(l, FileDialog.class);
        assertEquals(ini.getParent(), text(fd, R.id.path));
        // Select stays disabled until a file is tapped.
        assertFalse(fd.findViewById(R.id.fdButtonSelect).isEnabled());
        row(fd, "club.ini");
        AppDriver.click(fd, R.id.fdButtonSelect);
        AppDriver.returnTo(l, fd);
        // The link is split between the fixed head and the editable rest.
        assertEquals("file:" + ini.getPath(), text(l, R.id.textURLHead) + text(l, R.id.editURL));
        AppDriver.click(l, R.id.buttonDone);
        assertEquals("file:" + ini.getPath(), shadowOf(l).getResultIntent().getStringExtra("URL"));
        AppDriver.returnTo(race, l);
        // Confirms loading the linked file; Dator then holds club, the ID from the file.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("club", Dator.getStr(1423));
    }
}
