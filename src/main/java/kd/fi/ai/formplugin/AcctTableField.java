/*
 * A DSField with one extra value: the name of the account table that the field belongs to.
 */
package kd.fi.ai.formplugin;

/**
 * 映射规则的核算维度字段：科目表字段，字段标识、所属科目表名称及其实体
 */
public class AcctTableField extends DSField {

    private String acctTableName;

    public String getAcctTableName() {
        return acctTableName;
    }

    public void setAcctTableName(String acctTableName) {
        this.acctTableName = acctTableName;
    }
}
