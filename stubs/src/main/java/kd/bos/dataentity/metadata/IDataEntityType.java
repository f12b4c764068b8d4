// Stand-in for the host platform's entity type interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);

    IDataEntityProperty getPrimaryKey();
}
