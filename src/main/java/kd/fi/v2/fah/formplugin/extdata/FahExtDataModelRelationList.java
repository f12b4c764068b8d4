/*
 * Backs a list of relations between data models, each row pairing a data model with a preceding
 * data model. The filter panel only offers data model rows with appversion, latestversion and
 * status set to the values given below, and list filters on either model's id are rewritten into
 * filters on model numbers. Clicking a model hyperlink resolves that model's master id, picks one
 * version of it and opens it for editing in a new main tab. The page id opened for each model id
 * is kept in the page cache, so a later click can reuse a tab that is still open. Deleting runs
 * deleteEventBlock for each selected relation, and modifying needs exactly one selected row.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.utils.StringUtils;

public class FahExtDataModelRelationList extends AbstractListPlugin {

    /**
     * Page-cache key under which the map from model id to opened page id is stored as a Base64
     * string.
     */
    private static final String PAGEID = "pageid";

    /**
     * 获取缓存的弹窗列表页面
     * @return
     */
    private Map<Object, String> getPageId() {
        Map<Object, String> pageIdMap;
        // 若未缓存，则重新缓存
        if (!StringUtils.isEmpty(this.getPageCache().get(PAGEID))) {
            // The cached string was written by cachePageId, so it deserializes back into the same
            // map shape.
            pageIdMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(PAGEID));
        } else {
            pageIdMap = new HashMap<>();
            // An empty map is written to the cache at once, so the next call takes the
            // deserializing branch.
            cachePageId(pageIdMap);
        }
        return pageIdMap;
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // 填充过滤面板中的基础配置模型。
        if (null != args.getFieldName() && args.getFieldName().contains("datamodel.number")) {
            // 仅能选择最新版本
            QFilter qf = new QFilter("appversion", "=", "1").and("latestversion", "=", "1").and("status", "=", "C");
            args.addCustomQFilter(qf);
        }
    }

    /**
     * 缓存弹窗列表页面
     * @param pageIdMap
     */
    private void cachePageId(Map<Object, String> pageIdMap) {
        this.getPageCache().put(PAGEID, SerializationUtils.serializeToBase64(pageIdMap));
    }


    /**
     * 打开超链接对应的业务模型
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        // Cancels the default handling of the click; this method opens the form itself.
        args.setCancel(true);
        // Stays 0 if the clicked field is neither model-number column, and the lookup below then
        // uses master id 0.
        Long dataModelMasterId = 0L;
        BillList list =  ((BillList)hyperClick.getSource());
        Object focusRowPkId =list.getFocusRowPkId();
        // The focused row's primary key is matched against fentryid, and one query serves both
        // columns: fid for the data model, fpreeventclass for the preceding model.
        try (DataSet row = DB.queryDataSet(this.getClass().getName(), FAHCommonConstant.AI, new SqlBuilder()
                .append("select fid,fpreeventclass from t_ai_preevent where fentryid = ?", focusRowPkId))) {
            if ("datamodel_number".equals(hyperClick.getFieldName())) {
                dataModelMasterId = row.next().getLong("fid");
            } else if ("predatamodel_number".equals(hyperClick.getFieldName())) {
                dataModelMasterId = row.next().getLong("fpreeventclass");
            }
        }

        // Sorting by status and then versionnum, both descending, and taking one row picks a
        // single version of the model to open.
        DynamicObjectCollection dataModels = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id", new QFilter[]{new QFilter("masterid", "=", dataModelMasterId)}, "status desc,versionnum desc", 1);
        if (dataModels == null || dataModels.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelRelationList_0", "fi-ai-formplugin"));
        } else {
            FormShowParameter showParameter = new BillShowParameter();
            Map<Object, String> pageIdMap = this.getPageId();
            Long dataModelId = dataModels.get(0).getLong("id");
            String pageId = pageIdMap.get(dataModelId);
            // A cached page id is reused only if that view still exists; otherwise the parameter
            // keeps its own page id and a new tab is opened.
            if (!StringUtils.isEmpty(pageId)) {
                if (this.getView().getViewNoPlugin(pageId) != null) {
                    showParameter.setPageId(pageId);
                }
            }
            showParameter.setFormId("fah_ext_datamodel");

            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);


            showParameter.setCustomParam("id", dataModelId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
            // Records the page id actually used, new or reused, so the next click on the same
            // model finds it.
            pageIdMap.put(dataModelId, showParameter.getPageId());
            this.cachePageId(pageIdMap);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if("delete".equals(key)){
            Object[] ids = getSelectedRows().getPrimaryKeyValues();
            // Relations are loaded before the delete runs, because their model master ids and
            // prestatus are needed to remove the matching event blocks.
            DynamicObject[] relations = BusinessDataServiceHelper.load("fah_ext_datamodel_rat", "datamodel,predatamodel,predatafield,prestatus", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject relation : relations) {
                DataModelDaoImpl.deleteEventBlock(relation.getLong("predatamodel.masterid"), relation.getLong("datamodel.masterid"), relation.getString("prestatus"));
            }
        }else if ("modify".equals(key) && getSelectedRows().size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行修改。","FahExtDataModelRelationList_1","fi-ai-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 过滤条件处理，同名字段转id和number值
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Filters on datamodel.id or predatamodel.id are turned into filters on the model number.
        // The value is mapped from ids to numbers and the comparison becomes a set test.
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qFilter : qFilters) {
            // Nested filters are handled first, and then the top-level filter itself.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest next : nests) {
                QFilter filter1 = next.getFilter();
                if ("datamodel.id".equals(filter1.getProperty())) {
                    filter1.__setProperty("datamodel.number");
                    filter1.__setCP(transCP(filter1.getCP()));
                    filter1.__setValue(transValue(filter1.getValue()));
                } else if ("predatamodel.id".equals(filter1.getProperty())) {
                    filter1.__setProperty("predatamodel.number");
                    filter1.__setCP(transCP(filter1.getCP()));
                    filter1.__setValue(transValue(filter1.getValue()));
                }
            }


            if ("datamodel.id".equals(qFilter.getProperty())) {
                qFilter.__setProperty("datamodel.number");
                qFilter.__setCP(transCP(qFilter.getCP()));
                qFilter.__setValue(transValue(qFilter.getValue()));
            } else if ("predatamodel.id".equals(qFilter.getProperty())) {
                qFilter.__setProperty("predatamodel.number");
                qFilter.__setCP(transCP(qFilter.getCP()));
                qFilter.__setValue(transValue(qFilter.getValue()));
            }
        }
        // Added after the rewrite, so every query from this list is also limited to
        // datamodel.appversion = 1.
        e.getQFilters().add(new QFilter("datamodel.appversion", "=", "1"));
    }


    /**
     * The value is replaced by the result of queryDataModelNumberCommon, so equality turns into a
     * set test. For example, "=" becomes "in", "!=" or "<>" becomes "not in", and ">" is returned
     * unchanged.
     */
    private String transCP(String cp) {
        String newCp;
        switch (cp) {
            case "=":
                newCp = "in";
                break;
            case "!=":
            case "<>":
                newCp = "not in";
                break;
            default:
                newCp = cp;
        }
        return newCp;
    }

    /**
     * A single Long is wrapped in a one-element list, a Collection is passed as is and an array is
     * cast to Long[]. Any other value, such as a String, is returned untouched.
     */
    private Object transValue(Object value) {
        if (value instanceof Long) {
            return DataModelDaoImpl.queryDataModelNumberCommon(Collections.singletonList(value));
        }

        if (value instanceof Collection) {
            return DataModelDaoImpl.queryDataModelNumberCommon((Collection<Long>)value);
        }

        if (value.getClass().isArray()) {
            return DataModelDaoImpl.queryDataModelNumberCommon(Arrays.asList((Long[]) value));
        }

        return value;
    }

}
