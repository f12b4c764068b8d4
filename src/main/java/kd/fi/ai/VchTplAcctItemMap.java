package kd.fi.ai;

/**
 * An assistant item of the account assistant dimensions.
 */
public class VchTplAcctItemMap extends AbstractVchTplItemMap {
}
