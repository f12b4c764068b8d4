package kd.fi.ai;

/**
 * The main assistant-dimension setting of a template entry.
 */
public class VchTplMainAsst extends AbstractVchTplAsst {
}
