/*
 * Lets the user choose where the race's ini file comes from and reports the choice as the activity
 * result. Each download button writes a URL template containing $race_id under Dator key 856 and
 * returns RESULT_OK. The local button writes a file-name template and returns RESULT_LOCAL, and
 * the manual button writes nothing and returns RESULT_MANUAL.
 */
package cz.yq.ant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SourceList extends AntActivity {
    /**
     * Both custom codes start at RESULT_FIRST_USER, so they never collide with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_LOCAL = RESULT_FIRST_USER;
    public static final int RESULT_MANUAL = RESULT_FIRST_USER + 1;

    private static final String NAME = SourceList.class.getSimpleName();
    private static int smCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!startCreation(NAME, ++smCounter)) {
            return;
        }
        setAppLocale();
        setResources(R.layout.activity_source_list, R.menu.menu_null);
        setTitle(R.string.source_list_title);
        log(4, "Creating Source List Activity");
    }

    public void actionSelect(View v) {
        int res = RESULT_CANCELED;
        log(3, "Select button pressed");
        int id = v.getId();
        if (id == R.id.buttonANT) {
            Dator.setData(856, "https://first.example/download-ini.cgi?id=$race_id");
            res = RESULT_OK;
        } else if (id == R.id.buttonTOP) {
            Dator.setData(856, "https://second.example/api/ant/generate-ini?id=$race_id");
            res = RESULT_OK;
        } else if (id == R.id.buttonPreO) {
            Dator.setData(856, "https://preoresultat.se/ANT/download.php?c_id=$race_id");
            res = RESULT_OK;
        } else if (id == R.id.buttonLocal) {
            Dator.setData(856, "ini:cfg.$race_id.ini");
            res = RESULT_LOCAL;
        } else if (id == R.id.buttonManual) {
            res = RESULT_MANUAL;
        }
        // Any other view keeps RESULT_CANCELED and leaves key 856 unchanged.
        setRes(res);
        finish("return");
    }

    /**
     * Opens this activity from src after 100 ms on the main thread. The request code is the
     * SourceList position in Utility.Mod, so src can tell this result apart from others.
     */
    static void start(final AntActivity src) {
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                Intent intent = new Intent(src, SourceList.class);
                src.startActivityForResult(intent, Utility.Mod.SourceList.ordinal());
            }
        };
        h.postDelayed(r, 100);
    }
}
