/*
 * Builds one of several dialogs, picked by an integer dialog id, and either passes the user's
 * choice back to a listener object or, for deletion and sort order, acts on storage itself.
 * newInstance puts the id, a long item value and an int call type into the arguments bundle.
 * onCreate reads them back and recovers a Fragment listener from the target fragment.
 * onActivityCreated creates the controller that the delete button uses, and onCreateDialog then
 * branches on the id. The two numbers are reused per dialog: the long is a time in milliseconds, a
 * row id or a list index, and the int is a call-type index or a bitmask of days.
 */
package ca.evvavia.android.autocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import ca.evvavia.android.cilibs.MathUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AutocallDialogFragment extends DialogFragment {
	public static final String LOG_TAG = "MainDialogFragment";

	/**
	 * Cast to TimePickerDialog.OnTimeSetListener for DIALOG_TIME and to DialogCallbacksListener in
	 * the other branches that report back, so the object must implement whichever interface the
	 * chosen dialog casts to, or the cast throws ClassCastException.
	 */
	private Object listener = null;
	private Activity mContext = null;
	/**
	 * Created in onActivityCreated, so it is null until the fragment's activity exists; only the
	 * delete confirmation reads it.
	 */
	private AutocallController controller = null;
    Cursor mCursor;
	/**
	 * Its meaning depends on dialog_id: milliseconds for the time dialogs (-1 for now), a call's
	 * row id for DIALOG_DELETE, and the checked index for DIALOG_SORT_ORDER.
	 */
	long item_id;
	/**
	 * The checked call-type index for DIALOG_CALLTYPE, and a bitmask of days for DIALOG_REPEAT.
	 */
	int call_type;
	int dialog_id;
	Dialog dialog = null;
	Calendar calendar;
	/**
	 * The sort-order dialog casts this to CallsFragment and calls reload on it after saving the
	 * choice.
	 */
	Fragment fragment;
	
	public void setCursor(Cursor cursor) {
		mCursor = cursor;
		
	}

	public void setCalendar(Calendar cal) {
		calendar = cal;
	}

	/**
	 * dialog_id, item_id and call_type go into the arguments bundle, and a fragment listener
	 * becomes the target fragment, so all of them come back when the system recreates the fragment.
	 */
	public static AutocallDialogFragment newInstance(int dialog_id, long _id, int call_type, Object listener) {
		AutocallDialogFragment f = new AutocallDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("dialog_id", dialog_id);
		args.putLong("item_id", _id);
		args.putInt("call_type", call_type);
		f.setArguments(args);
		if (listener instanceof Fragment)
			f.setTargetFragment((Fragment) listener, 0);
		// The fields are also set directly, so this instance works before onCreate runs. A
		// listener that isn't a Fragment lives only in this field and is gone once the system
		// recreates the fragment.
		f.dialog_id = dialog_id;
		f.item_id = _id;
		f.call_type = call_type;
		f.listener = listener;
		
		return f;
	}
	
	static AutocallDialogFragment newInstance(int dialog_id) {
		return AutocallDialogFragment.newInstance(dialog_id, -1, 0, null);
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
        mContext = getActivity();
		// Takes the activity as its context, so the controller exists only from this point on; the
		// delete button reads it when clicked, well after this runs.
		this.controller = new AutocallController(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The values are read back from the arguments and the target so they survive recreation.
        dialog_id = getArguments().getInt("dialog_id");
        item_id = getArguments().getLong("item_id");
        call_type = getArguments().getInt("call_type");
        // On a live instance the field still holds the listener passed to newInstance. After
        // recreation it is null, and the target fragment, if one was set, takes its place.
        if (listener == null)
            listener = getTargetFragment();

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black);    	
    }

    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
      	Log.i(LOG_TAG, "Bundle= " + getArguments());
		
		// The final false shows a 12-hour clock. The chosen hour and minute go straight to the
		// listener's onTimeSet, without passing through this fragment.
		if (dialog_id == AutocallConstants.DIALOG_TIME) {
			long _time = item_id;
			Calendar cal = Calendar.getInstance();
			if (_time != -1)
				cal.setTimeInMillis(_time);
			
			dialog = new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) listener, 
					  cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
		}
		else if (dialog_id == AutocallConstants.DIALOG_TIME_CUSTOM) {
			long _time = item_id;
			Calendar cal = Calendar.getInstance();
			if (_time != -1)
				cal.setTimeInMillis(_time);
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.time_picker, null);
			final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

			dialog = new AlertDialog.Builder(getActivity()).setView(layout)
					.setTitle("Set time")
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  		
			  			public void onClick(DialogInterface dialog, int which) {
			  				
							// The result is today's date with the picked hour and minute, keeping
							// the current seconds and milliseconds. For example, picking 7:30 at
							// 14:05:12 gives today at 07:30:12, which is earlier than now.
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
							cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());

							DialogCallbacksListener listener = (DialogCallbacksListener) AutocallDialogFragment.this.listener;
							listener.timeSet(cal.getTimeInMillis());
							
							dialog.dismiss();
			  			}
			  		})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
		}
    	else if (dialog_id == AutocallConstants.DIALOG_DELETE) {
    		dialog = new AlertDialog.Builder(getActivity())
    			.setTitle("Delete")
    			.setMessage("Are you sure you want to delete this call?")
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// item_id is the row to delete, and the toast and onDeleteConfirmed follow
    					// only after removeCall returns. The No button does nothing, because
    					// AlertDialog buttons dismiss the dialog on their own.
    					controller.removeCall(item_id);
    			    	Toast.makeText(mContext, "Call deleted", Toast.LENGTH_SHORT).show();
    					if (listener != null) {
    						((DialogCallbacksListener)listener).onDeleteConfirmed();
    					}
    				}
    			})
    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					// User clicked on Cancel
    				}
    			})
    			.create();
			
		}
		else if (dialog_id == AutocallConstants.DIALOG_SORT_ORDER) {
        	
			long sort_order = item_id;
			
	    	dialog = new AlertDialog.Builder(getActivity())
	    		.setTitle("Sort order")
	    		.setSingleChoiceItems(R.array.sort_order, (int) sort_order, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int item) {
	    					
		    				boolean sortOrder = false;
	    					
	    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    					int filter = prefs.getInt("filter", CallsFragment.FILTER_ALL);
	    					// Index 0 stores true for ascending; any other index stores false. The
	    					// saved filter, FILTER_ALL if none is stored, is passed to reload so
	    					// the list keeps its current filter.
	    					if (item == 0)
	    						sortOrder = true;		// Sort asc	
	    	    			
	    					SharedPreferences.Editor editor = prefs.edit();
	    					editor.putBoolean("sort", sortOrder);
	    					// commit writes synchronously, so the new flag is stored before the
	    					// list reloads.
	    					editor.commit();
	    					
	    					((CallsFragment) fragment).reload(filter, sortOrder);

	    		        	dialog.dismiss();
			  			}
			  		})
			  		.create();
	    	
		}
		else if (dialog_id == AutocallConstants.DIALOG_PROGRESS) {
			// The dialog is indeterminate and has no buttons, so the code that shows it must
			// dismiss it when deletion ends.
			dialog = new ProgressDialog(getActivity());
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setMessage("Deleting calls...");
		}
    	else if (dialog_id == AutocallConstants.DIALOG_GO_PRO) {
            dialog = new AlertDialog.Builder(getActivity())
            	.setTitle(getTag())
            	.setMessage("This feature is not available in the free version.\nUnlock all Pro App features today and "
            				+ "schedule repeated calls and real phone calls!")
            	.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
                    	// Starts the purchase of the "unlock.pro" product; CallsActivity forwards
                    	// REQUEST_CODE_PURCHASE results to the same billing manager.
                    	AutocallBillingManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.pro");
            		}
            	})
        		.setNegativeButton("Maybe Later",
                	new DialogInterface.OnClickListener() {
       					public void onClick(DialogInterface dialog, int whichButton) {
       						
       					}
       				})
           		.create();
    	}
    	else if (dialog_id == AutocallConstants.DIALOG_CALLTYPE) {
    		// where we will store our selected items
    		final List<Integer> mSelectedItems = new ArrayList<Integer>();
    		// The list holds exactly one entry, the current choice. It starts with call_type so
    		// that pressing OK without a tap returns the preset.
    		mSelectedItems.add(call_type);
    		
    	    dialog = new AlertDialog.Builder(getActivity()) 
    			.setTitle(R.string.call_type) 
    			.setSingleChoiceItems(R.array.calltypes, call_type, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) {
    	            	
    					// remove(0) is the index overload, so the single entry is replaced: with a
    					// preset of 2, tapping 1 leaves [1].
    					mSelectedItems.remove(0);
    					mSelectedItems.add(item);
    				}
    			})
    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					if (listener != null) {
	    					DialogCallbacksListener listener = (DialogCallbacksListener) AutocallDialogFragment.this.listener;
	    					listener.callTypeSet(mSelectedItems);
    					}
    				}
    			})
    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    				}
    			})
    			.create();
    	}
    	else if (dialog_id == AutocallConstants.DIALOG_LABEL) {
        	String label = "";
        	Bundle b = getArguments();
            if (b != null) {
            	// newInstance doesn't put ARG_LABEL in the arguments, so the caller adds it to the
            	// bundle before the dialog is created.
            	label = b.getString(AutocallConstants.ARG_LABEL);
            }
        	
    		final EditText text = new EditText(getActivity()); 
    		text.setText(label);
    		text.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    		dialog = new AlertDialog.Builder(getActivity()) 
    			.setTitle(R.string.label) 
    			.setView(text)		
    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					DialogCallbacksListener listener = (DialogCallbacksListener) AutocallDialogFragment.this.listener;
    			        
    					// The keyboard is hidden before labelSet runs, while the EditText still
    					// has its window token.
    					InputMethodManager imm = (InputMethodManager) AutocallDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(text.getWindowToken(),0);
    			        
    			        listener.labelSet(text.getText().toString());
    				}
    			})
    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    				}
    			})
    			.create();
		}
    	else if (dialog_id == AutocallConstants.DIALOG_REPEAT) {
    		final List<Integer> mSelectedItems = new ArrayList<Integer>();
    		
            // Here call_type is a day bitmask. Each day constant from DAY_SUN to DAY_SAT is tested
            // with MathUtils.isBitSet, and its box goes at index day minus one; days that test set
            // start in the selection in ascending order.
            int mask = call_type;
            boolean[] checked_items = new boolean[8];
            for (int position = AutocallConstants.DAY_SUN; position <= AutocallConstants.DAY_SAT; position++) {
            	checked_items[position - 1] = MathUtils.isBitSet(position, mask);
            	if(MathUtils.isBitSet(position, mask)) {
                	 checked_items[position - 1] = true;
    				 mSelectedItems.add(position);
            	} else {
            		checked_items[position - 1] = false;
            	}
            }
            
    		dialog = new AlertDialog.Builder(getActivity()) 
    			.setTitle(R.string.repeat) 
    			.setMultiChoiceItems(R.array.repitition, checked_items, new DialogInterface.OnMultiChoiceClickListener() {
    				public void onClick(DialogInterface dialog, int item, boolean isChecked) {
    					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    					
    					// In a package whose name ends in "free" and has no unlock purchase, any
    					// tap closes this dialog and opens the go-pro dialog titled "Repeated
    					// Calls". The tap itself is not recorded.
    					if (mContext.getPackageName().endsWith("free") && prefs.getBoolean(AutocallConstants.KEY_UNLOCK_PURCHASED, false) == false) {
    	    				dialog.dismiss();
    	    				showGetAppDialog("Repeated Calls");
    					}
    					else {
	    	                // item + 1 turns the list position back into a day number, reversing
	    	                // the day-minus-one index used when the boxes were built.
	    	                if (isChecked) {
	    	                    // If the user checked the item, add it to the selected items
	    	                        mSelectedItems.add(item + 1);
	    					} else if (mSelectedItems.contains(item + 1)) {
	    	                    // Else, if the item is already in the array, remove it
	    	                    mSelectedItems.remove(Integer.valueOf(item + 1));
	    	                }
    					}
    				}
    			})
    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					if (listener != null) {
	    					DialogCallbacksListener listener = (DialogCallbacksListener) AutocallDialogFragment.this.listener;
	    			        // The listener gets day numbers: the preset days first, in ascending
	    			        // order, then newly checked days in tap order.
	    			        listener.repeatSet(mSelectedItems);
    					}
    				}
    			})
    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    				}
    			})
    			.create();
    	}
		
		return dialog;
	}

	/**
	 * This opens the go-pro dialog with the title as its tag, which that dialog shows as its title.
	 */
	private void showGetAppDialog(String title) {
    	DialogFragment getAppDialogFragment = newInstance(AutocallConstants.DIALOG_GO_PRO, -1, call_type, null);
        getAppDialogFragment.show(getFragmentManager(), title);

	}

	private void showUnlockProFeaturesDialog(String title) {
		
	}
	
}
