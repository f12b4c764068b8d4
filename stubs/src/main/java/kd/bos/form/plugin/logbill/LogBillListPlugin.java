// Stand-in for the host platform's list plug-in of log bills (entities kept by the log ORM).
package kd.bos.form.plugin.logbill;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogBillListPlugin extends AbstractListPlugin {
}
