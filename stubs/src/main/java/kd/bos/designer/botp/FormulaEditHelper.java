// Stand-in for the host platform's formula editor helper: puts a text into an expression field at the cursor,
// which in the stand-in is always the end of the text.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String ctlKey, String fieldKey, String expression) {
        Object old = view.getModel().getValue(fieldKey);
        view.getModel().setValue(fieldKey, (old == null ? "" : old.toString()) + expression);
    }
}
