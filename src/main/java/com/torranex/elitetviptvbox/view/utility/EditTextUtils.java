/*
 * Turns an EditText into a single-line password field. The input type and the transformation
 * method together mask the typed characters.
 */
package com.torranex.elitetviptvbox.view.utility;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/** Sets up the password field: hidden text, one line. */
public class EditTextUtils {
    public static void setup(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setSingleLine(true);
    }
}
