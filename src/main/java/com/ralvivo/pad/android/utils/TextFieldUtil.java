package com.ralvivo.pad.android.utils;

import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Input settings of the account forms' text fields.
 */
public class TextFieldUtil {

    /**
     * Shows the password as plain text or as dots; the cursor stays at the end.
     */
    public static void setPasswordVisible(EditText editText, boolean visible) {
        editText.setTransformationMethod(visible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
    }

    /**
     * At most maxLength characters can be typed; text already longer is left as it is.
     */
    public static void setMaxLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * An InputType value, e.g. InputType.TYPE_CLASS_PHONE for a phone number.
     */
    public static void setInputTypeValue(EditText editText, int inputType) {
        editText.setInputType(inputType);
    }
}
