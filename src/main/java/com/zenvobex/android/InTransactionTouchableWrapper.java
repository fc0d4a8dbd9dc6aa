/*
 * Frame layout that sees each touch event dispatched to it before its children do. On each action
 * it sets or clears the static touch flag on InTransactionOperationActivity and calls that
 * activity's matching handler. The wrapping context must be that activity, because every handled
 * case casts to it.
 */
package com.zenvobex.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;

public class InTransactionTouchableWrapper extends FrameLayout {
	Context objcontext;

	public InTransactionTouchableWrapper(Context context) {
		super(context);
		objcontext = context;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:

			InTransactionOperationActivity.mMapIsTouched = true;
			((InTransactionOperationActivity) objcontext).MotionDown(event);
			break;

		case MotionEvent.ACTION_UP:

			InTransactionOperationActivity.mMapIsTouched = false;
			((InTransactionOperationActivity) objcontext).MotionUp(event);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			((InTransactionOperationActivity) objcontext)
					.MotionPointerDown(event);
			break;

		case MotionEvent.ACTION_POINTER_UP:

			// Lifting a second finger also clears the flag, even while the first finger stays
			// down.
			InTransactionOperationActivity.mMapIsTouched = false;
			((InTransactionOperationActivity) objcontext).MotionPointerUp(event);
			break;

		case MotionEvent.ACTION_MOVE:
			((InTransactionOperationActivity) objcontext).ActionMove(event);
			break;
		}
		// The event is always passed on afterwards, so the wrapped children still get the whole
		// gesture.
		return super.dispatchTouchEvent(event);
	}

}
