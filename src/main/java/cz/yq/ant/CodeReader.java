package cz.yq.ant;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts a barcode scanner app through zxing's IntentIntegrator.
 */
public class CodeReader extends IntentIntegrator {
    public CodeReader(Activity activity) {
        super(activity);
    }
}
