/*
 * Runs a dialog that lets the user choose where data comes from and hands the choice back through
 * the calling Intent. onCreate reads the Intent extras into an unchanged snapshot (mOrig) and an
 * editable copy (mCurr), then builds the spinner's entries: regular link types first, then
 * built-in server entries starting at position mBase. Choosing a type pre-fills the URL field.
 * doTakeOptions then copies the widgets into mCurr and rebuilds mURL as scheme head plus link, and
 * doManageControls shows or hides rows. Done or Back runs doTakeOptions, validates with
 * doTestOptions, and doReturnOptions writes the result extras. Static helpers fill URL
 * placeholders and split a link into scheme and address.
 */
package cz.yq.ant;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 Link selector dialog. Picks the source type (none, Bluetooth device, sample, file or directory,
 old INI file, HTTP, HTTPS or a built-in server) together with its parameters such as charset,
 race ID, credentials and timeout. The selection is returned via the calling Intent.
*/
public class Linker extends AntActivity
{
 /**
  * Type codes double as indexes into mHead and mlPosMap, and checks such as mType<FILE or
  * mType<HTTP depend on this numeric order; TYPES is the count and sizes mlPosMap.
  */
 public final static int NONE = 0;
 public final static int BTDEV = 1;
 public final static int SAMPLE = 2;
 public final static int FILE = 3;
 public final static int INI = 4;
 public final static int HTTP = 5;
 public final static int HTTPS = 6;
 public final static int TYPES = 7;

 /**
  * Option bits that the caller passes in the "Flags" extra and that are read through isFlag.
  */
 public final static int SAMPLE_ID = 0x0100;
 public final static int SELECT_DIR = 0x0010;
 public final static int TEST_WRITE = 0x0020;

 /**
  * USE_* bits add optional entries to the type spinner, while SKIP_* bits hide the charset or
  * credential rows whatever the type.
  */
 public final static int USE_SAMPLE = 0x0001;
 public final static int USE_BTDEV = 0x0002;
 public final static int USE_OLDINI = 0x0004;
 public final static int SKIP_CHS = 0x1000;
 public final static int SKIP_AUTH = 0x2000;

 private static final String NAME = "Linker";
 /**
  * Scheme prefixes indexed by type code; mURL always starts with one of them, and getLinkType maps
  * a prefix back to its code.
  */
 private static final String[] mHead =
  { "none:", "bluetooth:", "sample:", "file:", "ini:", "http:", "https:" };
 /**
  * Incremented on each onCreate and passed to startCreation.
  */
 private static int smCounter = 0;
 
 /**
  * mBase is the spinner position of the first built-in entry, equal to the number of regular
  * types; mLink is mURL without its scheme.
  */
 private int mFlags, mBase;
 private String mLink, mDefFile, mStorage;
 private String[] maBuiltIn;

 /**
  * Snapshot of one link setup; a null option means the caller does not use it, so its row stays
  * hidden and comparisons skip it.
  */
 private class ParamSet
 {
  int mType;
  String mURL, mChs, mID, mPassword, mUsername, mTimeout;

  private void dup(ParamSet ps)
  {
   mType = ps.mType;
   mURL = ps.mURL;
   mChs = ps.mChs;
   mID = ps.mID;
   mPassword = ps.mPassword;
   mUsername = ps.mUsername;
   mTimeout = ps.mTimeout;
  }

  /**
   * Adds credentials and timeout to hasSameTarget; a null field on this side is skipped, so it
   * matches any value. handleBack uses this to decide whether to ask about saving.
   */
  private boolean equals(ParamSet having)
  {
   if( !hasSameTarget(having) ) return false;
   if( mUsername != null && !mUsername.equals(having.mUsername) ) return false;
   if( mPassword != null && !mPassword.equals(having.mPassword) ) return false;
   if( mTimeout != null && !mTimeout.equals(having.mTimeout) ) return false;
   return true;
  }

