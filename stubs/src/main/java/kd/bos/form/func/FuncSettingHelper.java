// Stand-in for the host platform's function setting dialog: shows it with the functions, entity and field tree.
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FuncSettingHelper {
    public static final String FORM_ID = "bos_funcsetting";

    public static void show(String funcsXML, String entityNumber, String treeNodes, Object variables, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.setCustomParam("functiontypes", funcsXML);
        p.setCustomParam("entitynumber", entityNumber);
        p.setCustomParam("treenodes", treeNodes);
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }
}
