/*
 * A digit-only PIN entry field: input filters cap the text at PIN_LENGTH digits, a text watcher
 * hands the full text to the registered PinEnteredListener each time the length reaches
 * PIN_LENGTH, and setError switches the text color between red and the colors captured at
 * construction. The watcher also clears the error state on the first change that leaves the field
 * non-empty.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * PIN field of XHDPrivateFolder: digits only, PIN_LENGTH long. The listener hears the PIN once
 * the last digit is in. setError(true) shows the digits in red until the next digit is typed.
 */
public class XHDPrivateLock extends AppCompatEditText {

    public static final int PIN_LENGTH = 4;

    public interface PinEnteredListener {
        void onPinEntered(CharSequence pin);
    }

    private PinEnteredListener pinListener;
    private ColorStateList normalColors;
    private boolean error;

    public XHDPrivateLock(Context context) {
        this(context, null);
    }

    public XHDPrivateLock(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public XHDPrivateLock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The number-password type asks for a numeric keyboard and masks the typed digits.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filters also hold for setText, so no other text can reach the listener.
        setFilters(new InputFilter[]{DigitsKeyListener.getInstance("0123456789"), new InputFilter.LengthFilter(PIN_LENGTH)});
        // Read once, after the superclass has applied the style and attributes; setError(false)
        // restores exactly these, so a color set later through setTextColor is lost at the next
        // error reset.
        normalColors = getTextColors();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text clears the error, so emptying the field after a wrong PIN,
                // e.g. setText(""), keeps the red until the first new digit arrives.
                if (error && s.length() > 0) {
                    setError(false);
                }
                // The length filter keeps the text at most PIN_LENGTH long, so this fires once per
                // reaching 4 digits: deleting one and typing it again fires it again. If the
                // listener empties the field here, the watcher reruns with length 0 and does
                // nothing.
                if (s.length() == PIN_LENGTH && pinListener != null) {
                    pinListener.onPinEntered(s.toString());
                }
            }
        });
    }

    public void setOnPinEnteredListener(PinEnteredListener listener) {
        pinListener = listener;
    }

    /**
     * Changes only the text color; this overload takes a boolean and does not touch the TextView
     * error popup.
     */
    public void setError(boolean error) {
        this.error = error;
        if (error) {
            setTextColor(Color.RED);
        } else {
            setTextColor(normalColors);
        }
    }
}
