/*
 * Callbacks through which dialogs report a chosen time, repeat days, call type, label, or a
 * confirmed delete.
 */
package ca.evvavia.android.autocall;

import java.util.List;

public interface DialogCallbacksListener {

  void timeSet(long timeMillis);
  
  void repeatSet(List<Integer> list);
  
  void callTypeSet(List<Integer> list);
  
  void labelSet(String label);
  
  void onDeleteConfirmed();
}
