/*
 * Hides the soft keyboard of the window that holds the given view.
 */
package com.lorrania.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

	public static void hideKeyboard(View view, Context context) {
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when the view is null or there is no input method manager, so callers need
		// no check.
		if (manager != null && view != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
