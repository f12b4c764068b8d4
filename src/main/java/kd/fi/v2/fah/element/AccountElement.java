/*
 * A base-data column that reports its type as "account" to the front end; it otherwise uses
 * BaseDataElement's property, control and baseEntityId.
 */
package kd.fi.v2.fah.element;

/**
 * 科目列：引用科目的基础资料列
 */
public class AccountElement extends BaseDataElement {

    private static final long serialVersionUID = 1L;

    public AccountElement(String name, String caption, String baseEntityId, String entryKey) {
        super(name, caption, baseEntityId, entryKey);
    }

    /**
     * mustInput and enable are forwarded; width stays 0, so toColumn sends no width.
     */
    public AccountElement(String name, String caption, String baseEntityId, String entryKey, boolean mustInput, boolean enable) {
        super(name, caption, baseEntityId, entryKey, mustInput, enable);
    }

    @Override
    protected String getType() {
        return "account";
    }
}
