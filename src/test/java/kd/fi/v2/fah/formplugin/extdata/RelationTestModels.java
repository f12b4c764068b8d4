package kd.fi.v2.fah.formplugin.extdata;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;

/** Published data models for the relation tests: each has a head group "base" with the given fields. */
final class RelationTestModels {
    private RelationTestModels() {
    }

    /** Fields as number, name, data type; returns the id of the published first version. */
    static long publish(String number, Object... fields) {
        // The key of the returned pair is the config filled in below.
        DataModelCfg cfg = DataModelDaoImpl.loadFromDBById(null).getKey();
        cfg.setNumber(number);
        cfg.setName(number.toUpperCase());
        DataModelFieldCollection base = new DataModelFieldCollection(null, "head|base", "Base");
        // Fields come in triples. A length that is not a multiple of three, or a wrong type,
        // throws here.
        for (int i = 0; i < fields.length; i += 3) {
            DataModelFieldCfg field = new DataModelFieldCfg(null, (String) fields[i], (String) fields[i + 1]);
            field.setDataType((DataValueTypeEnum) fields[i + 2]);
            base.addEx(field);
        }
        cfg.addEx(base);
        long id = DataModelDaoImpl.save(cfg);
        // Any non-null publish result is treated as failure, and its text goes into the exception.
        Object result = DataModelDaoImpl.publish(DataModelDaoImpl.loadSingleDataModelById(id));
        if (result != null) {
            throw new IllegalStateException(String.valueOf(result));
        }
        return id;
    }
}
