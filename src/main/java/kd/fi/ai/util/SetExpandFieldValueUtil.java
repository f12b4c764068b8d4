/*
 * Copies expand field values onto a voucher head, turning a basedata number into the key valid for
 * the org.
 */
package kd.fi.ai.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 凭证扩展字段赋值
 */
public class SetExpandFieldValueUtil {

    /**
     * 把凭证模板取得的扩展字段值赋给凭证头：只赋实体上存在的字段；基础资料字段的值为编码时，按编码在组织可用范围内取内码
     */
    public static void setExpandFieldValue(DynamicObject voucher, Map<String, Object> expandFieldValue, long orgId) {
        if (expandFieldValue == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : expandFieldValue.entrySet()) {
            IDataEntityProperty prop = voucher.getDataEntityType().getProperty(entry.getKey());
            if (prop == null) {
                // A key that is not a property of the voucher's entity is skipped without notice.
                continue;
            }
            Object value = entry.getValue();
            // Non-string values, such as keys already resolved, are set unchanged.
            if (prop instanceof BasedataProp && value instanceof String) {
                BasedataProp baseProp = (BasedataProp) prop;
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(baseProp.getBaseEntityId(), orgId);
                QFilter numberFilter = new QFilter(baseProp.getNumberProp(), "=", value);
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(baseProp.getBaseEntityId(),
                        orgFilter == null ? numberFilter.toArray() : new QFilter[] {numberFilter, orgFilter}, null, 1);
                // When no record has this number the field is set to null, clearing any earlier
                // value.
                value = ids.isEmpty() ? null : ids.get(0);
            }
            voucher.set(entry.getKey(), value);
        }
    }
}
