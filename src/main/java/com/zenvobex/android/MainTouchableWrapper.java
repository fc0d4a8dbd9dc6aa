/*
 * Does the same touch forwarding as the in-transaction wrapper, but for MainActivity. It sets the
 * static flag on the first finger down, clears it on up or pointer up, and calls the matching
 * handler for each action. The context must be a MainActivity, or every cast throws
 * ClassCastException.
 */
package com.zenvobex.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvobex.android.genericpassenger.activity.MainActivity;

public class MainTouchableWrapper extends FrameLayout {
	Context objcontext;

	public MainTouchableWrapper(Context context) {
		super(context);
		objcontext = context;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:

			MainActivity.mMapIsTouched = true;
			((MainActivity) objcontext).MotionDown(event);
			break;

		case MotionEvent.ACTION_UP:

			MainActivity.mMapIsTouched = false;
			((MainActivity) objcontext).MotionUp(event);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			((MainActivity) objcontext).MotionPointerDown(event);
			break;

		case MotionEvent.ACTION_POINTER_UP:

			MainActivity.mMapIsTouched = false;
			((MainActivity) objcontext).MotionPointerUp(event);
			break;

		case MotionEvent.ACTION_MOVE:
			((MainActivity) objcontext).ActionMove(event);
			break;
		}
		// Returning the superclass result keeps normal dispatch to children; the wrapper's own
		// switch never consumes an event.
		return super.dispatchTouchEvent(event);
	}

}
