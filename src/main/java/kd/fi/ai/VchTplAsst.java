package kd.fi.ai;

/**
 * The account assistant-dimension setting of a template entry.
 */
public class VchTplAsst extends AbstractVchTplAsst {
}
