/*
 * Lists the voucher templates that refer to one or more base data records and shows where each
 * template refers to them. The caller passes two custom parameters: the record ids ("ids") and the
 * entity number. afterCreateNewData collects candidate templates for each id through
 * getVchTemplate. It then keeps only the candidates for which getConnectDetails, helped by
 * baseDataConnect and asstDataConnect, builds a description, and writes each one as a grid row.
 * Hyperlinks in the number and vchnumber columns open the base data record or the template. Both
 * read the ids stored in that row and the entitynumber header field.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.TemplateInfo;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;

public class TemplateConnectEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * The trailing space lets a WHERE clause be appended directly in getVchTemplate.
     */
    private static final String QUERY_CONNECT = "SELECT FID,FXML,FNUMBER,FNAME FROM T_AI_VCHTEMPLATE ";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String ID = "id";
    private static final String VCHID = "vchid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String VCHNUMBER = "vchnumber";
    private static final String VCHNAME = "vchname";
    private static final String CONNECTDETAILS = "connectdetails";

    @Override
    public void initialize() {
        // Registering here is what makes hyperLinkClick fire for cells of this grid.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // If either parameter is missing, the form keeps its default data. Each id must parse as a
        // Long, or Long.valueOf throws.
        List<String> paramIds = (List<String>) this.getView().getFormShowParameter().getCustomParam("ids");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        if (null == paramIds || null == entityNumber) {
            return;
        }
        this.getModel().setValue(ENTITYNUMBER, entityNumber);
        //获取到id后需要获取模板信息
        List<TemplateInfo> list = new ArrayList<>(paramIds.size());
        for (String id : paramIds) {
            Long aLong = Long.valueOf(id);
            list = this.getVchTemplate(list, aLong, entityNumber);
        }
        if (list.isEmpty()) {
            return;
        }
        // Existing rows are cleared only when at least one candidate was found.
        this.getModel().deleteEntryData(ENTRYENTITY);
        // i is the index of the next row to fill and advances only when a description exists, so
        // rows stay contiguous. For example, candidates A (no reference) and B (referenced) give a
        // single row 0 holding B.
        int i = 0;
        for (TemplateInfo templateInfo : list) {
            String connectDetails = this.getConnectDetails(templateInfo);
            if (null != connectDetails) {
                this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue(ID, templateInfo.getId(), i);
                this.getModel().setValue(VCHID, templateInfo.getVchid(), i);
                this.getModel().setValue(NUMBER, templateInfo.getNumber(), i);
                this.getModel().setValue(NAME, templateInfo.getName(), i);
                this.getModel().setValue(VCHNUMBER, templateInfo.getVchnumber(), i);
                this.getModel().setValue(VCHNAME, templateInfo.getVchname(), i);
                this.getModel().setValue(CONNECTDETAILS, connectDetails, i);
                i++;
            }
        }

    }

    /**
     * 处理单条数据，取该数据模板xml和数据外键包含值，有联系则返回联系描述
     *
     * @return 描述字符串
     */
    private String getConnectDetails(TemplateInfo templateInfo) {
        Long id = templateInfo.getId();
        String fxml = templateInfo.getFxml();
        if (null == id || StringUtils.isEmpty(fxml)) {
            return null;
        }
        // Only the first business group is inspected. Each of its entries is checked against the
        // account mapping id, the account factor maps, the cash flow settings and the assist
        // dimension maps.
        VCHTemplate template = VCHTemplate.deserializeFromString(fxml, null);
        if (null != template && null != template.getBizGroups() && !template.getBizGroups().isEmpty() && template.getBizGroups().get(0) != null) {
            VchTplBizGroup vchTplBizGroup = template.getBizGroups().get(0);
            List<VchTplEntry> vchEntrys = vchTplBizGroup.getVchEntrys();
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("在凭证模板", "TemplateConnectEditPlugin_01", "fi-ai-formplugin",
                    new Object[0]));
            // flag records whether any entry matched. Without a match the prefix is dropped and
            // the code falls through to the raw XML check below.
            boolean flag = false;
            for (VchTplEntry vchEntry : vchEntrys) {
                if (id.equals(vchEntry.getAcctsSet().getMappingid()) || this.baseDataConnect(id, vchEntry) || this.asstDataConnect(id, vchEntry)) {
                    flag = true;

                    // Each matching entry adds its sequence number. Matches on entries with seq 1
                    // and 3 give the prefix, then row 1 and row 3, then the closing text.
                    String row = String.format(ResManager.loadKDString("第%1$s行",
                            "TemplateConnectEditPlugin_02", "fi-ai-formplugin",
                            new Object[0]), vchEntry.getSeq());
                    sb.append(row);
                }
            }
            if (flag) {
                sb.append(ResManager.loadKDString("引用。",
                        "TemplateConnectEditPlugin_03", "fi-ai-formplugin",
                        new Object[0]));
                return sb.toString();
            }
        }
        //包含除了模板科目取值之外的其他取值
        if (fxml.contains("GetMappingBaseData")) {
            return ResManager.loadKDString("在凭证模板除了科目、核算维度、现金流量项目和主表核算维度之外引用。",
                    "TemplateConnectEditPlugin_04", "fi-ai-formplugin",
                    new Object[0]);
        }

        // A null result means the candidate gets no grid row.
        return null;
    }

    /**
     * 处理核算维度数据外键判断
     */
    private boolean asstDataConnect(Long id, VchTplEntry vchEntry) {
        //核算维度判断
        if (!vchEntry.getAsst().getItemClassMaps().isEmpty()) {
            // Returns true on the first assist dimension map whose mapping id equals the record
            // id.
            List<AbstractVchTplItemMap> itemMaps = vchEntry.getAsst().getItemClassMaps();
            for (AbstractVchTplItemMap itemMap : itemMaps) {
                if (id.equals(itemMap.getAsstDimMapID())) {
                    return true;
                }
            }
        }
        //主表核算维度
        if (!vchEntry.getMainAsst().getItemClassMaps().isEmpty()) {
            // The main table assist dimensions are checked the same way, after the entry-level
            // ones.
            List<AbstractVchTplItemMap> itemMaps = vchEntry.getMainAsst().getItemClassMaps();
            for (AbstractVchTplItemMap itemMap : itemMaps) {
                if (id.equals(itemMap.getAsstDimMapID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理科目、现金流量数据外键判断
     */
    private boolean baseDataConnect(Long id, VchTplEntry vchEntry) {
        //科目取值映射判断
        if (!vchEntry.getAcctsSet().getFactorMaps().isEmpty()) {
            // Each account factor map's mapping value is compared with the record id.
            List<VchTplAcctFactorMap> factorMaps = vchEntry.getAcctsSet().getFactorMaps();
            for (VchTplAcctFactorMap factorMap : factorMaps) {
                if (id.equals(factorMap.getMapping())) {
                    return true;
                }
            }
        }
        //现金流类型
        if ("mapping".equalsIgnoreCase(vchEntry.getCashflow().getSourcetype()) && (id.equals(vchEntry.getCashflow().getFieldmappingid()) || id.equals(vchEntry.getCashflow().getSupmappingid())) || vchEntry.getCashflow().getExp().contains(String.valueOf(id)) || vchEntry.getCashflow().getSupexp().contains(String.valueOf(id))) {
            return true;
        }
        return false;
    }

    private List<TemplateInfo> getVchTemplate(List<TemplateInfo> list, Long id, String entityNumber) {
        //数据库类型化判断
        DBRoute dbRoute = DBRoute.of("ai");
        // When the type value is 20, no WHERE clause is added: every template is read and filtered
        // in Java. Otherwise the filter is a LIKE on the XML in SQL.
        int dbType = DB.getDBType(dbRoute).getValue();
        StringBuilder sb = new StringBuilder(QUERY_CONNECT);
        if (20 != dbType) {
            // id is a Long, so only digits are concatenated into the SQL.
            sb.append("WHERE FXML LIKE '%").append(id).append("%'");
        }
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet(TemplateConnectEditPlugin.class.getName(), dbRoute, sb.toString())) {
            // The record's number and name are loaded once per id and copied into every
            // TemplateInfo built for that id.
            DynamicObject dynamic = BusinessDataServiceHelper.loadSingleFromCache(id, entityNumber, "number,name");
            for (Row row : dataSet) {
                if (20 == dbType) {
                    String xml = row.getString("FXML");
                    // Blank XML is skipped only on this branch. The other branch relies on the
                    // LIKE filter to have selected the rows.
                    if (StringUtils.isNotBlank(xml) && xml.contains(id.toString())) {
                        TemplateInfo templateInfo = new TemplateInfo();
                        templateInfo.setId(id);
                        templateInfo.setNumber(dynamic.getString(NUMBER));
                        templateInfo.setName(dynamic.getString(NAME));
                        templateInfo.setVchid(row.getLong("FID"));
                        templateInfo.setVchnumber(row.getString("FNUMBER"));
                        templateInfo.setVchname(row.getString("FNAME"));
                        templateInfo.setFxml(xml);
                        list.add(templateInfo);
                    }
                } else {
                    TemplateInfo templateInfo = new TemplateInfo();
                    templateInfo.setId(id);
                    templateInfo.setNumber(dynamic.getString(NUMBER));
                    templateInfo.setName(dynamic.getString(NAME));
                    templateInfo.setVchid(row.getLong("FID"));
                    templateInfo.setVchnumber(row.getString("FNUMBER"));
                    templateInfo.setVchname(row.getString("FNAME"));
                    // The XML is carried along so that getConnectDetails can parse it later.
                    templateInfo.setFxml(row.getString("FXML"));
                    list.add(templateInfo);
                }
            }
        }
        // This is the same list instance that was passed in, now holding this id's matches.
        return list;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        // The entity number was stored in this header field by afterCreateNewData, so the link
        // opens the right form type.
        String entityNumber = (String) this.getModel().getValue(ENTITYNUMBER);
        if (NUMBER.equals(key)) {
            this.showConnectBaseData(rowIndex, entityNumber);
        }
        // The two checks are independent, but a field name equals at most one of the keys.
        if (VCHNUMBER.equals(key)) {
            this.showVchTemplate(rowIndex);
        }


    }

    private void showConnectBaseData(int rowIndex, String entityNumber) {
        //展示联系的基础资料信息
        IDataModel model = this.getModel();

        // Unboxing assumes the row's id cell was filled, which afterCreateNewData does for every
        // row it creates.
        long id = (Long) model.getValue(ID, rowIndex);
        // 默认查看模式
        final BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // Setting the parent page id ties the opened tab to this page.
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setStatusValue(2);
        this.getView().showForm(showParameter);
    }

    private void showVchTemplate(int rowIndex) {
        IDataModel model = this.getModel();
        // vchid holds the template's FID read from the query.
        long vchid = (Long) model.getValue(VCHID, rowIndex);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_vchtemplateedit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCustomParam("status", OperationStatus.VIEW);
        showParameter.setCustomParam("isReport", "isReport");
        // The template editor receives its key as a string in pkvalue, together with view status,
        // rather than through a primary key setter.
        showParameter.setCustomParam("pkvalue", String.valueOf(vchid));
        this.getView().showForm(showParameter);
    }

}
