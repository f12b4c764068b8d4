// Stand-in for the voucher-building engine (not rebuilt here): the assistant dimensions of a template entry. Each dimension of the template takes the source
// bill field it names (read from the row) or else its constant value, as one flex value named by the flex field of the
// dimension type with its number (bd_asstacttype), or by the number.
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.builder.ISingleTaskContext;

public class AsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {
    private final VchTplAsst asst;
    private boolean aiAutoCheck;
    private Date flexMappingDate;

    public AsstGetHandle(ISingleTaskContext taskContext, VchTplAsst asst) {
        super(taskContext);
        this.asst = asst;
    }

    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }

    /** The date the flex mappings are taken at. */
    public void SetFlexMappingData(Date date) {
        this.flexMappingDate = date;
    }

    @Override
    public void Compile() {
        for (AbstractVchTplItemMap itemMap : asst.getItemClassMaps()) {
            addFieldVar(itemMap.getSourceFieldKey());
        }
    }

    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, Object extra) {
        FlexEntireData data = new FlexEntireData();
        for (AbstractVchTplItemMap itemMap : asst.getItemClassMaps()) {
            Object value = fullName(itemMap.getSourceFieldKey()) != null ? valueOf(itemMap.getSourceFieldKey(), fldProperties, sourceRow)
                    : itemMap.getConstValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                // the value goes to the flex field of the dimension type with the number, or else to the number
                DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield", new QFilter("number", "=", itemMap.getItemNumber()).toArray());
                String flexField = type == null || type.getString("flexfield") == null ? itemMap.getItemNumber() : type.getString("flexfield");
                data.getFlexDatas().add(new FlexEntireData.FlexData(flexField, value));
            }
            if (aiAutoCheck) {
                info.append(itemMap.getItemNumber()).append(" = ").append(value).append('\n');
            }
        }
        return data;
    }
}