  /**
   * mURL on this side must not be null; charset and race ID are compared only when this side has
   * them.
   */
  private boolean hasSameTarget(ParamSet having)
  {
   if( !mURL.equals(having.mURL) ) return false;
   if( mChs != null && !mChs.equals(having.mChs) ) return false;
   if( mID != null && !mID.equals(having.mID) ) return false;
   return true;
  }
 }
 /**
  * mCurr holds the edits; mOrig keeps the input for the change checks in handleBack and
  * doReturnOptions.
  */
 private ParamSet mCurr, mBack, mOrig;

 private EditBox mIDView, mUserView, mPassView, mTmoutView;
 private Spinner mTypeView;
 private AutoCompleteTextView mChsView;
 private ImageButton mHideView;
 private boolean mSecret;

 private List<String> mlTypeNames;
 private List<Integer> mlTypeMap;
 private int[] mlPosMap;

 /**
  * True only when every bit of f is set in mFlags.
  */
 private boolean isFlag(int f) { return (mFlags & f) == f; }
 private void setFlag(int f) { mFlags |= f; }

 @Override protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  // When startCreation returns false, none of the setup below runs.
  if( !startCreation(NAME,++smCounter) ) return;
  setAppLocale();
  setResources(R.layout.activity_linker,R.menu.menu_help);
  // mStorage is the fallback path for browsing and for the writable-directory check.
  mStorage = Dator.getStr(48);
  Bundle params = getIntent().getExtras();
  String title = params.getString("Title");
  String hint = params.getString("Hint");
  maBuiltIn = params.getStringArray("Built-in");
  mFlags = params.getInt("Flags");
  mDefFile = params.getString("DefFile");
  log(3,"Creating Linker dialog for %s",title);

  mOrig = new ParamSet();
  mOrig.mURL = params.getString("URL");
  // Charset, Username and Password default to "" when the extra is absent, so their rows stay in
  // use; RaceID and Timeout remain null and their rows stay hidden.
  mOrig.mChs = params.getString("Charset","");
  mOrig.mID = params.getString("RaceID");
  mOrig.mUsername = params.getString("Username","");
  mOrig.mPassword = params.getString("Password","");
  mOrig.mTimeout = params.getString("Timeout");
  mCurr = new ParamSet();
  mCurr.dup(mOrig);
  mBack = new ParamSet();
  mBack.dup(mOrig);
  // With a username but no password, the editable copy gets "ant" while mOrig keeps the empty
  // value.
  if( !mOrig.mUsername.isEmpty() && (mOrig.mPassword == null || mOrig.mPassword.isEmpty()) )
   mCurr.mPassword = "ant";
  // The password starts masked; actionHide toggles this.
  mSecret = true;
  
  if( title != null ) setTitle(title);		// nothing but window title
  if( hint != null ) Utility.setText(this,R.id.textHint,hint+":  ");
  Utility.setText(this,R.id.textCharset,getString(R.string.charset)+": ");
  Utility.setText(this,R.id.textRaceID,getString(R.string.race_id_hdr)+": ");
  Utility.setText(this,R.id.textUsername,getString(R.string.username)+": ");
  Utility.setText(this,R.id.textPassword,getString(R.string.password)+": ");
  Utility.setText(this,R.id.textTimeout,getString(R.string.timeout)+": ");

  // Initialization
  mlTypeNames = new ArrayList<String>();
  mlTypeMap = new ArrayList<Integer>();
  // mlTypeNames and mlTypeMap map spinner position to label and type code; mlPosMap maps a type
  // code back to its regular position, and NONE always takes position 0.
  mlPosMap = new int[TYPES];
  mlTypeNames.add(params.getString("TxtNone"));
  mlTypeMap.add(NONE); mlPosMap[NONE] = mlTypeMap.size()-1;
  mBase = 1;

  if( isFlag(USE_SAMPLE) ) addType(SAMPLE,params.getString("TxtSample"));
  if( isFlag(USE_BTDEV) ) addType(BTDEV,getString(R.string.linker_btdev));
  // FILE is always offered; its label depends on SELECT_DIR.
  addType(FILE,isFlag(SELECT_DIR)?
   getString(R.string.linker_dir): getString(R.string.linker_file));
  if( isFlag(USE_OLDINI) ) addType(INI,getString(R.string.linker_saved));
  addType(HTTP,getString(R.string.linker_http));
  addType(HTTPS,getString(R.string.linker_https));

