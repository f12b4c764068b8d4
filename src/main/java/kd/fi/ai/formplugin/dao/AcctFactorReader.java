package kd.fi.ai.formplugin.dao;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.ai.formplugin.FactorInfo;

/**
 * Reads the factors an account can depend on: the assistant accounting types, all of them or only
 * those whose source entity is in a given set.
 */
public class AcctFactorReader {

    /**
     * No filter: every type, the same as AsstFactorReader.LoadFactorList.
     */
    public static List<FactorInfo> LoadFactorList() {
        return AsstFactorReader.load(null);
    }

    /** The factors whose source entity number is in entitySet. */
    public static List<FactorInfo> LoadFactorList(Set<String> entitySet) {
        // Matches on the number of each type's value source entity.
        return AsstFactorReader.load(new QFilter("valuesource.number", "in", entitySet));
    }
}
