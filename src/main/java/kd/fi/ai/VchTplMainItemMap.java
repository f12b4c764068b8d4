package kd.fi.ai;

/**
 * An assistant item of the main assistant dimensions.
 */
public class VchTplMainItemMap extends AbstractVchTplItemMap {
}
