/*
 * Handles the data value set list: imports value data from an uploaded Excel workbook, exports a
 * selected record or downloads its template, and opens the import log list. An upload first checks
 * the user's import permission on fah_valueset_type, then parses only the first uploaded file and
 * hands the workbook to the upload utility under a new batch id. The result comes from the import
 * log status stored for that batch id. The view-log button passes this list's form id and the
 * selected primary keys as custom params, which FahFlexImportLogList turns into list filters.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.util.FahFlexExportUtil;
import kd.fi.v2.fah.util.FahUploadDataValUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description :  数据值集列表界面插件
 */
public class FahDataValSetList extends AbstractTreeListPlugin implements UploadListener {

    private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";
    private static final String EXPORT = "export";
    // 查看导入日志按钮
    private static final String BTN_VIEW_IMPORTLOG = "btnviewimportlog";

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The upload listener must be registered here, because upload() is only called for toolbar
        // uploads after this registration.
        Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addUploadListener(this);
    }

    /**
     * 单据导入事件
     */
    @Override
    public void upload(UploadEvent evt) {
        // The import is refused when the permission lookup returns null, or when the user has
        // neither all-org permission nor any single permitted org.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(), "2FMS=8GUFGGN", "fah_valueset_type",
                "4730fc9f000003ae");
        if (null == result || (!result.hasAllOrgPerm() && result.getHasPermOrgs().isEmpty())) {
            String billName = EntityMetadataCache.getDataEntityType("fah_valueset_type")
                    .getDisplayName().toString();
            String msg = String.format(ResManager.loadKDString("无“%1$s”的“引入”权限，请联系管理员。",
                    "FahDataValSetList_0", "fi-ai-formplugin", new Object[0]), billName);
            this.getView().showErrorNotification(msg);
            // Cancelling the event stops the upload from going further after the error is shown.
            evt.setCancel(true);
        } else {
            Object[] urls = evt.getUrls();
            // An empty URL array does nothing, and when several files are uploaded only the first
            // is read.
            if (urls.length > 0) {
                String url = (String) urls[0];
                FileService service = FileServiceFactory.getAttachmentFileService();
                Workbook workbook = null;
                // Try-with-resources closes the stream once the workbook is built. Any failure
                // inside, including a URL with no dot where substring(-1) throws, is rethrown as a
                // KDBizException that carries the original message.
                try (InputStream is = service.getInputStream(url)) {
                    // The extension is everything from the last dot, so "a.b.xlsx" gives ".xlsx".
                    // The comparison is case-sensitive, so ".XLS" leaves the workbook null.
                    String extStr = url.substring(url.lastIndexOf("."));
                    if (".xls".equals(extStr)) {
                        workbook = new HSSFWorkbook(is);
                    } else if (".xlsx".equals(extStr)) {
                        workbook = new XSSFWorkbook(is);
                    }
                } catch (Exception e) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("数据值集导入Excel数据失败 :%s",
                                            "FahDataValSetList_1", "fi-ai-formplugin", new Object[0]),
                                    e.getMessage()));
                }

                // A null workbook here means the extension was neither ".xls" nor ".xlsx".
                if (workbook == null) {
                    throw new KDBizException(ResManager.loadKDString("文件格式错误,必须为xls或xlsx文件",
                            "FahDataValSetList_2", "fi-ai-formplugin", new Object[0]));
                }

                // The batch id ties this upload to its import log entry, so the status read below
                // belongs to this run only.
                Long batchId = FahImportLogDao.genGlobalLongId();
                FahUploadDataValUtil.uploadDataVal(((ListView) getView()).getBillFormId(),
                        workbook, batchId);
                // A PROCESSING status means the import has not finished yet. Any status other than
                // SUCCEED or PROCESSING, including null, is reported as a failure that points the
                // user to the log.
                String status = FahImportLogDao.queryImportLog(batchId);
                if (ImportLogStatusEnum.SUCCEED.getCode().equals(status)) {
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("引入成功。",
                                    "FahDataValSetList_3", "fi-ai-formplugin", new Object[0]));
                } else if (ImportLogStatusEnum.PROCESSING.getCode().equals(status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("引入处理中，请稍后查看。",
                            "FahDataValSetList_4", "fi-ai-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("引入失败，请查看引入日志。",
                                    "FahDataValSetList_5", "fi-ai-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Export and template download work on one selected row only. Selecting none or more
        // than one cancels the operation.
        if (EXPORT.equals(operateKey) || DOWNLOAD_TEMPLATE.equals(operateKey)) {
            if (rows.size() != 1) {
                view.showTipNotification(
                        ResManager.loadKDString("只能选择一条数据执行。", "FahDataValSetList_6",
                                "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The primary key is cast straight to Long, so this list's keys must be Long values.
            Long id = (Long) rows.get(0).getPrimaryKeyValue();
            // 导出\下载模板
            String url = FahFlexExportUtil.export(id, ((ListView) getView()).getBillFormId(),
                    EXPORT.equals(operateKey));
            // The operation is not cancelled after the download, so the platform still runs the
            // export or template operation itself.
            this.getView().download(url);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Clicks on other toolbar items are ignored by this handler.
        if (BTN_VIEW_IMPORTLOG.equals(itemKey)) {
            // 查看导入日志
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId(FormConstant.FAH_FLEX_IMPORTLOG);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置来源数据类型
            param.setCustomParam("sourcetype", ((ListView) getView()).getBillFormId());
            // 添加过滤参数 数据类型id
            if (null != rows && !rows.isEmpty()) {
                List<Long> dataTypeIds = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    // Keys that are not Long are skipped, so the id list can be shorter than the
                    // selection.
                    if (row.getPrimaryKeyValue() instanceof Long) {
                        dataTypeIds.add((Long) row.getPrimaryKeyValue()); 
                    }
                }
                param.setCustomParam("datatypeid", dataTypeIds);
            }
            this.getView().showForm(param);
        }
    }

}
