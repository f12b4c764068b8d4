/*
 * getDataType is written to the manifest on export and checked on import. loadData, getEntryName
 * and toJson serve export, and fromJson serves import.
 */
package kd.fi.v2.fah.migration.common;

import java.util.List;

/**
 * 迁移数据与迁移文件内容的互转
 */
public interface IMigrationDataSerializer<T> {

    /**
     * 迁移文件中的数据类型标识
     */
    String getDataType();

    List<T> loadData(Object[] ids);

    /**
     * 数据在迁移文件中的条目名
     */
    String getEntryName(T data);

    String toJson(T data);

    T fromJson(String json);
}
