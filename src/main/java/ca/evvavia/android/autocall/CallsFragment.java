/*
 * Lists the scheduled calls from the content provider and lets the user open, add, edit, delete
 * and enable or disable them. onActivityCreated builds the list and its adapter and starts a
 * CursorLoader. onLoadFinished hands the cursor to the adapter and keeps it in mCursor, which the
 * row views, showScheduleFragment and the context menu all read by position. Opening or adding a
 * call replaces the root layout with a ScheduleCallFragment on the back stack. The options menu
 * depends on whether the package name ends in "free" and whether an unlock purchase is recorded,
 * and purchase results come back through onActivityResult to the billing manager.
 */
package ca.evvavia.android.autocall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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

import ca.evvavia.android.autocall.content.AutocallContentProvider;
import ca.evvavia.android.autocall.content.AutocallSQLiteHelper;
import ca.evvavia.android.autocall.content.AutocallUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String LOG_TAG = "CallsFragment";

    /**
     * Id of the only loader here; initLoader reuses an existing loader with this id, for example
     * after a configuration change, instead of creating a new one.
     */
    static final int LOADER_ID = 1000;

    /**
     * Values held in the filter field, restored from the "filter" preference or set through
     * reload.
     */
    static final int FILTER_ALL = 0; //filter
    static final int FILTER_FUTURE = 1;
    static final int FILTER_PAST = 2;

    ListView listView = null;
    MediaPlayer mediaPlayer = null;
    CallsCursorAdapter cursorAdapter = null;
    /**
     * Set to "name ASC" each time onCreateLoader runs.
     */
    private String sortOrder = null;
    LoaderManager loaderManager;

    /**
     * Cursor last delivered by the loader and shared with the adapter; it is null before the first
     * load and after a reset, so readers must check or reposition it.
     */
    Cursor mCursor = null;
    SharedPreferences prefs = null;

    //Context menu vars
    private int cursorEditPosition = -1;
    boolean ascending = false;
    int filter = FILTER_ALL;

    /**
     * Set in onActivityCreated, so the context menu and onCreateLoader depend on that method
     * having run first.
     */
    Activity mActivity;

    AutocallBillingManager billingManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Default preferences hold the saved filter, the sort direction and the unlock-purchased
        // flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Log.d(LOG_TAG, "onCreate called");
        // Obtained once here and used later by the go-pro item and by onActivityResult.
        billingManager = AutocallBillingManager.getBillingManager(getActivity());
        // Without this call the fragment's options menu callbacks are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.call_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated");
        mActivity = getActivity();

        //Setup list
        listView = ((ListView)getView().findViewById(android.R.id.list));
        // Blocking descendant focus keeps each row's switch from taking focus, so that taps on the
        // rest of the row still reach the item click listener.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.d(LOG_TAG, "item selected pos =" + pos);
                // The list position matches the cursor position, so showScheduleFragment reads the
                // tapped row.
                showScheduleFragment(pos);
            }
        });

        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        filter = prefs.getInt("filter", FILTER_ALL);
        ascending = prefs.getBoolean("sort", ascending);

        // Column names pair by index with the view ids below, e.g. TYPE with call_type_image and
        // ENABLED with toggleSwitch.
        String[] fromArray = {AutocallSQLiteHelper.TYPE,
                    AutocallSQLiteHelper.NAME,
                    AutocallSQLiteHelper.NUMBER,
                    AutocallSQLiteHelper.CALL_TIME,
                    AutocallSQLiteHelper.LABEL,
                    AutocallSQLiteHelper.DAYS,
                    AutocallSQLiteHelper.ENABLED};

        // Starts with no cursor; one arrives in onLoadFinished.
        cursorAdapter = new CallsCursorAdapter(
                mActivity,
                R.layout.call_list_item,
                null,
                fromArray,
                new int[] {R.id.call_type_image, R.id.tv_name, R.id.tv_number, R.id.tv_time, R.id.tvLabel, R.id.tvDays, R.id.toggleSwitch});

        listView.setAdapter(cursorAdapter);

        loaderManager = getLoaderManager();
        // onCreateLoader runs only if no loader with LOADER_ID exists yet, and the results arrive
        // in onLoadFinished.
        loaderManager.initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(LOG_TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    //Create options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        //Add items to the action bar
        if (getActivity().getPackageName().endsWith("free") && !prefs .getBoolean(AutocallConstants.KEY_UNLOCK_PURCHASED, false)) {
            // A package such as one ending in "autocallfree" with no recorded unlock gets the free
            // menu; any other case gets the full menu.
            inflater.inflate(R.menu.list_menu_free, menu);
        }
        else {
            inflater.inflate(R.menu.list_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The negation of the condition in onCreateOptionsMenu: outside the free package, or once
        // unlocked, the go-pro item is removed.
        if (!getActivity().getPackageName().endsWith("free") || prefs.getBoolean(AutocallConstants.KEY_UNLOCK_PURCHASED, false)) {
            menu.removeItem(R.id.menu_go_pro);
        }

        super.onPrepareOptionsMenu(menu);
    }

    //Handle options item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int item_id = item.getItemId();

        if (item_id == R.id.menu_settings) {
            Intent i = new Intent(getActivity(), Preferences.class);
            startActivity(i);
        } else if (item_id == R.id.menu_add) {
            // -1 asks showScheduleFragment for an empty schedule screen.
            showScheduleFragment(-1);
        } else if (item_id == R.id.menu_go_pro) {
            // If no purchase is possible the item is still consumed and true is returned.
            if (billingManager.isPurchaseable()) {
                // The purchase result comes back through onActivityResult.
                billingManager.launchPurchaseFlow("unlock.pro");
            }
        }
        else {
            // false lets other handlers process items not handled here.
            return false;
        }

        return true;
    }

    private void showScheduleFragment(int position) {
        // Guards against taps that arrive before the first load or after onLoaderReset.
        if (mCursor == null) {
            Log.w(LOG_TAG, "Cursor has already been closed");
            return;
        }

        ScheduleCallFragment fragment;

        if (position == -1) {
            fragment = new ScheduleCallFragment();
        }
        else {
            // The cursor is shared with the adapter, so its position is saved and restored around
            // this read.
            int oPos = mCursor.getPosition();
            mCursor.moveToPosition(position);
            long _id = mCursor.getLong(mCursor.getColumnIndex(AutocallSQLiteHelper._ID));
            String name = mCursor.getString(mCursor.getColumnIndex(AutocallSQLiteHelper.NAME));
            String number = mCursor.getString(mCursor.getColumnIndex(AutocallSQLiteHelper.NUMBER));
            long time = mCursor.getLong(mCursor.getColumnIndex(AutocallSQLiteHelper.CALL_TIME));
            int type = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.TYPE));
            // REPEAT counts as set only when it equals 1, while ENABLED counts as set for any
            // nonzero value.
            boolean repeat = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.REPEAT)) == 1;
            String label = mCursor.getString(mCursor.getColumnIndex(AutocallSQLiteHelper.LABEL));
            int days = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.DAYS));
            boolean enabled = mCursor.getInt(mCursor.getColumnIndex(AutocallSQLiteHelper.ENABLED)) != 0;
            mCursor.moveToPosition(oPos);
            fragment = ScheduleCallFragment.newInstance(_id, name, number, time, type, label, repeat, days, enabled);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Added to the back stack as "schedule", so pressing Back returns to this list.
        ft.replace(R.id.rootLayout, fragment);
        ft.addToBackStack("schedule");
        ft.commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        mActivity.getMenuInflater().inflate(R.menu.list_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The cast assumes the menu comes from the list registered in onActivityCreated.
        cursorEditPosition = info.position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        super.onContextItemSelected(item);

        // Unlike showScheduleFragment, this reads mCursor without a null check, and saves and
        // restores its position around reading the row id.
        int savedPosition = mCursor.getPosition();
        mCursor.moveToPosition(cursorEditPosition);
        long _id = mCursor.getLong(mCursor.getColumnIndex(AutocallSQLiteHelper._ID));
        mCursor.moveToPosition(savedPosition);

        int item_id = item.getItemId();

        if (item_id == R.id.menu_delete) {

            // The dialog receives the row id of the call to delete.
            AutocallDialogFragment dialog = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_DELETE, _id, 0, null);
            dialog.show(getFragmentManager(), "delete");
            result = true;

        } else if (item_id == R.id.menu_edit) {

            // Editing goes through the same path as tapping a row.
            showScheduleFragment(cursorEditPosition);
            result = true;

        }

        // false for any other item lets other handlers try it.
        return result;
    }

    protected void showDialog(int id) {
        AutocallDialogFragment dialog;
        switch (id) {
            // Falls through: reschedule and delete show the same dialog. Any other id is ignored.
            case AutocallConstants.DIALOG_RESCHEDULE:

            case AutocallConstants.DIALOG_DELETE:
                // Both cases show the date dialog under the tag "date".
                dialog = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_DATE);
                dialog.show(getFragmentManager(), "date");
                break;
            default:
                break;
        }

    }

    /**
     * Only records the filter and sort direction on the fragment.
     */
    public void reload(int filter, boolean ascending) {
        this.filter = filter;
        this.ascending = ascending;
    }

    //LoaderCallbacks Interface
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // The query selects every row of the scheduled calls table, since selection is null.
        Uri uri = AutocallContentProvider.UriForTable(AutocallSQLiteHelper.SCHEDULED_CALLS);

        String selection = null;

        sortOrder = "name ASC";

        Log.d(LOG_TAG, "onCreateLoader()");
        // A null projection returns every column, and the adapter and showScheduleFragment read
        // them by name.
        return new CursorLoader(mActivity, uri, null, selection, null, sortOrder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "onActivityResult: Request=" + requestCode + " Result=" + resultCode);
        // Hands purchase results from the flow started in onOptionsItemSelected to the billing
        // manager.
        billingManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter and mCursor end up referring to the same cursor.
        cursorAdapter.changeCursor(cursor);
        mCursor = cursor;
        Log.d(LOG_TAG, "onLoadFinished()");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing mCursor makes showScheduleFragment return early until the next load.
        cursorAdapter.changeCursor(null);
        mCursor = null;
        Log.d(LOG_TAG, "onLoaderReset()");
    }


    private void setCallEnabled(long _id, boolean enabled) {
        // Writes the enabled flag for the call with this row id.
        new AutocallController(getActivity()).updateEnabled(_id, enabled);
    }


    /**
     * Overrides getView and bindView to fill each row itself.
     */
    class CallsCursorAdapter extends SimpleCursorAdapter {
        private Context mContext = null;


        public CallsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions the fragment's mCursor, the same cursor the adapter holds after
            // onLoadFinished; a position the cursor cannot reach throws.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalArgumentException("Error moving cursor to position " + position);
            }

            View v;
            // A recycled row view is reused and only rebound.
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mCursor);
            return v;
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.call_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final long _id = cursor.getLong(cursor.getColumnIndex(AutocallSQLiteHelper._ID));
            TextView nameTv = (TextView) view.findViewById(R.id.tv_name);
            TextView numberTv = (TextView) view.findViewById(R.id.tv_number);
            TextView timeTv = (TextView) view.findViewById(R.id.tv_time);
            TextView labelTv = (TextView) view.findViewById(R.id.tvLabel);
            ImageView image = (ImageView) view.findViewById(R.id.call_type_image);
            TextView daysTv = (TextView) view.findViewById(R.id.tvDays);
            CompoundButton cb = (CompoundButton) view.findViewById(R.id.toggleSwitch);

            // Removing the old listener before setChecked keeps a recycled row from writing the
            // new state under the previous row's id.
            cb.setOnCheckedChangeListener(null);

            nameTv.setText(cursor.getString(cursor.getColumnIndex(AutocallSQLiteHelper.NAME)));
            numberTv.setText(cursor.getString(cursor.getColumnIndex(AutocallSQLiteHelper.NUMBER)));
            String label = cursor.getString(cursor.getColumnIndex(AutocallSQLiteHelper.LABEL));
            // A label "Work" shows as "Work:"; a null or empty label shows blank.
            if (label != null && label.length() > 0) {
                labelTv.setText(label + ":");
            } else {
                labelTv.setText("");
            }

            long timeMillis = cursor.getLong(cursor.getColumnIndex(AutocallSQLiteHelper.CALL_TIME));
            Date date = new Date(timeMillis);
            // The "h:mm a" pattern renders 14:05 as "2:05 PM" in an English locale.
            timeTv.setText(CallTimeFormatter.sharedInstance().format(date, new SimpleDateFormat("h:mm a", Locale.getDefault())));

            int type = cursor.getInt(cursor.getColumnIndex(AutocallSQLiteHelper.TYPE));

            if (type == AutocallSQLiteHelper.TYPE_FAKE_CALL) {
                image.setImageResource(R.drawable.ic_call_incoming_holo_dark);
            }
            else if (type == AutocallSQLiteHelper.TYPE_REAL_CALL) {
                image.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
            }

            boolean enabled = cursor.getInt(cursor.getColumnIndex(AutocallSQLiteHelper.ENABLED)) != 0;
            cb.setChecked(enabled);
            // The listener captures this row's _id, so a toggle updates only that call.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setCallEnabled(_id, isChecked);
                }
            });

            int days = cursor.getInt(cursor.getColumnIndex(AutocallSQLiteHelper.DAYS));
            String repeatString = AutocallUtils.getRepeatDaysString(getActivity(), days);
            // A repeat text equal to the "never" string is shown as blank, so calls that do not
            // repeat show no days.
            if (repeatString.equals(getResources().getString(R.string.never))) {
                repeatString = "";
            }
            daysTv.setText(repeatString);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row can be clicked and long-pressed.
            return true;
        }

    }


    class ViewHolder {
        TextView nameTv;
        TextView numberTv;
        TextView timeTv;
        TextView labelTv;
        TextView daysTv;
        ImageView image;
        CompoundButton cb;
    }

}