  for(int i=0;i<maBuiltIn.length;i++)
  {
   String[] sa = maBuiltIn[i].split("/");
   if( sa[2].matches("^[1-9].*") ) mlTypeNames.add("ANT Master Server");
   else mlTypeNames.add(sa[2]);
   mlTypeMap.add(sa[0].equals("https:")? HTTPS: HTTP);
  }
  
  // Method action acquisition
  Utility.adaptTilesOrientation(this,R.id.layoutAuth);
  Utility.adaptTilesOrientation(this,R.id.layoutBottom);
  Utility.adaptOrientation(this,R.id.layoutMode,Utility.isWide(this));
  mTypeView = (Spinner)findViewById(R.id.spinnerType);
  mHideView = (ImageButton)findViewById(R.id.buttonHide);
  mPassView = (EditBox)findViewById(R.id.editPassword);
  mUserView = (EditBox)findViewById(R.id.editUsername);
  mTmoutView = (EditBox)findViewById(R.id.editTimeout);
  mIDView = (EditBox)findViewById(R.id.editRaceID);

  Utility.setNext(this,R.id.editRaceID,-1);
  Utility.setNext(this,R.id.editURL,-1);
  Utility.setNext(mUserView,mPassView.getId());
  Utility.setNext(mPassView,-1);

