/*
 * Validates a password field on each edit, relying on the TextWatcher call order.
 * beforeTextChanged saves the text and onTextChanged classifies the new text. afterTextChanged
 * reports Valid or TooShort through the abstract callbacks; for Invalid it restores the saved text
 * and calls onPasswordError. The ignoreCheck flag covers the nested round of callbacks that
 * setText fires when this watcher is on the same EditText, so the restored text is neither saved
 * again nor validated again.
 */
package com.att.ui.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class PasswordTextWatcher implements TextWatcher {
    public abstract void onPasswordError();
    public abstract void onPasswordInvalid();
    public abstract void onPasswordValid();

    private enum PasswordState {TooShort, Valid, Invalid}
    private EditText editText;
    private CharSequence oldText;
    private PasswordState passwordValidationState;
    private int minLength;
    private int maxLength;
    private boolean ignoreCheck = false;

    public PasswordTextWatcher( EditText aEditText, int aMinLength, int aMaxLength ) {
        editText = aEditText;
        minLength = aMinLength;
        maxLength = aMaxLength;
    }

    public void afterTextChanged( Editable s ) {
        if ( !ignoreCheck ) {
            switch ( passwordValidationState ) {
                case Valid:
                    onPasswordValid();
                    break;
                case TooShort:
                    onPasswordInvalid();
                    break;
                case Invalid:
                    // Set before setText so the nested callbacks skip their work; the nested
                    // afterTextChanged then clears it.
                    ignoreCheck = true;
                    editText.setText( oldText );
                    editText.setSelection( editText.length() );
                    onPasswordError();
                    break;
                default:
                    break;
            }
        }
        else {
            ignoreCheck = false;
        }
    }

    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        if ( !ignoreCheck ) {
            oldText = s.toString();
        }
    }

    public void onTextChanged( CharSequence s, int start, int before, int count ) {
        if ( !ignoreCheck ) {
            passwordValidationState = validatePassword( s, minLength, maxLength );
        }
    }

    /**
     * Empty text is TooShort; digits-only text shorter than minLength is TooShort and up to
     * maxLength is Valid; anything else is Invalid. With 4 and 8: "12" is TooShort, "1234" Valid,
     * and "123456789" and "12a" Invalid.
     */
    public PasswordState validatePassword( CharSequence s, int minLength, int maxLength ) {
        PasswordState passwordValid = PasswordState.Invalid;

        if ( TextUtils.isEmpty( s ) ) {
            passwordValid = PasswordState.TooShort;
        }
        else {
            if ( TextUtils.isDigitsOnly( s ) ) {
                if ( s.length() < minLength ) {
                    passwordValid = PasswordState.TooShort;
                }
                else if ( s.length() <= maxLength ) {
                    passwordValid = PasswordState.Valid;
                }
            }
        }

        return passwordValid;
    }
}
