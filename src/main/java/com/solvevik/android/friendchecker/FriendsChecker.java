/*
 * Tracks which of a signed-in Facebook user's friends appeared or disappeared since the last
 * check, keeping everything in a local SQLite file. When the login button reports a user, manageDB
 * opens the database and makes sure three tables named after the user id exist: a snapshot of the
 * friend list, ex-friends and new friends. updateUI then starts a me/friends request. The first
 * run copies the list into the snapshot table; later runs merge-compare the sorted response
 * against the snapshot ordered by id, move rows between the tables and render ex-friends through
 * the shared StreamRenderer. The three tabs show the compare result, the ex table and the new
 * table, and the menu copies the database file to and from external storage.
 */
package com.solvevik.android.friendchecker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.LoginButton.UserInfoChangedCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * - Update friends list (new/ex friends) and see it in category tabs.
 * - Everything is kept locally and synced with facebook on request
 */
public class FriendsChecker extends TabActivity implements OnTabChangeListener {
	
	final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	/**
	 * Menu item ids are offsets from Menu.FIRST, so each one is distinct; onCreateOptionsMenu
	 * registers them and onOptionsItemSelected dispatches by comparing getItemId against them.
	 */
	private static int SHOW_INSTRUCTIONS = Menu.FIRST;
	private static int MENU_EXIT = Menu.FIRST + 1;
	private static int EXPORT_DB = Menu.FIRST + 2;
	private static int IMPORT_DB = Menu.FIRST + 3;

	private static final String[] PERMISSIONS = new String[] {""};
	private UiLifecycleHelper uiHelper;
	/**
	 * Every Facebook session state change, such as opening or closing, is routed through
	 * onSessionStateChange, which only refreshes the UI and may therefore start a new friend
	 * request.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	/**
	 * waitDialog is an indeterminate spinner shown during a compare request; dbCopyDialog is a
	 * horizontal bar shown during the first copy, and storeInDb resets its maximum to the number
	 * of friends.
	 */
	private ProgressDialog waitDialog = null;
	private ProgressDialog dbCopyDialog = null;

	/**
	 * Sent as the query parameters of both me/friends requests; onCreate puts a limit of 5000 into
	 * it, and afterwards only the data array of the single response is read.
	 */
	Bundle params = new Bundle();
	
    /**
     * Set by the login button callback; null means no profile is known, and updateUI and both tab
     * displays treat that as logged out.
     */
    private GraphUser user;
    private LoginButton mLoginButton;
    private TextView mText, mText2, mText3;
    private Button mDeleteAllButton, mDeleteAllNewButton;
    private SharedPreferences mPrefs;
    private WebView mWebView, mWebView2, mWebView3;
    private TabHost tabHost;
    private Display display;
    private int orientation;
    private RelativeLayout layout;
    /**
     * Suffix of all three table names, so every SQL helper below needs it set; updateUI sets it
     * from user and clears it to null when logged out, which makes requestUserData skip the
     * request.
     */
    String userID;
    /**
     * Opened by manageDB once a user is known; all table helpers and tab displays use it without
     * checking for null.
     */
    private SQLiteDatabase db;
    private AdView mAdView;
    /**
     * Rebuilt from each compare response by updateFriendList and consumed by
     * getResultOfComparison.
     */
    ArrayList<Friend> friendList;
    /**
     * Shared HTML buffer: each request callback and each tab display replaces it with a fresh
     * instance, and addExFriend appends to it during a compare, so its content is whatever the
     * last writer produced.
     */
    StreamRenderer html;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created with the session callback before its onCreate and receives every
        // later lifecycle call, which the overrides below forward.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Resources res = getResources();
        
        AppRater.app_launched(this);

