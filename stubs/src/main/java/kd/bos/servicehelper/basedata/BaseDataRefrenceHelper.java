// Stand-in for the host platform's basedata reference check: whether any stored row of an entity with a
// table refers to the data through a basedata field (of its header or an entry).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.MetadataFiles;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityName, Object pk) {
        for (String id : MetadataFiles.allIds()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(id);
            if (!type.hasTable()) {
                continue;
            }
            if (refers(type, type, entityName, pk)) {
                return true;
            }
            for (EntryType entry : type.getEntryTypes()) {
                if (entry.getParent() == type && refers(type, entry, entityName, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(MainEntityType main, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            String entityName, Object pk) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp && entityName.equals(((BasedataProp) p).getBaseEntityId())
                    && QueryServiceHelper.exists(main.getName(), new QFilter[] {new QFilter(p.getName(), "=", pk)})) {
                return true;
            }
        }
        return false;
    }
}
