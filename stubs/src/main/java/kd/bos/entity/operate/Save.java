// Stand-in for the host platform's save operation of a form.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