        //Ads
        layout = (RelativeLayout) findViewById(R.id.generalContent);
        MobileAds.initialize(this,
				res.getString(R.string.banner_ad_unit_id));
        mAdView = (AdView) findViewById(R.id.ad);
        
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);

        // Find the Facebook login button view in the layout.
        mLoginButton = (LoginButton) findViewById(R.id.login_button);
        
        //Handle informed events for login button
        mLoginButton.setUserInfoChangedCallback(new UserInfoChangedCallback() {
        	@Override
        	public void onUserInfoFetched(GraphUser user) {
        		// The user is stored before updateUI, which reads this field to choose between the
        		// logged-in and logged-out views.
        		FriendsChecker.this.user = user;
        		if (user != null) {
            		userID = user.getId();
        			// manageDB runs before updateUI because updateUI may start a request whose
        			// result reads and writes this user's tables through db.
        			manageDB();
                }
                updateUI();
        	}
        });
        
        //Initialize user interface elements
        mText = (TextView) findViewById(R.id.txt);
        mText.setText("");

        mText2 = (TextView) findViewById(R.id.txt2);
        mText2.setText("");

        mText3 = (TextView) findViewById(R.id.txt3);
        mText3.setText("");

        mDeleteAllButton = (Button) findViewById(R.id.deleteAll);

        mDeleteAllNewButton = (Button) findViewById(R.id.deleteAllNew);

        mWebView = (WebView) findViewById(R.id.webView);

        mWebView2 = (WebView) findViewById(R.id.webView2);

        mWebView3 = (WebView) findViewById(R.id.webView3);

        //Initialize web views
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView2.setBackgroundColor(Color.TRANSPARENT);
        mWebView3.setBackgroundColor(Color.TRANSPARENT);
        
        //Initialize progress dialogs
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("Loading...");
        waitDialog.setIndeterminate(true);
        
        dbCopyDialog = new ProgressDialog(this);
        dbCopyDialog.setMessage(Html.fromHtml(getResources().getString(R.string.copying)));
        dbCopyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Placeholder maximum; storeInDb replaces it with the number of friends in the response
        // before it reports any progress.
        dbCopyDialog.setMax(1);
        dbCopyDialog.setCanceledOnTouchOutside(false);
        
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        
        
        params.putString("limit", "5000");        

        //Add "Delete all" button actions
        mDeleteAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears only the current user's ex table; the web view and text are emptied here
				// because displayContentTab1 is not rerun after the click.
				resetExTable();
	            mWebView2.loadDataWithBaseURL("http://nada", "", "text/html","utf8", "");
				mText2.setText(getResources().getText(R.string.empty_db_ex));
			}
		});

        mDeleteAllNewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same as the ex button, but for the new-friends table and the third tab's views.
				resetNewTable();
	            mWebView3.loadDataWithBaseURL("http://nada", "", "text/html","utf8", "");
				mText3.setText(getResources().getText(R.string.empty_db_new));
			}
		});
        
        //Add tabs
        tabHost = getTabHost();
        // Tab order matters: onTabChanged maps index 0 to the compare view, 1 to the ex view and
        // anything else to the new view.
        TabSpec firstTabSpec = tabHost.newTabSpec("friends").setIndicator("Check Friends", res.getDrawable(R.drawable.ic_tab_friends)).setContent(R.id.content);
        tabHost.addTab(firstTabSpec);
        TabSpec exTabSpec = tabHost.newTabSpec("ex").setIndicator("Ex-Friends", res.getDrawable(R.drawable.ic_tab_ex)).setContent(R.id.contentEx);
        tabHost.addTab(exTabSpec);
        TabSpec newTabSpec = tabHost.newTabSpec("new").setIndicator("New Friends", res.getDrawable(R.drawable.ic_tab_newfriends)).setContent(R.id.contentNew);
        tabHost.addTab(newTabSpec);
        tabHost.setCurrentTab(0);
        // The listener is registered after the tabs and the first selection exist, so building
        // them calls no display method.
        tabHost.setOnTabChangedListener(this);
        // Highlights tab 0, because no change event reached this activity for the initial
        // selection.
        tabStyling();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the Facebook helper finish a login that returned from another
        // activity.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    /**
     * The arguments are ignored; any session change simply re-evaluates the view.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        updateUI();
    }

    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        // Refreshing on every resume means that each return to the activity starts another friend
        // request while logged in.
        updateUI();

        //Always start display first tab - check friends 
        tabHost.setCurrentTab(0);
    }
    
    /**
     * Create main menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items use group 0 and order 0, so they appear in the order they are added.
        menu.add(0, SHOW_INSTRUCTIONS, 0, "Show instructions").setIcon(R.drawable.info);
        menu.add(0, EXPORT_DB, 0, "Export DB");
        menu.add(0, IMPORT_DB, 0, "Import DB");
        menu.add(0, MENU_EXIT, 0, "Exit").setIcon(R.drawable.exit);
        return true;
    }
    
    /**
     * Handle main menu selection
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	 if (item.getItemId() == MENU_EXIT) { 
             finish();
          	 return true;
         }
    	if (item.getItemId() == EXPORT_DB) { 
            exportDB();
         	 return true;
        }
    	if (item.getItemId() == IMPORT_DB) { 
            importDB();
        	 return true;
       }
        if (item.getItemId() == SHOW_INSTRUCTIONS) { 
        	showInfo();
         	return true;
        }
        // Returning false leaves ids not listed here to the framework.
        return false;
    }
    
    
    /**
     * Do an API/graph request to get user data
     */
    public void requestUserData() {
    	//Do request if there is a valid internet connection
    	if (AppStatus.getInstance(this).isOnline(this)) {
    		// Removes the logged-out background before results are drawn.
    		layout.setBackgroundColor(Color.TRANSPARENT);
    		if (userID != null) {
    			// An empty snapshot table means this user has never been synced, so the whole list
    			// is copied instead of compared; every later run compares.
    			if (getCountDBFriends() == 0) {
    				makeDBcopyRequest();
    			} else {
    				makeCompareRequest();
    			}
    		}
    	} else {
    		// Offline, only the toast is shown and no request is made.
    		Toast.makeText(this, getResources().getString(R.string.rip), Toast.LENGTH_LONG).show();
    	}      
    }
    
    public void makeDBcopyRequest() {
    	// Locks the screen in its current orientation during the request; toggleOrientation(false)
    	// releases it once the stored list is shown.
    	toggleOrientation(true);
    	//Disable sleep mode - prevent exceptions and performance hit from host system  
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	// Shown here and hidden by whichever completion path runs in the callback.
    	dbCopyDialog.show();
    	
    	Session activeSession = Session.getActiveSession();
    	
    	//Facebook Request callback
        Request.Callback graphCallback = new Request.Callback() {
        @Override
            public void onCompleted(Response response) {
        	// A fresh renderer, so only this response's error message can end up in the web view.
        	html = new StreamRenderer(); 
            try {
            	// ------------------------------------------------------------------------------------
            	// Step 2a. Store actual friendlist in local DB
            	// ------------------------------------------------------------------------------------
            	JSONObject innerObj = response.getGraphObject().getInnerJSONObject();
            	
            	// The snapshot table is emptied before inserting, so a repeated first copy cannot
            	// duplicate rows; the ex and new tables are left untouched.
            	resetTable();
            	// storeInDb returns either the plural stored-count text or a JSON error message,
            	// and the success branch below displays either one.
            	final String result = storeInDb(innerObj);
            	
            	//Inform user on completion
            	runOnUiThread(new Runnable() {
    			    public void run() {
    			    	//Hide db copy progress dialog
    			    	if (dbCopyDialog != null && dbCopyDialog.isShowing()){
    			    		// hide keeps the same dialog instance, which is shown again on later
    			    		// copies.
    			    		dbCopyDialog.hide();
    			    	}
    			    	
    			    	//Display the result of this request
      		    		mText.setText(Html.fromHtml(
      		    				result + "<br/><br/>" +
      		    				getResources().getString(R.string.numberOfFriendsInfo) + "<br/><br/>" +
      		    				"<i>" + getResources().getString(R.string.furtherInfo) + "</i>"));
      		    		
      		    		//Delete web view content
      		    		mWebView.loadDataWithBaseURL("http://nada", "", "text/html","utf8", "");
      		    		
      		    		//Scroll to top
      		    		mWebView.scrollTo(0,0);

      		    		//Clear sleep mode property and enable automatic screen orientation
      		    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      		    		toggleOrientation(false);
    			    }
              	});
            } 
        	catch (Exception ex)
                {
        		//Catch JSON exception
        	    html.append(ex.getMessage());
            	
            	//Update User Interface status
            	runOnUiThread(new Runnable() {
    			    public void run() {
    			    	//Hide db copy progress dialog
    			    	if (dbCopyDialog != null && dbCopyDialog.isShowing()){
    			    		dbCopyDialog.hide();
    			    	}
    			    	//Display the error
      		    		mText.setText("");
      		    		// Any exception from reading the response or writing the table ends here;
      		    		// the renderer then holds only its message, which replaces the web view
      		    		// content.
      		    		mWebView.loadDataWithBaseURL("http://nada", 
      		    				html.getResult(), "text/html","utf8", "");
    			    }
              	});
                }
            }
        };
 
        // me/friends contains a list of objects containing all friends for the user, 
        // id, name, etc.
        Request request = new Request(activeSession, "me/friends", params, HttpMethod.GET, graphCallback);
 
        // RequestAsyncTask runs the Graph request in the background and then passes the Response
        // to graphCallback.
        RequestAsyncTask task = new RequestAsyncTask(request);
        
        task.execute();          
    }

    public void makeCompareRequest() {
    	//Lock screen orientation
    	toggleOrientation(true);
    	//Disable sleep mode - prevent exceptions and performance hit from host system  
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	waitDialog.setMessage(getResources().getText(R.string.comparing));
    	waitDialog.show();
    	
    	Session activeSession = Session.getActiveSession();
    	
    	//Facebook request callback
        Request.Callback graphCallback = new Request.Callback() {
        	public void onCompleted(Response response) {
        		html = new StreamRenderer();
	            try {
	            	// ------------------------------------------------------------------------------------
	            	// Step 1. Analyze data
	            	// ------------------------------------------------------------------------------------
	            	JSONObject innerObj = response.getGraphObject().getInnerJSONObject();
	            	// Builds friendList from the response's data array, sorted by id so it can be
	            	// merged with the ordered cursor.
	            	updateFriendList(innerObj);
	            	
	            	// Walks the stored snapshot against friendList, updates all three tables,
	            	// appends ex-friends to html and returns the summary text shown below.
	            	final String result = getResultOfComparison();
	            	
	            	// ------------------------------------------------------------------------
	            	// Step 2b. Inform user on completion
	            	// ------------------------------------------------------------------------
	            	runOnUiThread(new Runnable() {
    			    public void run() {
	            			//Hide wait dialog
	            			if (waitDialog != null && waitDialog.isShowing()){
	            				waitDialog.hide();
	            			}

	              		      //Display status of API request
	      		    		mText.setText(Html.fromHtml(result));
	      		    		// The rendered ex-friends from this compare replace the web view
	      		    		// content, which is then scrolled back to the top.
	      		    		mWebView.loadDataWithBaseURL("http://nada", 
	      		    				html.getResult(), "text/html","utf8", "");
	      		    		mWebView.scrollTo(0,0);

	              		    //Clear sleep mode property and enable automatic screen orientation
	      		    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      		    		toggleOrientation(false);
    			     }
	            	});
                } 
            	catch (Exception ex)
                {
            		//Catch JSON exception
            	    html.append(ex.getMessage());
                	
                	//Update User Interface status
                	runOnUiThread(new Runnable() {
        			    public void run() {
        			    	if (waitDialog != null && waitDialog.isShowing()){
        			    		waitDialog.hide();
        			    	}
          		    		mText.setText("");
          		    		mWebView.loadDataWithBaseURL("http://nada", 
          		    				html.getResult(), "text/html","utf8", "");
        			    }
                  	});
                }
            }
        };
 
        // me/friends contains a list of objects containing all friends for the user, 
        // id, name, etc.
        Request request = new Request(activeSession, "me/friends", params, HttpMethod.GET, graphCallback);
 
        RequestAsyncTask task = new RequestAsyncTask(request);
        
        task.execute();          
    }    
    
    
    /**
     * Inserts each entry of the data array into the snapshot table in response order and returns a
     * plural message with the number stored. Progress is pushed only every 10 entries: with 25
     * friends it is set to 10 and then 20, and the last 5 are never reported because the dialog is
     * hidden afterwards. On a JSON error it returns the exception message instead, and rows
     * inserted before the failure stay in the table.
     */
    private String storeInDb(JSONObject json) {
    	try {
    		JSONArray result = json.getJSONArray("data");  
    		int finished = 0;
    		dbCopyDialog.setMax(result.length());
    		int count = 0;
        	while (count < result.length()) {
        		// count is incremented before use, so the current entry is count-1, and when the
        		// loop ends count equals the number of rows inserted.
        		count++;
        		finished++;
        		//Update progress every 10 friends
        		if (finished == 10) {
        			dbCopyDialog.setProgress(count);
        			dbCopyDialog.setSecondaryProgress(count);
        			finished = 0;
        		}
        		insertIntoTable(result.getJSONObject(count-1).getString("id"),
        				result.getJSONObject(count-1).getString("name"));
        	}
        	// The first count selects the plural form and the second fills its placeholder.
        	return getResources().getQuantityString(R.plurals.numberOfFriendsStored, count, count);
        	
      } catch (JSONException e) {
        e.printStackTrace();
        return e.getMessage();
      }
      
    }
    
    private void resetTable() {
    	// Table names are built from userID, so these helpers only work after manageDB has created
    	// the tables for the same id.
    	db.execSQL("DELETE FROM table_of_"+userID);
    }
    
    private void resetExTable() {
    	db.execSQL("DELETE FROM table_of_ex_"+userID);
    }
    private void resetNewTable() {
    	db.execSQL("DELETE FROM table_of_new_"+userID);
    }
    
    private void insertIntoTable(String id, String name) {
    	// id and name are passed as bound arguments; only the table name is concatenated into the
    	// statement.
    	db.execSQL("INSERT INTO table_of_"+userID+"(id,name) VALUES(?, ?);", new Object[] {id, name});
    }
    
    private void deleteFromTable(String id) {
    	// Removes every row with this id.
    	db.execSQL("DELETE FROM table_of_"+userID+" WHERE ID = ?", new Object[] {id});
    }
    private void deleteFromExTable(String id) {
    	db.execSQL("DELETE FROM table_of_ex_"+userID+" WHERE ID = ?", new Object[] {id});
	}

	private void insertIntoExTable(String id, String name) {
    	db.execSQL("INSERT INTO table_of_ex_"+userID+" (id,name) VALUES(?, ?);", new Object[] {id, name});
	}
    private void deleteFromNewTable(String id) {
    	db.execSQL("DELETE FROM table_of_new_"+userID+" WHERE ID = ?", new Object[] {id});
	}

	private void insertIntoNewTable(String id, String name) {
    	db.execSQL("INSERT INTO table_of_new_"+userID+" (id,name) VALUES(?, ?);", new Object[] {id, name});
	}
    
    /**
     * A friend missing from the snapshot is written to the snapshot, so the next compare treats
     * them as known, and to the new table; removing them from the ex table undoes an earlier
     * unfriending.
     */
    private void addNewFriend(Friend friend){
		//-----------------------------------------------------------
		//		Update DB
		//-----------------------------------------------------------
		insertIntoTable(String.valueOf(friend.getId()),friend.getName());
		insertIntoNewTable(String.valueOf(friend.getId()),friend.getName());

		//-----------------------------------------------------------
		//		Remove from ex friend table if entry exists
		//-----------------------------------------------------------
		deleteFromExTable(String.valueOf(friend.getId()));
	}
    
    /**
     * The ex-friend is rendered into the shared html buffer for the compare tab, then moved out of
     * the snapshot and new tables into the ex table. Deleting from the ex table first keeps a
     * single ex row per id even when the same person is reported again.
     */
    private void addExFriend(String id, String name){
		//-----------------------------------------------------------
		//		Display in ex friends category
    	//-----------------------------------------------------------
    	html.renderFriend(id, name);
		
		//-----------------------------------------------------------
		//		Update DB. Add to ex friend table remove from other tables
		//-----------------------------------------------------------
		deleteFromExTable(id);
		deleteFromTable(id);
		deleteFromNewTable(id);
		insertIntoExTable(id,name);
    }
    
    /**
     * Splits the token on the literal "%7", takes the second part and returns the text after its
     * last hyphen if that text parses as a long; every other case returns "0". For example,
     * "ab%7x-123" splits into "ab" and "x-123", and the result is "123".
     */
    public String ParseUserIdFromAccessToken(String accessToken){

		String result = "0";

		String[] parts = accessToken.split("%7");

		if (parts.length > 1 && parts[1] != null && parts[1] != ""){

			String lastPart = parts[1];

			int lastIndex = lastPart.lastIndexOf("-");

			if (lastIndex >= 0){

				String userId = lastPart.substring(lastIndex + 1);

				if (userId != null && userId != ""){

					try {
						//Check that the id is numeric
						Long.valueOf(userId);
						result = userId;
					}
					catch (Exception e) {
						// do nothing - dummy value is the '0' string                   
					}

				}

			}
		}

    	return result;
    }
    
    /**
     * Opens the shared database file and makes sure the three per-user tables exist. It first
     * opens through openOrCreateDatabase so the file exists at the app's database path, closes it,
     * then reopens it by path with NO_LOCALIZED_COLLATORS, which opens it without localized
     * collator support. Any handle already open is closed first, so switching users leaves a
     * single open connection.
     */
    private void manageDB() {
    	if (userID != null) {
			if (db != null) db.close();
			db = this.openOrCreateDatabase("friends_db", MODE_PRIVATE, null);
			db.close();
			File dbFile=getBaseContext().getDatabasePath("friends_db");
			db=SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	       	//create required tables if not existing
			db.execSQL("CREATE TABLE IF NOT EXISTS table_of_"+userID+"(id REAL, name REAL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS table_of_ex_"+userID+"(id REAL, name REAL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS table_of_new_"+userID+"(id REAL, name REAL)");
    	}
	}
    
    /**
     * count(*) always yields one row, so the loop reads a single value; 0 is returned only when
     * the cursor has no rows.
     */
    public Long getCountDBFriends() {
    	Long countFriends = (long) 0;
    	
    	Cursor cursor = db.rawQuery("SELECT count(*) FROM table_of_" + userID, null);
    	try {
    	  if (cursor.getCount() > 0) {
    	    while (cursor.moveToNext()) {
    	    	countFriends = Long.valueOf(cursor.getString(0));
    	    }
    	  }
    	} finally {
    	  cursor.close();
    	}
    	return countFriends;
    }
    
    /**
     * Replaces friendList with one Friend per data entry, converting the id string to a Long. A
     * non-numeric id throws NumberFormatException, which is not a JSONException and therefore
     * reaches the request callback's catch.
     */
    private void updateFriendList(JSONObject json) {
    
        //Reset friendlist
    	friendList = new ArrayList<Friend>(); 

        try {
      		JSONArray result = json.getJSONArray("data");       
          	for (int i=0;i<result.length();i++) {
          		Friend tmp = new Friend(Long.valueOf(result.getJSONObject(i).getString("id")), 
          								result.getJSONObject(i).getString("name"));

          		friendList.add(tmp);
          	}
          	//Compare walks the DB in id order, so the list must be in id order too
          	Collections.sort(friendList);
        } 
        catch (JSONException e) {
          // Only reports the failure; the calling callback still goes on to getResultOfComparison
          // with whatever friendList holds.
          catchJsonErrorInResponse();
        }
	}
	
	private void catchJsonErrorInResponse() {
		//Update User Interface status
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (waitDialog != null && waitDialog.isShowing()){
		    		waitDialog.hide();
		    	}
  		      //Display the error
  		    	mText.setText("JSON Error in response");
		    }
	  	});
	}

	/**
	 * Merges two ascending id sequences, the snapshot rows and friendList, and returns a summary
	 * text. Example with snapshot 1,3,5 and friends 1,4,5,6: 1 matches, 3 becomes ex, 4 becomes
	 * new, 5 matches and ends the loop because the cursor is on its last row, and the trailing
	 * loop adds 6 as new. An empty snapshot or an empty response returns the empty_db text without
	 * touching any table.
	 */
	private String getResultOfComparison() {
  		// 1. Get number of friends from DB
    	Long countFriends = getCountDBFriends();
  		
  		// 2. Fetch DB results
    	Cursor cur = db.rawQuery("SELECT id,name FROM table_of_"+userID + " order by id", null);
		String result = ""; // display result after API call
		
		int countExFriends = 0;
    	try {
    	  if (cur.getCount() > 0) {
    		Long id = Long.valueOf(0);
    		Long idFriend = Long.valueOf(0);
    		
    		if (friendList.size() > 0 && cur.getCount() > 0) {
    			Iterator<Friend> itr = friendList.iterator();

    			// Puts the cursor on the first row, so the first id can be read before the loop.
    			cur.moveToNext();
    			
    			// first ID from resultset (first friend)
    			id = cur.getLong(cur.getColumnIndex("id"));

    			Friend friend = itr.next();
  	          	idFriend = friend.getId();
    			
    			//Compare first user
  	          	
    			//     idFriend < id means, loop through friends until you reach user
  	          	//     idFriend > id means, loop through DB until you reach user
    	          	while (itr.hasNext() || !cur.isLast()) {
  	          		// Each step advances only the side with the smaller id: a lower friend id is
  	          		// missing from the snapshot and so is new, a lower row id is missing from the
  	          		// response and so is an ex-friend. The break checks stop before a side would
  	          		// step past its end and leave the current pair to the check after the loop.
  	          		// Because one side is exhausted there, that check marks a differing pair as
  	          		// one new friend and one ex-friend.
  	          		if (idFriend < id) {
  	          			//No more friends: the pair is handled after the loop
  	          			if (!itr.hasNext()) break;
    		          	//User exist in actual friends list but not in DB
    		          	addNewFriend(friend);
    		          	if (itr.hasNext()) {
    		    			friend = itr.next();
    		    	      	idFriend = friend.getId();
    		    		}
        	        } else if (idFriend > id) {
  	          			//No more DB rows: the pair is handled after the loop
  	          			if (cur.isLast()) break;
  	          			// User exists in DB but not active friend
  	          			addExFriend(String.valueOf(id), cur.getString(cur.getColumnIndex("name")));
  	          			countExFriends++;
  	          			//Synchronize DB resultset with friend list
  	          			if (cur.moveToNext()) {
  	          				id = cur.getLong(cur.getColumnIndex("id"));
  	          			}
  	          		} else if (idFriend.equals(id)) {
  	          			//Ids are the same. We don't have to handle this user, so continue with the next one

  	          			//Handle end of loop
  	          			if (itr.hasNext() && !cur.isLast()) {
  	          				//Synchronize DB resultset with friend list
  	          				cur.moveToNext();
  	  	          			id = cur.getLong(cur.getColumnIndex("id"));
  	  	          			friend = itr.next();
  	  	          			idFriend = friend.getId();
  	          			} else {
  	          				//Stop while loop
  	          				break;
  	          			}
      	          	}
      	          }
    	          	
    	          //Handle the last compared pair after the while loop has ended
    	          if (idFriend.equals(id)) {
    	        	  // same user - nothing to do
    	          } else {
    	        	//User is an active friend but not in DB
      	          	addNewFriend(friend);
      	          	// User exists in DB but not active friend
  	          		addExFriend(String.valueOf(id), cur.getString(cur.getColumnIndex("name")));
  	          		countExFriends++;
    	          }
    	          
    	          //Handle friends who are not in the database but in facebook list (new friends)
    	          while (itr.hasNext()) {
    	        	  // Friends left after the merge have ids above every stored row, so all of
    	        	  // them are new.
    	        	  friend = itr.next();
    	        	  addNewFriend(friend);
    	          }
    	          
    	          //Handle friends who are not in facebook list but in DB (ex friends)
    	          while (cur.moveToNext()) {
    	        	  // Rows left after the merge have ids above every friend id, so all of them
    	        	  // are ex-friends; the cursor continues from the row already handled.
    	        	  id = cur.getLong(cur.getColumnIndex("id"));
    	        	  addExFriend(String.valueOf(id), cur.getString(cur.getColumnIndex("name")));
      	          	  countExFriends++;
    	          }
    	      //---------------------------------------------------------------------------------------
    	      // Step 3. Display results
    	      //---------------------------------------------------------------------------------------
			if (countExFriends >= 1) {
    	          // Ex-friends take priority in the message; with none, the text reports that the
    	          // previous snapshot count are still friends.
    	          result = getResources().getQuantityString(R.plurals.noMoreFriends, countExFriends, countExFriends);
    	       } else {
    	          result = getResources().getQuantityString(R.plurals.stillFriends, countFriends.intValue(), 
    	        		  countFriends.intValue());
    	        }

    	      // New friends are derived rather than counted: current friends plus removed friends
    	      // minus the snapshot size read before any row moved. With a snapshot of 3, 4 current
    	      // friends and 1 ex-friend, 4 + 1 - 3 = 2, matching friends 4 and 6 in the example
    	      // above. The prefix is added only when the difference is positive.
    	      if (countFriends >= 1 && friendList.size()+countExFriends > countFriends) {
    	          Long countFriendsDiff = (friendList.size()+countExFriends) - countFriends;
    	          result = getResources().getQuantityString(R.plurals.numberOfNewFriends, countFriendsDiff.intValue(), 
    	        		  countFriendsDiff.intValue())+" "+ getResources().getText(R.string.numberOfNewFriends2)+" "+
    	        		  result.toLowerCase(); // lower case, looks nicer after the prefix
    	        }
    			
    	        
    		} else {
    			// no friends found
				result = (String) getResources().getText(R.string.empty_db);
			}
    	  }else {
    		// empty DB - no comparison possible
    		result = (String) getResources().getText(R.string.empty_db);
    	  }
    	} finally {
    		// Closed in finally, so the cursor is released even when a table update throws.
    		cur.close();
    	}
    	return result;
	}

	/**
	 * true locks the current orientation and false returns control to the system; the request
	 * methods pair the two calls around each request.
	 */
	private void toggleOrientation(boolean toggle) {
		if (toggle) {
			//Set current screen orientation and disable rotation
        	if (this.getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_PORTRAIT) {
		        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		      } else {
		        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		      }
		} else {
			//Enable automatic rotation
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	//
	//	Tab stylings
	//
		private void tabStyling() {
			// Every tab first gets the unselected background, then the current one is overwritten,
			// so exactly one tab looks selected.
			int i;
			for(i=0;i<tabHost.getTabWidget().getChildCount();i++)   
			{  
			 tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_unselected));
			}
			tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected));
		}
	//
	// Display tab content
	//
		public void onTabChanged(String tabId) {
			// Styling is refreshed before content, so the highlight follows the tab even when its
			// display method returns early.
			tabStyling();
			if (tabHost.getCurrentTab() == 0) {
				displayContentTab0();
			} else if (tabHost.getCurrentTab() == 1){
				displayContentTab1();
			} else {
				displayContentTab2();
			}
					
		}
		
		/**
		 * Single decision point for the logged-in state: a session must be open and the login
		 * button must have delivered a user. When logged in it sets userID and calls
		 * requestUserData, so every caller (resume, session change, user info, tab 0) causes a
		 * network round trip; when logged out it clears userID and shows the greeting.
		 */
		private void updateUI() {
			Session session = Session.getActiveSession();
		    boolean enableButtons = (session != null && session.isOpened()) && user!=null;
		 
		    if (!AppStatus.getInstance(this).isOnline(this))
		    	Toast.makeText(this, getResources().getString(R.string.rip), Toast.LENGTH_LONG).show();
	    	// Earlier results stay hidden while logged out.
	    	mWebView.setVisibility(enableButtons?View.VISIBLE:View.INVISIBLE);
		    if (enableButtons) {
		    	userID = user.getId();

				// Remove background picture when logged in
				layout.setBackgroundColor(Color.TRANSPARENT);

		    	requestUserData();
		    } else {
		    	userID = null;
				mText.setText(Html.fromHtml(getResources().getString(R.string.hello)));

				//Set background for logged out state
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.android_f));
		    }
		}
		
	public void displayContentTab0() {
		// Selecting the first tab reruns the whole check instead of showing earlier output.
		updateUI();
	}
	/**
	 * Reads the ex table and renders its rows in reverse cursor order, starting from the last row,
	 * with a plural count. It requires an open session, a known user and a network connection;
	 * otherwise it shows the greeting and hides the delete button.
	 */
	public void displayContentTab1() {
		//Remove earlier output
    	mWebView2.loadDataWithBaseURL("http://nada", "", "text/html","utf8", "");

    	Session session = Session.getActiveSession();
	    boolean enableButtons = (session != null && session.isOpened()) && user!=null;

	    if (enableButtons && AppStatus.getInstance(this).isOnline(this)){
	    	layout.setBackgroundColor(Color.TRANSPARENT);
	    	
	    	mDeleteAllButton.setVisibility(View.VISIBLE);
	    	Cursor cur = db.rawQuery("SELECT id,name FROM table_of_ex_"+userID, null);
		    try {
		    	if (cur.getCount() > 0) {
		    		cur.moveToLast();		    		
		    		html = new StreamRenderer();
		    		
		    		html.renderFriend(String.valueOf(cur.getLong(cur.getColumnIndex("id"))), 
		    						cur.getString(cur.getColumnIndex("name")));
		    		
		    		// count starts at 1 for the row rendered before the loop; with three rows the
		    		// loop adds two and the text reports 3.
		    		int count = 1;
		    		
		    		while (cur.moveToPrevious()) {
		    			html.renderFriend(String.valueOf(cur.getLong(cur.getColumnIndex("id"))),
		    							cur.getString(cur.getColumnIndex("name")));
		    			count++;
		    		}
		    		
		    		String result = getResources().getQuantityString(R.plurals.noMoreFriends, count, count);
		    		
					mWebView2.loadDataWithBaseURL("http://nada", 
		    				html.getResult(), "text/html","utf8", "");
			    	mText2.setText(Html.fromHtml(result));
					
		    	}else {
		    		mText2.setText(Html.fromHtml((String) getResources().getText(R.string.empty_db_ex)));
		    	}
		    } finally {
		    	cur.close();
		    }
	    	mWebView2.scrollTo(0,0);
	    } else {
	    	mText2.setText(Html.fromHtml(getResources().getString(R.string.hello)));
	    	mDeleteAllButton.setVisibility(View.INVISIBLE);
			if (!AppStatus.getInstance(this).isOnline(this))
				Toast.makeText(this, getResources().getString(R.string.rip), Toast.LENGTH_LONG).show();

			//Set background for logged out state
			layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.android_f));
	    }
	}
	
	
	/**
	 * Same pattern as displayContentTab1, applied to the new-friends table, but the heading is a
	 * fixed string with no count.
	 */
	public void displayContentTab2() {
		//Remove earlier output
    	mWebView3.loadDataWithBaseURL("http://nada", "", "text/html","utf8", "");

    	Session session = Session.getActiveSession();
	    boolean enableButtons = (session != null && session.isOpened()) && user!=null;

	    if (enableButtons && AppStatus.getInstance(this).isOnline(this)){
	    	layout.setBackgroundColor(Color.TRANSPARENT);
	    	
	    	mDeleteAllNewButton.setVisibility(View.VISIBLE);
	    	Cursor cur = db.rawQuery("SELECT id,name FROM table_of_new_"+userID, null);
		    try {
		    	if (cur.getCount() > 0) {
		    		cur.moveToLast();		    		
		    		html = new StreamRenderer();
		    		
		    		html.renderFriend(String.valueOf(cur.getLong(cur.getColumnIndex("id"))),
		    						cur.getString(cur.getColumnIndex("name")));

		    		while (cur.moveToPrevious()) {
		    			html.renderFriend(String.valueOf(cur.getLong(cur.getColumnIndex("id"))),
		    							cur.getString(cur.getColumnIndex("name")));
		    		}

		    		String result = (String) getResources().getText(R.string.newFriends);
		    		
					mWebView3.loadDataWithBaseURL("http://nada", 
		    				html.getResult(), "text/html","utf8", "");
			    	mText3.setText(Html.fromHtml(result));
					
		    	}else {
			    	mText3.setText(Html.fromHtml((String) getResources().getText(R.string.empty_db_new)));
					
		    	}
		    } finally {
		    	cur.close();
		    }
	    	mWebView3.scrollTo(0,0);
	    } else {
	    	mText3.setText(Html.fromHtml(getResources().getString(R.string.hello)));
	    	mDeleteAllNewButton.setVisibility(View.INVISIBLE);
			if (!AppStatus.getInstance(this).isOnline(this))
				Toast.makeText(this, getResources().getString(R.string.rip), Toast.LENGTH_LONG).show();

			//Set background for logged out state
			layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.android_f));
	    }
	}
	
	/**
	 * The dialog cannot be cancelled, so only the OK button closes it.
	 */
	public void showInfo() {
		new AlertDialog.Builder(this)
	      .setIcon(R.drawable.icon)
	      .setTitle(getResources().getString(R.string.app_name))
	      .setMessage(Html.fromHtml(
	    		  getResources().getString(R.string.instructions)+
	    		  "<i>"+getResources().getString(R.string.furtherInfo)+"</i>"))
	      
	      .setPositiveButton(android.R.string.ok, null)
	      .setCancelable(false)
	      .create()
	      .show();
	}
	
	/**
	 * Copies BackupFolder/<package name> on external storage over the app's friends_db file
	 * through a FileChannel transfer. The folder is created first if missing, the copy happens
	 * only when external storage is writable, and any exception, such as a missing backup file, is
	 * shown as a toast.
	 */
	private void importDB() {
	
		String FILESTORE_PATH = "/BackupFolder";
		File folder = new File(Environment.getExternalStorageDirectory() + FILESTORE_PATH);
		if (!folder.exists()) {
			folder.mkdir();
		}
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
				String currentDBPath = "//data//" + getBaseContext().getPackageName() + "//databases//friends_db";
				String backupDBPath = FILESTORE_PATH +"/"+ getBaseContext().getPackageName();
				File currentDB = getBaseContext().getDatabasePath("friends_db");
				File backupDB = new File(sd, backupDBPath);
				
				FileChannel src = new FileInputStream(backupDB).getChannel();
				FileChannel dst = null;
				try {
					dst = new FileOutputStream(currentDB).getChannel();
					// transferFrom copies src.size() bytes into the destination starting at
					// position 0.
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					if (dst != null) dst.close();
				}
				Toast.makeText(getBaseContext(), "DB imported: " + currentDB.toString(),
						Toast.LENGTH_LONG).show();

		    }
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reverse of importDB: copies friends_db to BackupFolder/<package name>, replacing any earlier
	 * backup with that name.
	 */
	private void exportDB() {
		String FILESTORE_PATH = "/BackupFolder";
		File folder = new File(Environment.getExternalStorageDirectory() + FILESTORE_PATH);
		if (!folder.exists()) {
			folder.mkdir();
		}
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
				String currentDBPath = "//data//" + getBaseContext().getPackageName() + "//databases//friends_db";
				String backupDBPath = FILESTORE_PATH +"/"+ getBaseContext().getPackageName();
				File currentDB = getBaseContext().getDatabasePath("friends_db");
				File backupDB = new File(sd, backupDBPath);
				
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = null;
				try {
					dst = new FileOutputStream(backupDB).getChannel();
					// Both channels are closed in finally, so they are released even when the
					// transfer throws.
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					if (dst != null) dst.close();
				}
				Toast.makeText(getBaseContext(), "DB exported to: " + backupDB.toString(),
						Toast.LENGTH_LONG).show();

		    }
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
