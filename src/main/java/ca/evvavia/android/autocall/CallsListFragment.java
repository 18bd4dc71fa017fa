/*
 * Shows the scheduled calls stored by the content provider as a list that a CursorLoader fills.
 * The loader callbacks give each new cursor to the adapter and keep it in mCursor. Row taps, the
 * context menu and the delete code all read mCursor by moving it to a row, reading that row, and
 * moving it back. Tapping a row or the add menu item replaces rootLayout with a
 * ScheduleCallFragment, which is prefilled from the row or left blank. Each row's switch writes
 * its enabled state through AutocallController, and the filter and sort choices are read from the
 * default shared preferences when the activity is created.
 */
package ca.evvavia.android.autocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import ca.evvavia.android.autocall.content.AutocallContentProvider;
import ca.evvavia.android.autocall.content.AutocallDBAccess;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;
import ca.evvavia.android.autocall.content.AutocallUtils;
import ca.evvavia.android.autocall.service.AlarmBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CallsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{     
  
    public static final String LOG_TAG = "CallsFragment";
    
    /**
     * Id given to initLoader, so a re-created fragment gets back the loader it already has under
     * this id instead of making a new one.
     */
    static final int LOADER_ID = 1000;
    
    /**
     * Filter choices; the chosen value is stored in the default preferences under "filter", and
     * FILTER_ALL is used when nothing is stored.
     */
    static final int FILTER_ALL = 0;
    static final int FILTER_FUTURE = 1;
    static final int FILTER_PAST = 2;
    
    LoaderManager loaderManager = null;
    
    Activity mActivity = null;
    
    ListView listView = null;
        
    MediaPlayer mediaPlayer = null;
    
    CallsCursorAdapter cursorAdapter = null;
    
    private String sortOrder = null;
    
    /**
     * Latest cursor from the loader; it is null before the first load finishes and again after
     * onLoaderReset, and it is shared with the adapter's getView.
     */
    Cursor mCursor = null;
    
    SharedPreferences prefs = null;
    
    /**
     * List position of the row whose context menu was opened last; set in onCreateContextMenu,
     * read in onContextItemSelected, and -1 until a menu opens.
     */
    private int cursorEditPosition = -1;
    
    /**
     * Starts false and is replaced by the stored "sort" preference in onActivityCreated; false
     * stays the default when nothing is stored.
     */
    boolean ascending = false;
    
    int filter = FILTER_ALL;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      Log.i(LOG_TAG, "onCreate called");

      // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
      setHasOptionsMenu(true);
      
    }
 
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      
      Log.d(LOG_TAG, "onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
      Log.i(LOG_TAG, "On createView");
      
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.call_list, container, false);
    }
    
    @Override
    public void onResume() {
      
      super.onResume();
      
      Log.i(LOG_TAG, "On Resume");
      
    } 

    @Override
    public void onPause()
    {
      super.onPause();
    
      Log.i(LOG_TAG, "On Pause");
    }
    
    @Override
    public void onDestroy() {
      
      Log.i(LOG_TAG, "On Destroy");
      
      super.onDestroy();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      
      super.onActivityCreated(savedInstanceState);
      
        
      // Cached here and used as the context by the preferences, adapter, loader, dialogs and
      // database access below, so those paths need onActivityCreated to have run.
      mActivity = getActivity();
        
      // initialize your views
      // load your data
      // set adapters
        
      listView = getListView();
      
      // Rows contain a switch; blocking descendant focus, together with the switch made
      // unfocusable in bindView, lets a tap on the row reach the item click listener.
      listView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
      
      listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
          Log.i(LOG_TAG, "item selected pos =" + pos );
          showScheduleFragment(pos);
        }
      });
    // A long press on a row now calls onCreateContextMenu.
    registerForContextMenu(listView);
    
    prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    filter = prefs.getInt("filter", CallsListFragment.FILTER_ALL); 
    ascending = prefs.getBoolean("sort", ascending);
    
    // Paired by index with the view ids below: TYPE goes to call_type_image, NAME to tv_name, and
    // so on up to ENABLED and toggleSwitch.
    String[] fromArray = { AutocallSQLiteHelper.TYPE, 
                           AutocallSQLiteHelper.NAME,
                           AutocallSQLiteHelper.NUMBER,
                           AutocallSQLiteHelper.CALL_TIME,
                           AutocallSQLiteHelper.LABEL,
                           AutocallSQLiteHelper.DAYS,
                           AutocallSQLiteHelper.ENABLED};
    
    // Made with a null cursor; the real cursor arrives through onLoadFinished.
    cursorAdapter = new CallsCursorAdapter(mActivity, R.layout.call_list_item, null, fromArray,
        new int[] {R.id.call_type_image, R.id.tv_name, R.id.tv_number, R.id.tv_time, 
                        R.id.tvLabel, R.id.tvDays, R.id.toggleSwitch});
    setListAdapter(cursorAdapter);
           
    loaderManager = getLoaderManager();
    // The first call runs onCreateLoader; later calls reuse the existing loader, and results are
    // delivered to onLoadFinished.
    loaderManager.initLoader(LOADER_ID, null, this);
  }

  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.list_menu, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for settings and add, and false for any other item so that other handlers may
    // take it.
    super.onOptionsItemSelected(item);
    
    final int item_id = item.getItemId();
    
    if (item_id == R.id.menu_settings) {
      Intent intent = new Intent(getActivity(), Preferences.class);
      startActivity(intent);
    }
    else if (item_id == R.id.menu_add) {
      // -1 tells showScheduleFragment to open a blank entry.
      showScheduleFragment(-1);
    }
    else {
      return false;
    }
                  
    return true;
  }
  
  /**
   * Position -1 opens an empty ScheduleCallFragment; any other position copies that row's columns
   * into newInstance. When mCursor is null it only logs and no fragment is shown.
   */
  private void showScheduleFragment(int position) {
    ScheduleCallFragment fragment = null;
    
    if (mCursor == null) {
      Log.w(LOG_TAG, "Cursor has already been closed");
    }
    else {
      if (position == -1) {
        
        // new call entry
        fragment = new ScheduleCallFragment();
      }
      else {
        // save current position to reset later (since we're changing it's value here)
        final int oPos = mCursor.getPosition();  
        // moveToPosition shifts the cursor that the adapter also uses, which is why the old
        // position is put back once the values are read.
        mCursor.moveToPosition(position);
        
        long _id = mCursor.getLong(mCursor.getColumnIndex(AutocallSQLiteHelper._ID));
        String name = mCursor.getString(mCursor.getColumnIndex(AutocallSQLiteHelper.NAME));
        String number = mCursor.getString(mCursor.getColumnIndex(AutocallSQLiteHelper.NUMBER));
        long time = mCursor.getLong(mCursor.getColumnIndex(AutocallSQLiteHelper.CALL_TIME));
        int type = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.TYPE));
        // repeat is true only for a stored 1, while enabled is true for any nonzero value; a
        // stored 2 gives repeat false and enabled true.
        boolean repeat = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.REPEAT)) == 1;
        String label = mCursor.getString(mCursor.getColumnIndex(AutocallSQLiteHelper.LABEL));
        int days = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.DAYS));
        boolean enabled = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.ENABLED)) != 0;
        
                
        mCursor.moveToPosition(oPos);
        
        // existing call entry
        fragment = ScheduleCallFragment.newInstance(_id, name, number, time, 
                                type, label, repeat, days, enabled);
      }
      // Added to the back stack under "schedule", so Back brings the list back.
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.replace(R.id.rootLayout, fragment);
      ft.addToBackStack("schedule");
      ft.commit();
    }
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, 
                                  View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    
    super.onCreateContextMenu(menu, v, menuInfo);

    mActivity.getMenuInflater().inflate(R.menu.list_context_menu, menu);
    
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Kept because onContextItemSelected needs to know which row the menu was opened for.
    cursorEditPosition = info.position;
  }
    
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);
    
    boolean result = false;
    
    // Same save, move, read and restore order as in showScheduleFragment, so the adapter's cursor
    // position is left unchanged.
    int savedPosition = mCursor.getPosition();
    mCursor.moveToPosition(cursorEditPosition);
    
    long _id = mCursor.getLong(
                 mCursor.getColumnIndex(AutocallSQLiteHelper._ID));
    
    mCursor.moveToPosition(savedPosition);
    
    if (item.getItemId() == R.id.menu_delete) {
              
      // The dialog is given the row's _id, which was read before the cursor was moved back.
      AutocallDialogFragment dialog = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_DELETE,
                                                                        _id,
                                                                        0, null);
      dialog.show(getFragmentManager(), "delete"); 
    }
    
    return result;
  }
  
  protected void showDialog(int id) {
    
    switch ( id ) {
    case AutocallConstants.DIALOG_RESCHEDULE:
    {
      AutocallDialogFragment dialog = 
            AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_DATE);
      
      dialog.show(getFragmentManager(), "date");
    }
    case AutocallConstants.DIALOG_DELETE:
    {
      AutocallDialogFragment dialog = 
          AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_DATE);
    
      dialog.show(getFragmentManager(), "date");
    }
    }
  }
  
  public void reload(int filter, boolean ascending) {
    this.filter = filter;
    this.ascending = ascending;
    
    
  }
  
  public Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    
    Dialog dialog = null;
    
    switch( id ) {
    case AutocallConstants.DIALOG_RESCHEDULE: {
      Calendar cal = Calendar.getInstance();
      
        dialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minute) {
        }}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);

        break;
    }
    case AutocallConstants.DIALOG_DELETE: {
      builder.setMessage("Are you sure you want to delete this call?")
        .setTitle("Confirm Delete")
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Delete the call
              
              deleteItemAtIndex(0);
            }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog = builder.create();      
        break;
    }
    
    }
    
    return dialog;
  }
  
  /**
   * Reads the _id and type at the given position and puts the cursor back before changing
   * anything. It then removes the database row and cancels the scheduled alarm, using the type to
   * pick which kind of call to cancel.
   */
  private void deleteItemAtIndex(int position) {
     
    int savedPosition = mCursor.getPosition();
    mCursor.moveToPosition(position);
    
    long _id = mCursor.getLong(mCursor.getColumnIndex(AutocallSQLiteHelper._ID));
    int type = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.TYPE));
    
    mCursor.moveToPosition(savedPosition);
    
    AutocallDBAccess dbAccess = new AutocallDBAccess(mActivity);
    
    dbAccess.removeCall(_id);
    
    AlarmBridge bridge = new AlarmBridge(mActivity);
    
    bridge.cancelCall(_id, type);
    
  }
  

  /*
   * Callback for loader
   * 
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // No selection is set, so every row of the scheduled calls table is loaded, ordered by the
    // name column in ascending order.
    final Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);
    
    String selection = null;
    
    sortOrder = "name ASC";
    Log.i(LOG_TAG, "onCreateLoader()");
    return new CursorLoader(mActivity, uri, null, selection, null, sortOrder);
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // changeCursor closes the cursor the adapter had before; mCursor is then pointed at the new
    // one.
    cursorAdapter.changeCursor(cursor);
    mCursor = cursor;
    Log.i(LOG_TAG, "onLoadFinished()");
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // The loader is about to close this cursor, so both references are dropped;
    // showScheduleFragment then logs instead of reading it.
    cursorAdapter.changeCursor(null);
    mCursor = null;
    Log.i(LOG_TAG, "onLoaderReset()");
  }


  /**
   * A SimpleCursorAdapter whose getView and bindView are written out in full, so the from/to
   * mapping given to the constructor is not used for binding.
   */
  class CallsCursorAdapter extends SimpleCursorAdapter  {
    
    private Context mContext = null;
    
    public CallsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to, 0);
      mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;
      
      // Moves the fragment's shared mCursor rather than the adapter's own cursor; a position
      // outside the rows throws instead of binding stale data.
      if (!mCursor.moveToPosition(position)) {
        throw new IllegalArgumentException("Error moving cursor to position " + position);
      }
          
      // Recycled rows are reused as they are, and only a missing one is inflated.
      if (convertView == null) {
        v = newView(mContext, mCursor, parent);
      }
      else {
        v = convertView;
      }
           
      // bindView reads the row the cursor was just moved to.
      bindView(v, mContext, mCursor);
      
      return v;
    }
    
    public View newView(Context context, Cursor c, ViewGroup parent) {
    
      return LayoutInflater.from(context).inflate(R.layout.call_list_item, parent, false);
    }

    public void bindView(View view, Context context, Cursor cursor)
    {
      // Captured as final so the switch listener below keeps this row's id even after the cursor
      // moves on.
      final long _id = cursor.getLong(cursor.getColumnIndex(AutocallSQLiteHelper._ID));
      
      TextView nameTv = (TextView) view.findViewById(R.id.tv_name);
    
      TextView numberTv = (TextView) view.findViewById(R.id.tv_number);
                      
      TextView timeTv = (TextView) view.findViewById(R.id.tv_time);
      
      TextView labelTv = (TextView) view.findViewById(R.id.tvLabel);
         
      ImageView image = (ImageView) view.findViewById(R.id.call_type_image);
      
      TextView daysTv = (TextView) view.findViewById(R.id.tvDays);
      
      CompoundButton cb = (CompoundButton) view.findViewById(R.id.toggleSwitch);
      // An unfocusable switch keeps the row clickable; see the focus setting in onActivityCreated.
      cb.setFocusable(false);
      cb.setFocusableInTouchMode(false);
  
    
      nameTv.setText(cursor.getString(cursor.getColumnIndex(AutocallSQLiteHelper.NAME)));
      numberTv.setText(cursor.getString(cursor.getColumnIndex(AutocallSQLiteHelper.NUMBER)));
    
      // display the label followed by colon only if there is a label
      final String label = cursor.getString(cursor.getColumnIndex(AutocallSQLiteHelper.LABEL));
      if (label != null && label.length() > 0) {
        labelTv.setText(label + ":");
      } else {
        labelTv.setText("");
      }
      
      final long timeMillis = cursor.getLong(cursor.getColumnIndex(AutocallSQLiteHelper.CALL_TIME));
    
      Date date = new Date(timeMillis);
    
      // CALL_TIME is held in milliseconds; the pattern "h:mm a" turns 15:05 into "3:05 PM" in an
      // English locale.
      timeTv.setText(CallTimeFormatter.sharedInstance().format(date, 
                              new SimpleDateFormat("h:mm a", Locale.getDefault())));
    
      int type = cursor.getInt(cursor.getColumnIndex(AutocallSQLiteHelper.TYPE));
      
      // A fake call shows the incoming icon and a real one the outgoing icon; other values set no
      // image here.
      if (type == AutocallSQLiteHelper.TYPE_FAKE_CALL) {
        image.setImageResource(android.R.drawable.sym_call_incoming);
      }
      else if (type == AutocallSQLiteHelper.TYPE_REAL_CALL) {
        image.setImageResource(android.R.drawable.sym_call_outgoing);
      }
    
      // Cleared first, so a recycled view's old listener does not fire for the previous row's _id.
      cb.setOnCheckedChangeListener(null);
      // Any nonzero ENABLED value shows as on.
      cb.setChecked(cursor.getInt(cursor.getColumnIndex(AutocallSQLiteHelper.ENABLED)) != 0);
      cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                          boolean isChecked) {
          // Only user toggles reach this point, because the listener is attached after setChecked.
          setCallEnabled(_id, isChecked);
          
        }
        
      });
      
      final int days = cursor.getInt(cursor.getColumnIndex(AutocallSQLiteHelper.DAYS));
      String repeatString = AutocallUtils.getRepeatDaysString(getActivity(), days);
      
      // don't bother to display never in the list view
      if (repeatString.equals(getResources().getString(R.string.never))) {
        repeatString = "";
      }
      
      daysTv.setText(repeatString);
    }
    
    public boolean isEnabled(int position) {

      return true;
    }
    
  }
  
  /**
   * Builds a new controller on each toggle and passes it the row id and the new state.
   */
  private void setCallEnabled(long _id, boolean enabled) {
    new AutocallController(getActivity()).updateEnabled(_id, enabled);
  }
}
