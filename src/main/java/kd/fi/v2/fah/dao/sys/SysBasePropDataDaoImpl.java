package kd.fi.v2.fah.dao.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Reads base data of the system: the rows of a base data entity that an organisation may use.
 */
public class SysBasePropDataDaoImpl {

    /**
     * These are the full data objects of the rows the org may use: the given filters plus the org
     * filter.
     */
    public static DynamicObject[] queryBaseDataObjects(String entityName, long orgId, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, withOrg(entityName, orgId, filters));
    }

    /** The same rows, read as plain query rows. */
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, withOrg(entityName, orgId, filters));
    }

    /** The filter of the rows of a base data entity that an organisation may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
    }

    /** The filter of the assistant data an organisation may use; the caller adds the group. */
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", orgId);
    }

    /**
     * The caller's filters come first and the org filter is appended. A null array counts as no
     * filters, and a null org filter adds nothing.
     */
    private static QFilter[] withOrg(String entityName, Long orgId, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
        if (orgFilter != null) {
            all.add(orgFilter);
        }
        return all.toArray(new QFilter[0]);
    }
}
