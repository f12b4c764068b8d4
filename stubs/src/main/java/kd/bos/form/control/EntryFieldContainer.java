// Stand-in for the host platform's container of fields inside an entry grid.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryFieldContainer extends Container {
}
