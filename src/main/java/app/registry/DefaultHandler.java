/*
 * Concrete InputHandler that adds nothing: its one constructor passes the controller, text view,
 * transformation method, line and edit flags, input type, filters and any extra views unchanged to
 * the superclass.
 */
package app.registry;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.TextView;

import g7.InputController;
import g7.InputHandler;

public final class DefaultHandler extends InputHandler {
    public DefaultHandler(InputController controller, TextView textView, TransformationMethod transformationMethod, boolean singleLine, boolean editable, int inputType, InputFilter[] filters, View... extraViews) {
        super(controller, textView, transformationMethod, singleLine, editable, inputType, filters, extraViews);
    }
}
