/*
 * Activity that only forwards onCreate to its parent and adds no behavior.
 */
package ca.evvavia.android.autocall.free;

import android.app.Activity;
import android.os.Bundle;

public class AutocallFree extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
