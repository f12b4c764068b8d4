// Stand-in for the host platform's event when a tree list loads the nodes of its tree.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
