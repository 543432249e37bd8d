/*
 * Callback contract for code that must run when an Android Activity starts.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityStartListener {

	public void onActivityStart(Activity activity);

}
