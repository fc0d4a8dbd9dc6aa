/*
 * A compound input widget that inflates a layout holding a label and an editable field, then sets
 * them up from XML attributes. All three constructors run init, which reads the styled attributes
 * and installs a focus listener. The listener clears the hint on focus, slides the label in, and
 * keeps the label shown while the field is focused or holds text. getText, setText and setError
 * pass straight to the inner field.
 */
package com.oblania.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblania.common.R;

public class EditTextWithTextView extends FrameLayout {
    private TextView textView;
    private EditText editText;
    private String defaultHint;

    public EditTextWithTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public EditTextWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EditTextWithTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The inflated layout must contain both ids looked up next, or findViewById returns null
        // and the later setup calls throw.
        addView(inflate(getContext(), R.layout.edit_text_with_text_view, null));

        textView = (TextView) findViewById(R.id.editTextWithTextViewTextView);
        editText = (EditText) findViewById(R.id.editTextWithTextViewEditText);

        // attrs is null when the one-argument constructor is used, and each getter below then
        // falls back to its default.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EditTextWithTextView,
                defStyle, 0);

        String text = a.getString(R.styleable.EditTextWithTextView_label);
        if (text != null) {
            textView.setText(text);
        }

        String hint = a.getString(R.styleable.EditTextWithTextView_hint);
        // defaultHint is set only when the attribute is present, so without it losing focus
        // restores a null hint.
        if (hint != null) {
            editText.setHint(hint);
            defaultHint = hint;
        }

        int inputType = a.getInt(R.styleable.EditTextWithTextView_android_inputType,
                InputType.TYPE_CLASS_TEXT);
        editText.setInputType(inputType);

        boolean focusable = a.getBoolean(R.styleable.EditTextWithTextView_android_focusable, true);
        editText.setFocusable(focusable);
        a.recycle();

        editText.setOnFocusChangeListener (new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared while focused because the label then shows above the field,
                // and the XML hint comes back on blur.
                if (hasFocus) {
                    editText.setHint("");
                } else {
                    editText.setHint(defaultHint);
                }

                // The slide-in plays only when the label was hidden, so focusing again while it is
                // already shown does not replay it.
                if (hasFocus && textView.getVisibility() != VISIBLE) {
                    textView.startAnimation(
                            AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                }
                // The label is hidden only when unfocused and empty; blurring with "abc" typed
                // keeps it visible. INVISIBLE keeps its layout space, so the field does not shift.
                textView.setVisibility(
                        (!hasFocus && (editText.getText().toString().equals("") ))? View.INVISIBLE : View.VISIBLE);

            }
        });
        // Runs the listener once as if focused, so the widget starts with the label visible and
        // the hint cleared.
        editText.getOnFocusChangeListener().onFocusChange(this, true);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setError(String error) {
        editText.setError(error);
    }
}
