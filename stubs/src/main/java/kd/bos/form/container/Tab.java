// Stand-in for the host platform's tab container: deleted tab pages are no longer shown.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void deleteControls(String... keys) {
        view.setVisible(false, keys);
    }
}
