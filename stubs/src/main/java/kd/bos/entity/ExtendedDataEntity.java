// Stand-in for the host platform's data entity of an operation, with its index, row and bill number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The fields have no getters in this stub, unlike the platform class, which offers getDataEntity.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Object billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, Object billNo) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.billNo = billNo;
    }
}
