package cz.yq.ant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Drives the app as a user would: starts Main, follows the activities it starts, hands results back. */
final class AppDriver {
    private AppDriver() {}

    /**
     * Ends the app's process as the system does (its static data goes); the next Main starts from
     * the stored preferences alone. Also isolates tests, which share one process.
     */
    static void kill() {
        try {
            java.lang.reflect.Field f = Dator.class.getDeclaredField("mShPref");
            f.setAccessible(true);
            f.set(null, null);
            f = Dator.class.getDeclaredField("mReady");
            f.setAccessible(true);
            f.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as a new process would: what an earlier test or run left in static data is gone. */
    static Main startMain() {
        kill();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Lets posted and delayed work (handlers, AsyncTasks) run. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the activity that 'from' asked for last, which must be of class cls. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + cls.getSimpleName() + " started, got " + intent);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // Started for a result: the child sees its caller (getCallingActivity), as on a phone.
        ShadowActivity.IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
        if (r != null && r.intent.filterEquals(intent))
            shadowOf(c.get()).setCallingActivity(from.getComponentName());
        return c.setup().get();
    }

    /** Hands the finished child's result back to its caller, as the system does. */
    static void returnTo(Activity parent, Activity child) {
        idle();
        Intent started = shadowOf(parent).peekNextStartedActivityForResult() != null
                ? shadowOf(parent).getNextStartedActivityForResult().intent : child.getIntent();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** In the Linker that from has just opened: link type at spinner position type, address, charset (null: as is), Done. */
    static void link(Activity from, int type, String address, String charset) {
        Linker linker = next(from, Linker.class);
        ((android.widget.Spinner) linker.findViewById(R.id.spinnerType)).setSelection(type);
        idle();
        ((TextView) linker.findViewById(R.id.editURL)).setText(address);
        if (charset != null)
            ((TextView) linker.findViewById(R.id.editCharset)).setText(charset);
        click(linker, R.id.buttonDone);
        returnTo(from, linker);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        v.performClick();
        idle();
    }

    /** Finds a visible view in the tree whose text equals or starts with text. */
    static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Main -> Sample race -> RaceList -> pick the sample whose name starts with raceName -> loaded in Main. */
    static Main loadSample(Main main, String raceName) {
        click(main, R.id.buttonSample);
        RaceList list = next(main, RaceList.class);
        View row = findText(list.findViewById(R.id.layoutRaceList), raceName);
        if (row == null) throw new AssertionError(raceName + " not listed");
        row.performClick();
        idle();
        shadowOf(main).receiveResult(new Intent(main, RaceList.class).putExtra("x", 0), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        resume(main);
        idle();
        return main;
    }

    /** As the system does after handing a child's result back: the caller's onResume runs again. */
    static void resume(Activity a) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }
}
