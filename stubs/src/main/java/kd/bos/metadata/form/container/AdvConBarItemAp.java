// Stand-in for the host platform's designer item of an advanced container's toolbar.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConBarItemAp extends ControlAp<AdvConBarItemAp> {
}