  mTypeView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
  {
   public void onItemSelected(AdapterView<?> parent,View v,int pos,long id)
   {
    log(2,"URL mode selected: %d/%d",pos,id);
    // Converts the spinner position to a type code through mlTypeMap.
    int type = mlTypeMap.get(pos);
    if( pos >= mBase )
     Utility.setText(Linker.this,R.id.editURL,maBuiltIn[pos-mBase].substring(type==HTTP? 5: 6));
    else if( type == FILE && type != mCurr.mType )
     Utility.setText(Linker.this,R.id.editURL,mDefFile);
    else if( type == INI && type != mCurr.mType )
     Utility.setText(Linker.this,R.id.editURL,"cfg.$race_id.ini");
    else if( type == SAMPLE && type != mCurr.mType )
     Utility.setText(Linker.this,R.id.editURL,((mFlags & SAMPLE_ID)!=0)? "$race_id": "");
    else if( type >= HTTP && mCurr.mType < HTTP )
     Utility.setText(Linker.this,R.id.editURL,"");
    // Set before doTakeOptions so the rebuilt mURL carries the new scheme.
    mCurr.mType = type;

    doTakeOptions();
    doManageControls();
   }
   public void onNothingSelected(AdapterView<?> parent) { mCurr.mType = NONE; }
  });
  Utility.setSpinnerAdapter(this,mTypeView,mlTypeNames);

  mChsView = (AutoCompleteTextView)findViewById(R.id.editCharset);
  mChsView.setOnFocusChangeListener(new View.OnFocusChangeListener()
  {
   public void onFocusChange(View v,boolean hasFocus)
   {
    // Gaining focus resets the red error colour; losing focus validates the charset and shows the
    // error as a toast.
    if(hasFocus) { mChsView.setTextColor(0xff000000); return; };
    int i = doTestOption(v.getId());
    if(i != 0) Utility.showToast(Linker.this,i,Gravity.TOP,0xffff0000);
   }
  });
  
  // Selects the spinner entry that matches the scheme of the incoming URL, then sets row
  // visibility for it.
  doFillOptions(); 
  doManageControls();
  createHelp(HelpDialog.Topic.LINKER);
 }

 /**
  * Registers a regular type at the next position and moves mBase so built-in entries follow all
  * regular ones.
  */
 private void addType(int nType,String sName)
 {
  mlTypeNames.add(sName);
  mlTypeMap.add(nType);
  mlPosMap[nType] = mlTypeMap.size()-1;
  mBase++;
 }

 /**
  * Only the race ID field is handled: its text goes into mCurr, and the method returns the error
  * text, or null when the value is valid.
  */
 public String hndEditCheck(TextView v)
 {
  int p, res = 0;
  if( (p=v.getId()) == R.id.editRaceID )
  {
   mCurr.mID = Utility.getText(v);
   res = doTestOption(p);
   doManageControls();
  }
  return ( res==0? null: getString(res) );
 }

 private void doManageControls()
 {
  log(2,"Managing controls, Type=%d",mCurr.mType);
  // Contained ParamSet or identified mCurr.mType is defining method and wanted controls
  int auth, cs, tmo, rid;
  // The charset row is hidden when SKIP_CHS is set, the charset is unused, or the type is NONE,
  // BTDEV or SAMPLE; landscape keeps its space (INVISIBLE), portrait collapses it (GONE).
  cs = ( isFlag(SKIP_CHS) || mCurr.mChs==null || mCurr.mType<FILE )?
   ( Utility.isLandscape(this)? View.INVISIBLE: View.GONE ): View.VISIBLE;
  auth = ( isFlag(SKIP_AUTH) || mCurr.mPassword==null || mCurr.mType<HTTP )? View.GONE: View.VISIBLE;
  // The race ID row shows only when the ID is in use and the URL has a placeholder, e.g.
  // "file:cfg.$race_id.ini".
  rid = ( mCurr.mID==null || (!mCurr.mURL.contains("$race_id") && !mCurr.mURL.contains("$event_id")) )?
   View.GONE: View.VISIBLE; 
  tmo = ( mCurr.mTimeout==null || mCurr.mType<HTTP )? View.GONE: View.VISIBLE;
  
  Utility.setText(this,R.id.textURLHead,mHead[mCurr.mType]);
  Utility.setVisibility(this,R.id.layoutAuth,auth);
  Utility.setVisibility(this,R.id.layoutRaceID,rid);
  Utility.setVisibility(this,R.id.layoutCharset,cs);
  Utility.setVisibility(this,R.id.layoutTimeout,tmo);
  Utility.setVisibility(this,R.id.layoutURL,(mCurr.mType<FILE)? View.GONE: View.VISIBLE);
  Utility.setVisibility(this,R.id.buttonBrowse,(mCurr.mType==FILE)? View.VISIBLE: View.GONE);
  log(2,"Managed controls, Type=%d",mCurr.mType);
 }

 private void doFillOptions()
 {
  // The type comes from mURL's scheme, so mURL must carry its prefix; only types with an address
  // put the remainder into the URL field.
  mCurr.mType = getLinkType(mCurr.mURL);
  log(2,"Filling options, Type=%d, URL=%s",mCurr.mType,mCurr.mURL);
  if( mCurr.mType==SAMPLE || mCurr.mType==FILE || mCurr.mType==INI
    || mCurr.mType==HTTP || mCurr.mType==HTTPS )
  {
   mLink = mCurr.mURL.substring(mHead[mCurr.mType].length());
   Utility.setText(this,R.id.editURL,mLink);
  }
  // mlPosMap holds regular positions only, so this never selects a built-in entry.
  mTypeView.setSelection(mlPosMap[mCurr.mType]);
  if( mCurr.mID != null ) Utility.setText(this,R.id.editRaceID,mCurr.mID);
  if( mCurr.mUsername != null )
  {
   mUserView.setText(mCurr.mUsername);
   mUserView.setSelection(mCurr.mUsername.length());
  }
  if( mCurr.mPassword != null )
  {
   mPassView.setText(mCurr.mPassword);
   mPassView.setSelection(mCurr.mPassword.length());
  }
  if( mCurr.mChs != null ) Utility.startCharsetSelector(this,mChsView,mCurr.mChs);
  if( mCurr.mTimeout != null )
  {
   mTmoutView.setText(mCurr.mTimeout);
   mTmoutView.setSelection(mCurr.mTimeout.length());
  }
 }

 /**
  * Only options that are in use (non-null) are read back from their widgets, so unused ones stay
  * null for the return and save paths.
  */
 private void doTakeOptions()
 {
  if( mCurr.mPassword != null ) mCurr.mPassword = Utility.getText(mPassView);
  if( mCurr.mUsername != null ) mCurr.mUsername = Utility.getText(mUserView);
  if( mCurr.mTimeout != null ) mCurr.mTimeout = Utility.getText(mTmoutView);
  if( mCurr.mID != null ) mCurr.mID = Utility.getText(this,R.id.editRaceID);
  if( mCurr.mChs != null ) mCurr.mChs = Utility.getText(this,R.id.editCharset);

  // BTDEV has no address, giving "bluetooth:"; any unrecognised type collapses to NONE, giving
  // "none:".
  switch(mCurr.mType)
  {
   case BTDEV:
    mLink = "";
    break;
   case SAMPLE: case FILE: case INI: case HTTP: case HTTPS:
    mLink = Utility.getText(this,R.id.editURL);
    break;
   default:
    mCurr.mType = NONE;
    mLink = "";
    break;
  }
  mCurr.mURL = mHead[mCurr.mType] + mLink;
 }

 /**
  * Returns the string resource of the error, or 0, and colours the field red or black as a side
  * effect.
  */
 private int doTestOption(int eid)
 {
  int ret = 0;
  if(eid == R.id.editRaceID)
  {
   String id = Utility.getText(mIDView);
   // Dator.checkData decides whether the race ID is accepted.
   boolean ok = Dator.checkData(1423,id);
   mIDView.setTextColor(ok? 0xff000000: 0xffff0000);
   if( ok ) return ret;
   ret = R.string.race_err_invalid_id;
  }
  else if(eid == R.id.editCharset)
  {
   ret = Utility.checkCharset(Utility.getText(mChsView));
   mChsView.setTextColor((ret==0)? 0xff000000: 0xffff0000);
  }
  return ret;
 }

 /**
  * Each error is prefixed with a newline and substring(1) drops the first one, so two failures
  * "\nA\nB" appear as "A\nB" in one toast.
  */
 private boolean doTestOptions()
 {
  int res;
  String warn = "";
  if( (res=doTestOption(R.id.editRaceID)) != 0 ) warn = "\n"+getString(res);
  if( (res=doTestOption(R.id.editCharset)) != 0 ) warn += "\n"+getString(res);
  if( !warn.isEmpty() )
  {
   Utility.showToast(this,warn.substring(1),Gravity.TOP,0xffff0000);
   return false;
  }
  // For a writable directory, an empty link falls back to mStorage; otherwise checkStorage
  // supplies the path, and an empty result stops the return. mURL is rebuilt because mLink may
  // have changed.
  if( mCurr.mType==FILE && isFlag(SELECT_DIR) && isFlag(TEST_WRITE) )
  { 
   if( mLink.isEmpty() )
    mLink = mStorage;
   else if( (mLink = Utility.checkStorage(this,mLink)).isEmpty() )
    return false;
   mCurr.mURL = "file:"+mLink;
  }
  return true;
 }

 /**
  * The selection is saved before the input type changes and restored afterwards, so the cursor
  * keeps its place while the mask is toggled.
  */
 public void actionHide(View v)
 {
  log(3,"Button HIDE/UNHIDE pressed");
  mSecret = !mSecret;
  int p2 = mPassView.getSelectionEnd(),
  p1 = mPassView.getSelectionStart();
  if(mSecret)
  {
   mPassView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
   mHideView.setImageResource(R.drawable.ic_visibility_black_24dp);
  }
  else
  {
   mPassView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_NORMAL);
   mHideView.setImageResource(R.drawable.ic_visibility_off_black_24dp);
  }
  mPassView.setSelection(p1,p2);
 }

 @Override protected void onResume()
 {
  super.onResume();
  log(2,"Resuming");
  // Refills the widgets from mCurr, which onRestoreInstanceState may have replaced.
  doFillOptions();
  doManageControls();
 }

 @Override protected void onPause()
 {
  super.onPause();
  log(2,"Pausing");
 }
 
 @Override protected void onStart()
 {
  super.onStart();
  log(2,"Starting");
 }
 
 @Override protected void onStop()
 {
  super.onStop();
  log(2,"Stopping");
 }

 public void hndExit()
 {
  finish("approval by user");
 }
 
 /**
  * In file mode a relative path is put under mStorage, and the file name is cut off so the dialog
  * opens in its folder, e.g. "/sd/a/b.txt" becomes "/sd/a/".
  */
 public void actionBrowse(View v)
 {
  log(3,"Browse button pressed");
  String path = Utility.getText(this,R.id.editURL);
  if( path.isEmpty() ) path = mStorage;
  if( !isFlag(SELECT_DIR) )
  {
   if( !path.startsWith("/") ) path = mStorage+path;
   path = path.substring(0,path.lastIndexOf('/')+1);
  }
  Utility.callFileDialog(this,path,isFlag(SELECT_DIR),true);
 }
 
 public void actionSearch(View v)
 {
  log(3,"Search button pressed");
  log(4,"Calling RaceList Activity");
  doTakeOptions();
  // The chosen race comes back in onActivityResult, which fills the race ID field.
  RaceList.start(this,mCurr.mURL,mCurr.mID,Utility.getText(this,R.id.editCharset),true,true);
 }

 /**
  * A selected directory gets a trailing "/" in both mURL and mLink so they stay consistent. A
  * warning appears when the writable target is mStorage and the charset is empty or UTF-8.
  */
 private void doReturnOptions()
 {
  // special tune when selecting write-able (install) directory ..
  if( mCurr.mType==FILE && isFlag(SELECT_DIR) )
  {
   if( !mCurr.mURL.endsWith("/") )
   {
    mCurr.mURL += "/";
    mLink += "/";
   }
   if( isFlag(TEST_WRITE) && mLink.equals(mStorage) && (mCurr.mChs.isEmpty() || mCurr.mChs.equalsIgnoreCase("UTF-8")) )
    Utility.showToast(this,R.string.linker_wrn_in_situ,0);
  };

  Intent backView = getIntent();
  backView.putExtra("Type",mCurr.mType);
  backView.putExtra("URL",mCurr.mURL);
  backView.putExtra("Charset",mCurr.mChs);
  backView.putExtra("RaceID",mCurr.mID);
  backView.putExtra("Password",mCurr.mPassword);
  backView.putExtra("Username",mCurr.mUsername);
  backView.putExtra("Timeout",mCurr.mTimeout);
  // "Changed" compares only URL, charset and race ID; edits to credentials or timeout alone do not
  // set it.
  boolean ch = !mCurr.hasSameTarget(mOrig);
  backView.putExtra("Changed",ch);
  setRes(RESULT_OK);
  log(3,"Returning rc %d, %s/%s(%s) changed=%s",RESULT_OK,mCurr.mID,mCurr.mURL,mCurr.mChs,ch);
  finish("return");
 }

 public void actionDone(View v)
 {
  log(3,"Done button pressed");
  doTakeOptions();
  if( !doTestOptions() ) return;
  doReturnOptions();
 }

 /**
  * Yes-callback named in the save query from handleBack.
  */
 public void hndReturnOptions()
 {
  doReturnOptions();
 }

 /**
  * Returns true when nothing differs from mOrig and false when input is invalid. Otherwise it asks
  * whether to save, with hndReturnOptions or hndExit as the answer, and returns false until then.
  */
 @Override protected boolean handleBack(String key)
 {
  log(3,"%s button pressed",key);
  doTakeOptions();
  if( !doTestOptions() ) return false;
  if( mCurr.equals(mOrig) ) return true;
  Utility.showYesNo(this,R.string.query_save_setting,"hndReturnOptions","hndExit");
  return false;
 }
 
 @Override public void onActivityResult(int reqCode,int resCode,Intent retIntent)
 {
  super.onActivityResult(reqCode,resCode,retIntent);
  log(4,"Returned from req=%s, res=%d, data=%s",Utility.Mod.Name(reqCode),resCode,retIntent);

  // A chosen path replaces the URL field and is pulled into mCurr; a cancel leaves the field as it
  // was.
  if( reqCode == Utility.Mod.FileDialog.ordinal() )
  {
   if( resCode == RESULT_OK )
   {
    String val = retIntent.getStringExtra("RESULT_PATH");
    log(2,"Accepting FileDialog selection, aux=%s",val);
    Utility.setText(this,R.id.editURL,val);
    doTakeOptions();
   }
   else if( resCode == RESULT_CANCELED ) log(2,"File not selected");	// remains unchanged
   return;
  }
  else if( reqCode == Utility.Mod.RaceList.ordinal() )
  {
   if( resCode == RESULT_OK )
   {
    String val = retIntent.getStringExtra("RaceID");
    Utility.setText(this,R.id.editRaceID,val);
    doTakeOptions();
   }
   return;
  }
 }

 /**
  * Only options in use are saved, so after a restore the others read as null and stay unused.
  */
 @Override public void onSaveInstanceState(Bundle savedInstanceState)
 {
  super.onSaveInstanceState(savedInstanceState);
  doTakeOptions();
  savedInstanceState.putString("URL",mCurr.mURL);
  savedInstanceState.putString("Charset",mCurr.mChs);
  if( mCurr.mID != null ) savedInstanceState.putString("RaceID",mCurr.mID);
  if( mCurr.mUsername != null ) savedInstanceState.putString("Username",mCurr.mUsername);
  if( mCurr.mPassword != null ) savedInstanceState.putString("Password",mCurr.mPassword);
  if( mCurr.mTimeout != null ) savedInstanceState.putString("Timeout",mCurr.mTimeout);
  log(2,"Saving instance, URL=%s",mCurr.mURL);
 }

 @Override public void onRestoreInstanceState(Bundle savedInstanceState)
 {
  super.onRestoreInstanceState(savedInstanceState);
  mCurr.mURL = savedInstanceState.getString("URL");		// scheme MUST be included !
  mCurr.mChs = savedInstanceState.getString("Charset");
  mCurr.mID = savedInstanceState.getString("RaceID");
  mCurr.mUsername = savedInstanceState.getString("Username");
  mCurr.mPassword = savedInstanceState.getString("Password");
  mCurr.mTimeout = savedInstanceState.getString("Timeout");
  log(2,"Restoring instance, URL=%s",mCurr.mURL);
 }

 public static String doSubstURL(String url, String username, String password, String inputId, 
                                 String raceId, String date, String type, int number)
 {
  try
  {
   password = URLEncoder.encode(password,"UTF-8");
  } catch (Exception e)
  {
   log(Linker.NAME,6,"Error encoding password to URL '%s'!\n",url,e);
   e.printStackTrace();
  }
  url = url.replace("$username",username).replace("$U",username);
  url = url.replace("$password",password).replace("$P",password);
  url = url.replace("$event_id",raceId).replace("$E",raceId);
  url = url.replace("$race_id",raceId).replace("$R",raceId);
  url = url.replace("$D",date);
  url = url.replace("$I",inputId);
  url = url.replace("$N",Integer.toString(number));
  url = url.replace("$T",type);
  url = url.replace("$type",type.toLowerCase());
  return url;
 }

 /**
  * Fills race and event placeholders with raceId and $class_id with classId.
  */
 public static String doSubstURL(String url, String raceId, String classId)
 {
  url = url.replace("$race_id",raceId).replace("$event_id",raceId);
  return url.replace("$class_id",classId);
 }

 /**
  * Fills both race and event placeholders with the same dbId.
  */
 public static String doSubstURL(String url, String dbId)
 {
  url = url.replace("$race_id",dbId);
  return url.replace("$event_id",dbId);
 }

 public static int getLinkType(String URL)
 {
  if(URL == null || URL.isEmpty()) return NONE;
  int orig, where = URL.indexOf(':');
  if(where<=0) return NONE;
  String schema = URL.substring(0,where+1);
  for(orig=NONE; orig<=HTTPS; orig++)
  {
   log(NAME,2,"Testing schema %s against #%d (%s)", schema, orig, mHead[orig]);
   if(mHead[orig].equalsIgnoreCase(schema)) break;
  }
  return (orig)<=HTTPS? orig: NONE;
 }

 /**
  * Returns the text after the first colon, e.g. "file:/a:b" gives "/a:b"; with no colon indexOf is
  * -1 and the whole string is returned.
  */
 public static String getLinkAddr(String URL)
 {
  if(URL == null) return "";
  return URL.substring(URL.indexOf(':')+1);
 }
}
