/*
 * A frame layout that inflates the dropdown_alert layout as its only child, gives itself a fixed
 * id and exposes just a setter for its message. Every constructor runs init, which caches the text
 * view that setText updates.
 */
package com.zenvobex.android.genericpassenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;

public class DropdownAlertView extends FrameLayout {

  TextView textView;

  public DropdownAlertView(Context context) {
    super(context);
    init();
  }

  public DropdownAlertView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DropdownAlertView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setId(R.id.dropdownAlert);
    addView(inflate(getContext(), R.layout.dropdown_alert, null));
    textView = (TextView) findViewById(R.id.dropdownAlertText);
  }

  public void setText(String text) {
    textView.setText(text);
  }
}
