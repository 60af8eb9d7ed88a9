/*
 * Runs off the UI thread to turn a base URL, project and file name into a result string for the
 * calling activity. The link type of the base URL picks the branch: return the URL itself, return
 * the local path, write a built-in sample to the local file, or download the URL into it. mErr
 * records whether the result is a path or URL, or an error message, and onPostExecute hands both
 * to the caller's postLoad. The caller is held weakly, and nothing is delivered once it has been
 * collected.
 */
package cz.yq.ant;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

/** Asynchronous task to load given file from given source
 */
public class LoadFile extends AsyncTask<String, Integer, String> {

    private static final String NAME = "HelpDialog";
    private static int smCounter = 0;
    /**
     * Weak, so a running task does not keep a finished activity alive.
     */
    private WeakReference<AntActivity> mCaller;

    private int mInstance;
    /**
     * Starts true; only the success paths clear it, so the default branch reports an error with a
     * null result.
     */
    private boolean mErr;

    @Override
    protected void onPreExecute() {
    }

    public LoadFile(AntActivity iaCaller) {
        mErr = true;
        mInstance = ++smCounter;
        mCaller = new WeakReference<>(iaCaller);
    }

    /**
     * Formats are prefixed with NAME and the instance number, and output happens only when the
     * level is enabled.
     */
    private static void log(int level, int ai, String fmt, Object... par) {
        if (Logs.isLevelOn(level))
            Logs.println(level, "YQ-ANT",
                    String.format("%s[%d]: %s", NAME, ai, fmt), par);
    }

    private void log(int level, String fmt, Object... par) {
        log(level, mInstance, fmt, par);
    }

    @Override
    protected String doInBackground(String... par) {
        // Expects three parameters in this order: base URL, project, file name.
        String baseurl = par[0];
        String project = par[1];
        String filename = par[2];
        String subdir = "";
        // Files ending in .ini are stored in an ini/ subdirectory of the Dator directory, which is
        // created if absent.
        if (filename.endsWith(".ini"))
            subdir = "ini/";
        String url = Linker.doSubstURL(baseurl, project);
        log(Log.VERBOSE, "Trying to open '%s' in background", url);

        int linktype = Linker.getLinkType(baseurl);
        String dname = Dator.getStr(48);
        // Prepare path subdirectory if needed
        if (!subdir.isEmpty()) {
            dname += subdir;
            File dir = new File(dname);
            if (!dir.exists())
                dir.mkdir();
        }
        String fname = dname + filename;
        String error = "";

        switch (linktype) {
        case 3:
            mErr = false;
            return url;
        case 4:
            mErr = false;
            return fname;
        case 2:  // "sample"
            // An empty sample list is loaded once, then the count is read again.
            if (Dator.getInt(1414) == 0)
                RaceList.loadSampleList();
            int sampcount = Dator.getInt(1414);
            // Find sample with that name
            int isamp = 0;
            if (sampcount == 0) {
                // Internal error -- we've just loaded the sample list!
                mErr = true;
                return "Internal error: No samples found";
            }
            // Case-insensitive linear search over sample names; isamp equals sampcount when
            // nothing matches.
            for (; isamp < sampcount; isamp++)
                if (project.equalsIgnoreCase(Dator.getStr(1423, isamp)))
                    break;
            // When the caller is already gone, null is returned, since the localized message needs
            // it as a Context.
            if (isamp == sampcount) {
                mErr = true;
                AntActivity caller = mCaller.get();
                // The calling activity may be gone already; nobody will read the result then
                if (caller == null)
                    return null;
                return String.format(caller.getString(R.string.ini_err_sample_not_found), project);
            }
            try {
                log(Log.DEBUG, "Trying to write file %s", fname);
                PrintWriter outp = new PrintWriter(fname);
                // The sample text at the matching index is written as the file's contents.
                outp.println(Samples.maSamples[isamp]);
                outp.close();
                mErr = false;
                return fname;
            } catch (Exception e) {
                mErr = true;
                log(Log.ERROR, "File '%s' creation failed!\n%s", fname, e);
                e.printStackTrace();
                return "Cannot create file '" + fname + "'!";
            }
        case 5:
        case 6:
            // An empty string from the download means success, and the local path is returned.
            error = doDownloadFile(url, fname);
            mErr = !error.isEmpty();
            if (mErr)
                return error;
            else
                return fname;
        default:
            return null;
        }
    }

    /**
     * Copies the URL stream into the file in 10000-byte chunks and returns an empty string, or the
     * exception's text when anything fails.
     */
    private String doDownloadFile(String iaUrl, String iaFile) {
        byte[] buf = new byte[10000];
        InputStream inpr = null;
        FileOutputStream outs = null;
        try {
            log(Log.DEBUG, "Trying to open URL %s", iaUrl);
            inpr = Utility.getInputStream(iaUrl, null, null);
            log(Log.DEBUG, "Trying to write file %s", iaFile);
            File file = new File(iaFile);
            outs = new FileOutputStream(file);
            int totalsize = 0;
            int bytesread;
            while ((bytesread = inpr.read(buf)) != -1) {
                totalsize += bytesread;
                outs.write(buf, 0, bytesread);
            }
            outs.close();
            log(Log.DEBUG, "Written %d bytes to file %s.", totalsize, iaFile);
            inpr.close();
            return "";
        } catch (Exception e) {
            log(Log.ERROR, "File '%s' download failed!", iaUrl);
            log(Log.ERROR, e.toString());
            e.printStackTrace();
            return e.toString();
        } finally {
            // Covers the paths where an exception skipped the explicit closes; either stream may
            // still be null here if opening failed.
            Utility.closeQuietly(outs);
            Utility.closeQuietly(inpr);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        AntActivity caller = mCaller.get();
        // The calling activity may be gone already
        if (caller != null)
            caller.postLoad(mErr, result);
    }

}
