package kd.fi.ai.formplugin.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.formplugin.FactorInfo;

/**
 * Reads the assistant accounting types (bd_asstacttype) as the factors an assistant dimension can
 * take its value from: the entity behind each type, its name and its value type.
 */
public class AsstFactorReader {
    private static final String FormKey_AsstActType = "bd_asstacttype";
    /**
     * srcentity aliases the value source's number and is read back under that alias in load.
     */
    private static final String Fields = "number,name,valuetype,valuesource.number srcentity";
    /** Entity of the assistant data that a type of value type "2" takes its values from. */
    private static final String AssistantData = "bos_assistantdata_detail";

    /** Every assistant accounting type, ordered by number. */
    public static List<FactorInfo> LoadFactorList() {
        return load(null);
    }

    static List<FactorInfo> load(QFilter filter) {
        List<FactorInfo> list = new ArrayList<FactorInfo>();
        // A null filter queries with no condition, so every type is returned.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        for (DynamicObject row : QueryServiceHelper.query(FormKey_AsstActType, Fields, filters, "number")) {
            String valueType = row.getString("valuetype");
            FactorInfo info = new FactorInfo();
            // Types of value type "2" take their values from assistant data, so their source
            // entity is fixed instead of read from the value source.
            info.setSrcEntityNumber("2".equals(valueType) ? AssistantData : row.getString("srcentity"));
            info.setSrcEntityName(row.getString("name"));
            // The type number is the property key, and the name serves as entity, property and
            // factor name.
            info.setSrcPropKey(row.getString("number"));
            info.setSrcPropName(row.getString("name"));
            info.setFactorName(row.getString("name"));
            info.setBDType(valueType);
            list.add(info);
        }
        return list;
    }
}
