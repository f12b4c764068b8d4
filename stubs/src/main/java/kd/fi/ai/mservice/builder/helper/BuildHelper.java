// Stand-in for the voucher-building engine (not rebuilt here): helpers of compiling: merging variables and choosing the entity to read.
package kd.fi.ai.mservice.builder.helper;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class BuildHelper {
    /** Adds the variables a getter reads to the field list; a variable already there stays. */
    public static void AddVarsToFldList(Map<String, IVariableMode> fldList, Map<String, IVariableMode> vars) {
        vars.forEach(fldList::putIfAbsent);
    }

    /** The deeper of two entities: an entry before its bill; null counts as nothing. */
    public static EntityType ComparerEntity(EntityType entity1, EntityType entity2) {
        if (entity1 == null) {
            return entity2;
        }
        if (entity2 == null) {
            return entity1;
        }
        return entity2 instanceof EntryType && !(entity1 instanceof EntryType) ? entity2 : entity1;
    }
}
