/*
 * Declares a form plugin that adds nothing to its base class behavior.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ClearReportFormPlugin extends AbstractFormPlugin {
}
