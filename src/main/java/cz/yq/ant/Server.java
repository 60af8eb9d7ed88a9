/*
 * Runs a small HTTP-style server inside the activity, on port 1968, and shows what happens on
 * screen. ServerThread accepts connections and starts one CommunicationThread for each client.
 * That thread reads the request line and branches on it. A POST uploads a result or log file,
 * which is saved under storage. GET /HEALTH shows a device report, and GET /AMS requests either
 * update the shooting-range targets or return the start list or configuration. Background threads
 * never touch views directly: they post updateUIThread runnables to mMsgHandler. Start opens the
 * socket, while stop or destroy closes it and hands off any pending results.
 */
package cz.yq.ant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Server extends AntActivity {
  private static final String NAME = "Server";
  /**
   * Incremented on every onCreate and passed to startCreation together with NAME.
   */
  private static int smCounter = 0;
  private static final int SERVERPORT = 1968;
  /**
   * Used both to bind the socket and to show the address; the shown code never changes it from
   * SERVERPORT.
   */
  private int mServerPort = SERVERPORT;
  // Screen off timeout in seconds (3 hours)
  private static final int SCREEN_OFF_VAL = 10800;

  private Thread mServerThread = null;
  private ServerSocket mServerSocket = null;
  private Handler mMsgHandler;
  private ScrollView mScroll;
  private TextView mReportView;
  private CheckBox mResMasterView;
  private CheckBox mShootingRangeView;
  /**
   * Always ends in a blank line. updateUIThread drops the final character before appending, so
   * each message sits just above the trailing newline.
   */
  private String mReport = "\n\n";
  private String mRaceID, mRaceDate, mResFile, mServerAddr, mAnswers, mCompetitor;
  /**
   * mResPending counts saved records not yet confirmed as uploaded. mResLast is the size of the
   * latest save, which a successful upload subtracts. A chunk value of 1 makes each save start an
   * upload at once.
   */
  private int mResPending, mResChunk, mResLast;
  private boolean mShootingRange;

  private TextView mCompetitorView;
  private Chronometer mChronometer;
  private ImageView mTargets[];
  /**
   * mTasks stays 6 until doBuildTargets copies the station's task count. mTargets is indexed from
   * 1, so slot 0 is never used.
   */
  private int mSectIdx, mNum, mTasks = 6;
  private boolean mTimerStarted;

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // When startCreation refuses, none of the view lookups below run, so the activity is left
    // unconfigured.
    if( ! startCreation(NAME,++smCounter) )
      return;

    setCurLocale();
    setResources(R.layout.activity_server, R.menu.menu_null);
    setTitle(R.string.action_server);
    log(3,"Creating Activity as %s","",this);
    boolean auth = getParamFlag("Authorized",false);
    setAuthorization(auth);
    mMsgHandler = new Handler();
    mServerSocket = null;
    mScroll = (ScrollView)findViewById(R.id.scrollView);
    mResMasterView = (CheckBox)findViewById(R.id.checkResultsMaster);
    mShootingRangeView = (CheckBox)findViewById(R.id.checkShootingRange);
    mChronometer = (Chronometer)findViewById(R.id.chronometer);
    mReportView = ((TextView)findViewById(R.id.textReport));
    mCompetitorView = ((TextView)findViewById(R.id.textCompetitor));
    Utility.setHorizontalScrolling(mReportView);
    mRaceID = Dator.getStr(1423);
    mRaceDate = Dator.getStr(1415);
    mResChunk = Dator.getInt(1514);

    setRequestedOrientation(Utility.isLandscape(this)?
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    // 10800 s * 1000 = 10,800,000 ms, which is three hours.
    increaseScreenOffTimeout(SCREEN_OFF_VAL*1000);
    findViewById(R.id.textRecords).setVisibility(View.INVISIBLE);
    findViewById(R.id.layoutShootingRange).setVisibility(View.GONE);

    mServerAddr = Utility.getLocalIpAddress();
    // Without an address the start button is hidden and stop is shown, so the user can only reset
    // through actionStop.
    if( mServerAddr == null ) {
      addMessage(6, "No IP address for server!");
      Utility.setVisibility(this, R.id.buttonStart, View.GONE);
      Utility.setVisibility(this, R.id.buttonStop, View.VISIBLE);
      Utility.setText(this, R.id.textServerAddress, "");
    } else
      Utility.setText(this, R.id.textServerAddress,
        getString(R.string.server_address) + ": " + mServerAddr + "\n" +
          getString(R.string.server_port) + ": " + mServerPort);
    createZoomHandler(findViewById(R.id.buttonZoom),mReportView);
  }

  @Override
  protected void preZoom(){ Utility.postScrollBottom(mScroll); }

  @Override
  protected void onDestroy(){
    // Closing the socket and dispatching pending results must happen before the activity is torn
    // down.
    doStop();
    resetScreenOffTimeout();
    super.onDestroy();
  }

  /**
   * Requires mTargets to be built. It zeroes and stops the chronometer and shows the competitor
   * and empty images for targets 1..mTasks. It does not reset mTimerStarted.
   */
  private void clearTarget() {
    mCompetitorView.setText(mCompetitor);
    mChronometer.setBase(SystemClock.elapsedRealtime());
    mChronometer.stop();
    for( int i=1; i<=mTasks; i++ ){
      mTargets[i].setImageResource(R.drawable.tr_target_empty);
      mTargets[i].setBackgroundColor(0);
    }
  }

  /**
   * Uses the first sector that is on and has a nonzero Num. It copies that sector's task count and
   * answers, then adds mTasks image views to layoutStation. The answers string must hold at least
   * mTasks characters, because showEvent reads character t-1 for task t. Returns false when no
   * sector qualifies.
   */
  private boolean doBuildTargets() {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    // Converts 10 dp to pixels for the screen density; at density 2.0 this gives 20 px of margin
    // on each side.
    int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
    lp.setMargins(padding, padding, padding, padding);
    ViewGroup layout = (ViewGroup)findViewById(R.id.layoutStation);
    for(int n=Dator.getInt(1814),i=0;i<n;i++) {
      SectorData sd = Dator.getSector(2,i);
      if( sd != null && sd.On && sd.Num != 0 ) {
        mNum = sd.Num;
        mTasks = sd.Tasks;
        if( sd.mAnswers.length() < mTasks ) {
          addMessage(6, "Not enough correct answers set for station " +
            sd.Num + "!");
          return false;
        }
        mAnswers = sd.mAnswers;
        mTargets = new ImageView[mTasks+1];
        for( int j = 1; j <= mTasks; j++ ) {
          ImageView iv = new ImageView(this);
          iv.setLayoutParams(lp);
          iv.setImageResource(R.drawable.tr_target_empty);
          mTargets[j] = iv;
          layout.addView(iv);
        }
        return true;
      }
    }
    addMessage(6, "No station activated!");
    return false;
  }

  public void actionStart(View view) {
    // Stores the master flag before starting; onResume reads it back into the checkbox.
    Dator.setData(1528, mResMasterView.isChecked());
    mShootingRange = mShootingRangeView.isChecked();

    log(3, "Button START pressed");
    Utility.setVisibility(this, R.id.layoutOptions, View.GONE);
    mReportView.setVisibility(View.VISIBLE);
    if( mShootingRange ) {
      // On failure the method returns before the socket opens, with the options already hidden;
      // the error is reported through addMessage.
      if( ! doBuildTargets() )
        return;
      findViewById(R.id.textRecords).setVisibility(View.GONE);
      mReportView.setVisibility(View.GONE);
      findViewById(R.id.layoutShootingRange).setVisibility(View.VISIBLE);
      findViewById(R.id.buttonZoom).setVisibility(View.GONE);
      mTimerStarted = false;
    } else {
      findViewById(R.id.textRecords).setVisibility(View.VISIBLE);
      findViewById(R.id.buttonZoom).setVisibility(View.VISIBLE);
    }

    try {
      log(3, "Opening socket on address %s port %d", mServerAddr, mServerPort);
      // Binds on every interface at mServerPort. An IOException, for example when the port is in
      // use, lands in the catch, which leaves the stop button for a reset.
      mServerSocket = new ServerSocket(mServerPort);
      Utility.setText(this, R.id.textRecords, getString(
        R.string.server_records_to_upload) + " 0");
      Utility.setVisibility(this, R.id.buttonStart, View.GONE);
      Utility.setVisibility(this, R.id.buttonStop, View.VISIBLE);
      log(3, "Server socket on port %d opened, starting listening thread",
        mServerPort);
      // The accept loop blocks, so it runs off the main thread.
      mServerThread = new Thread(new ServerThread());
      mServerThread.start();
    } catch( IOException e ) {
      log(6, "Socket creation failed: %s", e.getMessage());
      e.printStackTrace();
      addMessage(6, "Cannot create server: " + e.getMessage());
      Utility.setVisibility(this, R.id.buttonStop, View.VISIBLE);
    }
  }

  @Override
  protected void onResume(){
    super.onResume();
    mResMasterView.setChecked(Dator.getFlag(1528));
  }

  public void actionStop(View view) {
    log(3, "Button STOP pressed");
    doStop();
    // Rebuilds the activity so a fresh onCreate restores the initial layout.
    recreate();
  }

  /**
   * Opens Results and passes the authorization flag. back decides whether a result is expected;
   * doStop passes false.
   */
  private void dispatchResults(boolean back) {
    log(3, "Result upload chunk size: %d",mResChunk);
    Intent intent = new Intent(this, Results.class);
    intent.putExtra("Authorized",mAuthorized);
    if( back )
      startActivityForResult(intent,Utility.Mod.Results.ordinal());
    else
      startActivity(intent);
  }

  private void doStop() {
    log(2,"Stopping server");
    try {
      // Interrupting alone does not wake a blocked accept(). Closing the socket makes accept()
      // throw, which ends ServerThread's loop.
      if( mServerThread != null )
        mServerThread.interrupt();
      if( mServerSocket != null )
        mServerSocket.close();
    } catch( IOException e ) {
      log(6,"Cannot close server socket: " + e.getMessage());
      e.printStackTrace();
    }
    // Unconfirmed records are handed to the Results screen when the server stops, and the counter
    // is reset.
    if( mResPending > 0 ) {
      dispatchResults(false);
      mResPending = 0;
    }
  }

  /**
   * Synchronized on the activity because several CommunicationThreads may save at once and they
   * share mResFile, mResPending and mResLast. The buffer is appended to the file, with the class
   * string as a header argument when the sector has a class. For example, ResCount 10 plus 5 new
   * records logs 15, adds 5 to mResPending and sets mResLast to 5.
   */
  private synchronized boolean saveResFile(String filename, SectorData sector, int records,
                              StringBuilder buffer){
    mResFile = filename;
    try {
      PrintWriter writer;
      writer = Utility.openResultFile(mResFile, true,
        (sector!=null)&&(sector.Class!=-1)?Dator.getStr(230, sector.Class):"");
      writer.write(buffer.toString());
      writer.close();
      int total;
      if( sector != null ) {
        total = sector.ResCount + records;
        sector.ResCount = total;
      } else
        total = records;
      mResPending += records;
      mResLast = records;
      addMessage(4, records + " record(s) saved.");
      log(3, "Result file %s saved, file size: %d record(s)",
         mResFile, total);
      // With a chunk size of 1, each saved upload is forwarded immediately.
      if( mResChunk == 1 )
        doUpload();
      return true;
    } catch( IOException e ) {
      addMessage(6,"Cannot save results: " + e.getMessage());
      log(6,"Cannot write result file!");
      log(6,e.toString());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Same append-and-report pattern as saveResFile, but with no record counting or upload. size is
   * the buffer length in characters.
   */
  private synchronized boolean saveLogFile(String filename, int size, StringBuilder buffer){
    mResFile = filename;
    try {
      PrintWriter writer;
      writer = Utility.openOutputFile(mResFile, true, null);
      writer.write(buffer.toString());
      writer.close();
      addMessage(4, size + " bytes saved.");
      log(3, "Log file %s saved, file size: %d bytes",
        mResFile, size);
      return true;
    } catch( IOException e ) {
      addMessage(6,"Cannot save logfile: " + e.getMessage());
      log(6,"Cannot write log file!");
      log(6,e.toString());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Passes only the name after the last '/', so ".../res/a.txt" becomes "a.txt". It uses the file
   * named by the latest save in mResFile.
   */
  public void doUpload(){
    Intent intent = new Intent(this, Upload.class);
    Bundle bundle = new Bundle();
    bundle.putString("Filename1",
      mResFile.substring(mResFile.lastIndexOf('/')+1));
    bundle.putInt("Count",1);
    bundle.putInt("Automatic", mResChunk);
    intent.putExtras(bundle);
    startActivityForResult(intent,Utility.Mod.Upload.ordinal());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    log(4, "Returned from req=%s, res=%d", Utility.Mod.Name(requestCode), resultCode);
    // Result code 1 from Upload counts as success. Only mResLast is subtracted, which is the size
    // of the most recent save.
    if( requestCode == Utility.Mod.Upload.ordinal() && resultCode == 1 ) {
      synchronized( this ) {
        mResPending -= mResLast;
      }
      Utility.setText(this, R.id.textRecords, "Records to upload:  " + mResPending);
    }
  }

  /**
   * Callable from any thread; the text change itself runs on the handler's thread.
   */
  private void addMessage(int lev, String msg){
    mMsgHandler.post(new updateUIThread(lev, msg));
  }

  private void addSeparator(){
    mMsgHandler.post(new updateUIThread());
  }

  /**
   * Shows the name found for the start number, or the raw start number when the lookup returns -1.
   */
  private void identifyCompetitor(String startNum){
    int idx = Dator.searchArray(331, startNum);
    if( idx != -1 )
      mCompetitor = Dator.getStr(330, idx);
    else
      mCompetitor = startNum;
  }

  /**
   * Parses key=value items. times= and unknown keys are ignored, and a bad number throws
   * NumberFormatException to the caller. For example, answers="A,C" gives t=2, so an[1]="C" is
   * compared case-insensitively with character 1 of mAnswers and target 2 turns green or red. Once
   * t reaches mTasks the chronometer stops.
   */
  private boolean showEvent(String params[]){
    int task = 0, num = 0;
    String answers = null;
    for(int i=0;i<params.length;i++) {
      if( params[i].startsWith("startnum=") )
        identifyCompetitor(params[i].substring(9));
      else
      if( params[i].startsWith("task=") )
        task = Integer.parseInt(params[i].substring(5));
      else
      if( params[i].startsWith("answers=") )
        answers = params[i].substring(8);
      else
      if( params[i].startsWith("times=") )
        ;
      else
      if( params[i].startsWith("stat=") )
        num = Integer.parseInt(params[i].substring(5));
    }
    if( answers == null || num == 0 ) {
      log(6, "Bad HTTP request format");
      return false;
    }
    if( num != mNum ) {
      log(6, "Bad station number: sent " + num + " instead of " +
        mNum);
      return false;
    }
    String an[] = answers.split(",");
    // This test must use answers rather than an, because "".split(",") yields one empty element
    // and would look like task 1. Empty answers post the task= value with status true, and task 0
    // starts a new attempt.
    if( answers.isEmpty() )
      mMsgHandler.post(new updateUIThread(task, true));
    else {
      int t = an.length;
      if( t > 0 && t <= mTasks )
        mMsgHandler.post(new updateUIThread(t, an[t - 1].equalsIgnoreCase(
          mAnswers.substring(t - 1, t))));
      if( t == mTasks )
        mMsgHandler.post(new updateUIThread(0, false));
    }
    return true;
  }

  /**
   * Accepts until interrupted or until accept() fails, for example once doStop closes the socket.
   * Each client gets its own thread, so a slow client does not block others.
   */
  class ServerThread implements Runnable {

    @Override
    public void run(){
      addMessage(4, "Server ready");
      while( ! Thread.currentThread().isInterrupted() ) {
        try {
          Socket socket = mServerSocket.accept();
          log(3,"Accepted connection, starting communication thread");
          CommunicationThread comThread = new CommunicationThread(socket);
          new Thread(comThread).start();
        } catch( IOException e ) {
          log(6,"Client accept failed: %s", e.getMessage());
          e.printStackTrace();
          break;
        }
      }
    }
  }

  class CommunicationThread implements Runnable {
    private Socket mClientSocket;
    private SocketAddress mClient;
    private BufferedReader mInput = null;
    private BufferedWriter mOutput = null;
    private boolean mLogFile;
    private String mFileName = null, mError = null, mRequestLine;
    private StringBuilder mBuffer = null;
    private SectorData mSector = null;
    private int mRecords, mProtoLines;

    /**
     * Streams are created on the accepting thread. If this fails, mInput and mOutput stay null.
     */
    public CommunicationThread(Socket clientSocket) {
      mClientSocket = clientSocket;
      try {
        mInput = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));
        mOutput = new BufferedWriter(new OutputStreamWriter(mClientSocket.getOutputStream()));
        log(3,"CommunicationThread started");
      } catch( IOException e ) {
        log(6,"CommunicationThread Reader/Writer creation failed: %s",
          e.getMessage());
        e.printStackTrace();
        addMessage(6,e.getMessage());
      }
    }

    /**
     * Returns null at end of stream or on a read error. The error is reported only when an output
     * stream exists.
     */
    private String readLine(){
      try {
        String line = mInput.readLine();
        if( line == null )
          log(3,"CommunicationThread: read null line");
        else
          log(2,"CommunicationThread: read line #%d '%s'",++mProtoLines,line);
        return line;
      } catch( IOException e ) {
        if( mOutput != null ){
          log(6,"Reading data from client failed: %s", e.getMessage());
          e.printStackTrace();
          addMessage(6,e.getMessage());
        }
        return null;
      }
    }

    /**
     * The HTTP status is always 200. The outcome is in the body: "ANT: ER reason" or, for example,
     * "ANT: OK 12 record(s)". A log upload reports its length in bytes instead.
     */
    private boolean sendResponse(){
      try {
        mOutput.write("HTTP/1.1 200 OK\r\n" +
          "Content-type: text/plain\r\n" +
          "\r\n");
        if( mError != null )
          mOutput.write("ANT: ER " + mError + "\r\n");
        else {
          String msg = mLogFile ? (mBuffer.length() + " bytes") :
            (mRecords + " record(s)");
          mOutput.write("ANT: OK " + msg);
        }
        mOutput.flush();
        return true;
      } catch( IOException e ){
        log(6,"Response sending error: %s", e.getMessage());
        e.printStackTrace();
        if( mError == null )
          mError = "Response sending error";
        return false;
      }
    }

    /**
     * Works in three phases. First it scans for a quoted RESULTS or LOG part name to pick the
     * target file. Next it waits for the blank line that ends the part headers. Then it filters
     * body lines into mBuffer until the closing "--...--" boundary. Reading also stops on end of
     * stream, an error, or an interrupt.
     */
    private void loadResults() {
      String line, lines[];

      mRecords = 0;
      mLogFile = false;
      mError = null;
      ResultData rd = new ResultData();
      for(;;) {
        if( mError != null || Thread.currentThread().isInterrupted() )
          break;
        line = readLine();
        if( line == null )
          break;
        if( mFileName == null ) {
          // A header such as form-data; name="RESULTS"; filename="a.txt" splits into four pieces
          // on quotes: index 1 is RESULTS and index 3 is a.txt.
          lines = line.split("\"");
          if( lines.length >= 4 &&
            lines[1].equals("RESULTS") ) {
            String name = lines[3];
            addMessage(4, "File: " + name);
            if( rd.parseName(name) ) {
              // Dump files skip the race date and ID checks and get no sector, so no class header
              // or ResCount update happens for them. The stored name keeps "dmp" followed by
              // getFilename() without its first three characters.
              if( name.startsWith("dmp") ) {
                mSector = null;
                mFileName = mStorage + "res/dmp" + rd.getFilename().substring(3);
              } else if( ! mRaceDate.equals(rd.mDate) ) {
                mError = "Invalid race Date";
              } else if( !mRaceID.equals(rd.mRaceID) ) {
                mError = "Invalid race ID";
              } else {
                mSector = Dator.findSector(rd);
                mFileName = mStorage + "res/" + rd.getFilename();
              }
            } else {
              mError = "Filename format invalid";
            }
            // The client is answered with the reason before the loop ends, and nothing is saved
            // for this request.
            if( mError != null ) {
              addMessage(6, mError);
              sendResponse(); // the client waits for the reason
              break;
            }
          }
          if( lines.length >= 4 &&
            lines[1].equals("LOG") ) {
            String name = lines[3];
            addMessage(4, "File: " + name);
            // The log name is accepted only if its canonical path lies inside storage.
            if( isInStorage(mStorage + name) ) {
              mLogFile = true;
              mFileName = mStorage + name;
            } else {
              mError = "Filename format invalid";
              addMessage(6, mError);
              sendResponse();
              break;
            }
          }
        } else if( mBuffer == null ) {
          // Body lines are ignored until the blank line that follows the part headers. The buffer
          // is sized larger for logs (32000) than for results (2000).
          if (line.isEmpty())
            mBuffer = new StringBuilder(mLogFile ? 32000 : 2000);
        } else {
          if( line.isEmpty() )
            continue;
          char firstChar = line.charAt(0);
          if( firstChar == '-' ) {
            // The closing boundary sends the reply. Setting line to null makes the check further
            // down break out of the loop.
            if( line.startsWith("--") && line.endsWith("--")){
              log(3,"MIME block ended, sending response");
              sendResponse();
              line = null;
            }
            else
            if( ! mLogFile )
              continue;
          } else if( firstChar == '#' ) {
            // In a result upload, "#;" and "#" lines are stored but not counted as records. Any
            // other '#' line loses its '#' and is then counted like a normal record.
            if( ! mLogFile ) {
              if( line.length() == 1 || line.charAt(1) == ';' ) {
                mBuffer.append(line).append("\n");
                continue;
              }
              line = line.substring(1);
            }
          } else {
            // Result uploads keep only lines starting "20" followed by a yyyy/MM/dd-shaped prefix
            // and a space. Log uploads keep every line.
            if( firstChar != '2' ) {
              if( ! mLogFile )
                continue;
            } else
              if( ! mLogFile && ! line.matches("20\\d\\d/\\d\\d/\\d\\d .*") )
                continue;
          }
          if( line == null )
            break;
          mBuffer.append(line).append("\n");
          mRecords++;
        }
      }

      // A result upload with no records writes nothing. For logs, a null buffer counts as size 0.
      if( ! mLogFile ) {
        if( mRecords == 0 )
          addMessage(5, "No records received");
        else
        if( saveResFile(mFileName, mSector, mRecords, mBuffer) )
          ;
        else {
          mError = "Records saving failed";
          addMessage(6,mError);
        }
      } else {
        int size = mBuffer == null ? 0 : mBuffer.length();
        if( size == 0 )
          addMessage(5, "No records received");
        else
        if( saveLogFile(mFileName, size, mBuffer) )
          ;
        else {
          mError = "Logfile saving failed";
          addMessage(6,mError);
        }
      }

      try {
        if( mOutput != null ) {
          // Closing the writer also closes the client socket.
          mOutput.close();
          log(3,"Socket closed");
        }
      } catch( IOException e ) {
        log(6,"Socket closing error: %s", e.getMessage());
        e.printStackTrace();
      }
    }

    /**
     * Both paths are made canonical, so "../" segments are resolved first. The target must start
     * with base plus a separator, which rejects paths that leave storage and the storage directory
     * itself. An IOException also gives false.
     */
    private boolean isInStorage(String path){
      try {
        String base = new File(mStorage + ".").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
      } catch( IOException e ) {
        return false;
      }
    }

    private void sendConfig(){
      try {
        mOutput.write("HTTP/1.1 200 OK\r\n" +
          "Content-type: text/plain\r\n\r\n");
        // The configuration reflects the checkboxes' current state along with the address and
        // port.
        String config = Dator.printIniFile(mResMasterView.isChecked(),
          mShootingRangeView.isChecked(),mServerAddr,mServerPort);
        mOutput.write(config);
        mOutput.flush();
        addMessage(4, "Configuration sent to the client.");
      } catch( IOException e ){
        log(6,"Response sending error: %s", e.getMessage());
        e.printStackTrace();
      }
    }

    private void sendStartlist(){
      try {
        mOutput.write("HTTP/1.1 200 OK\r\n" +
          "Content-type: text/plain\r\n\r\n");
        String list = Dator.printStartlist(false);
        mOutput.write(list);
        mOutput.flush();
        addMessage(4, "Startlist sent to the client.");
      } catch( IOException e ){
        log(6,"Response sending error: %s", e.getMessage());
        e.printStackTrace();
      }
    }

    private void showShootingRange() {
      // "GET /AMS?a=1&b=2 HTTP/1.1" splits on '?' or a space into GET, /AMS, a=1&b=2 and HTTP/1.1.
      // Only the third piece is split on '&'. A request without all four pieces is rejected.
      String[] params = mRequestLine.split("[? ]",4);
      if( params.length == 4 ) {
        params = params[2].split("&");
        try {
          if( ! showEvent(params) )
            mError = "Invalid HTTP request";
        } catch( NumberFormatException e ) {
          mError = "Invalid HTTP request";
        }
      } else
        mError = "Invalid HTTP request";
      sendResponse();
    }

    private void showToeHealth(){
      UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(
        mRequestLine.substring(4,mRequestLine.indexOf(' ',4)));
      StringBuilder toe = new StringBuilder(2000);

      toe.append("ToePunch Health Report #");
      toe.append(sanitizer.getValue("sn"));
      toe.append(":\n  Battery voltage=");
      toe.append(sanitizer.getValue("batt"));
      toe.append(",  Records=");
      toe.append(sanitizer.getValue("records"));

      String sec = sanitizer.getValue("time");
      Calendar cal = Calendar.getInstance();
      cal.set(2020,Calendar.JANUARY,1,0,0,0);
      cal.set(Calendar.MILLISECOND,0);
      try {
        // time is a count of seconds added to a fixed calendar epoch in the default time zone, so
        // time=3600 shows one hour past that epoch. A non-numeric value omits the Time line.
        cal.add(Calendar.SECOND,Integer.parseInt(sec));
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        toe.append("\n  Time=");
        toe.append(format.format(cal.getTime()));
      } catch( NumberFormatException e ) {
        log(6,"Bad health time value: %s", sec);
      }

      toe.append("\nConfiguration:\n  Race=");
      toe.append(sanitizer.getValue("idEvent"));
      toe.append(", Station=");
      toe.append(sanitizer.getValue("idStation"));

      String ip = sanitizer.getValue("ip");
      // An absent ip or the all-ones address omits the upload section. In it, upload "0" and "1"
      // map to fixed labels, any other value n shows as "n min", and code "0" picks the first
      // label while anything else gives ANT.
      if( ip != null && ! ip.equals("255.255.255.255") ) {
        String upload = sanitizer.getValue("upload"), u;
        if( "0".equals(upload) )
          u = "After answer";
        else
          u = "1".equals(upload) ? "On demand" : upload + " min";
        String code = sanitizer.getValue("code");
        String c = "0".equals(code) ? "Preoresultat" : "ANT";
        toe.append("\n  Upload [");
        toe.append(u);
        toe.append(", ");
        toe.append(c);
        toe.append("]\n    IP=");
        toe.append(ip);
        toe.append(":");
        toe.append(sanitizer.getValue("port"));
        toe.append("\n    Host=");
        toe.append(sanitizer.getValue("host"));
        toe.append("\n    URL=");
        toe.append(sanitizer.getValue("url"));
      }
      addMessage(4,toe.toString());

      try {
        mOutput.write("HTTP/1.1 200 OK\r\nContent-type: text/plain\r\n\r\nOK\r\n");
        mOutput.flush();
      } catch( IOException e ){
        log(6,"Response sending error: %s", e.getMessage());
        e.printStackTrace();
      }
    }

    /**
     * The order of tests matters. The answers request must be checked before the bare "GET /AMS "
     * test. A shooting-range request while that mode is off matches no branch and gets the
     * invalid-request reply.
     */
    @Override
    public void run(){
      mClient = mClientSocket.getRemoteSocketAddress();
      addSeparator();
      addMessage(4, "Client: " + mClient);

      mProtoLines = 0;
      mRequestLine = null;
      if( ! Thread.currentThread().isInterrupted() )
        mRequestLine = readLine();
      if( mRequestLine != null ){
        if( mRequestLine.startsWith("POST") )
          loadResults();
        else
        if( mRequestLine.startsWith("GET /HEALTH") ) {
          showToeHealth();
        } else
        if( mRequestLine.startsWith("GET /AMS?") && mRequestLine.contains("answers=") &&
            mShootingRange) {
          showShootingRange();
        } else
        if( mRequestLine.startsWith("GET /AMS/export-startlist") ) {
          sendStartlist();
        } else
        if( mRequestLine.startsWith("GET /AMS/generate-ini") ||
            mRequestLine.startsWith("GET /AMS ") ) {
          sendConfig();
        } else {
          mError = "Invalid HTTP request";
          sendResponse();
        }
      }

      try {
        mClientSocket.close();
      } catch( IOException e ) {
        log(6,"Socket closing error: %s",e.getMessage());
        e.printStackTrace();
      }

      // Sets the interrupt flag of this communication thread just before it ends.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Has three modes, chosen by constructor: a separator (no message), a timestamped report line,
   * or a target event (mReportMessage false). run always executes on the handler's thread.
   */
  class updateUIThread implements Runnable {

    private String mMsg;
    private boolean mReportMessage = true;
    private int mTask, mLev;
    private boolean mStatus;

    public updateUIThread(){ mMsg = null; }

    public updateUIThread(int lev, String msg){
      mMsg = msg;
      mLev = lev;
      log(2,"Displaying message: %s", msg);
    }

    public updateUIThread(int task, boolean status){
      mReportMessage = false;
      mMsg = null;
      mTask = task;
      mStatus = status;
    }

    @Override
    public void run() {
      if( mReportMessage ){
        if( mMsg != null ) {
          SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
          // "\n\n" becomes "\n" + "10:15:02 Server ready\n\n". Level 6 inserts " ** Error ** "
          // before the text.
          mReport = mReport.substring(0,mReport.length()-1) +
            format.format(new Date()) +
            (mLev == 6 ? " ** Error ** " : " ") + mMsg + "\n\n";
        } else
          mReport += "\n";
        mReportView.setText(mReport);
        // Posting the scroll lets it run after the new text is laid out.
        mScroll.post(new Runnable(){@Override
        public void run(){
          mScroll.fullScroll(ScrollView.FOCUS_DOWN); //force scroll down!
        }});
        Utility.setText(Server.this,R.id.textRecords,
          getString(R.string.server_records_to_upload) + " " + mResPending);
      } else {
        int task = mTask;
        // Task -1 clears the display. Task 0 with true restarts the clock from zero, and task 0
        // with false stops it. Tasks 1..mTasks colour that target, and any other value is ignored.
        if( task == -1 )
          clearTarget();
        else
        if( task == 0 ) {
          boolean status = mStatus;
          if( status ){
            clearTarget(); // Does not clear mTimerStarted !
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
          } else
            mChronometer.stop();
        } else
        if( task > 0 && task <= mTasks ){
          ImageView iv = mTargets[mTask];
          if( mStatus ) {
            iv.setImageResource(R.drawable.tr_target_green);
            iv.setBackgroundColor(getResources().getColor(R.color.colorGreen));
          } else {
            iv.setImageResource(R.drawable.tr_target_red);
            iv.setBackgroundColor(getResources().getColor(R.color.colorRed));
          }
        }
      }
    }
  }
}
