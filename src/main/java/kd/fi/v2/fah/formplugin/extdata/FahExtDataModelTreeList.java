/*
 * Runs a tree list of external data models: it checks toolbar operations before they run, carries
 * out model actions after they run, and imports or exports models as zip files. beforeDoOperation
 * sorts the selected rows into new-app or old-app models through checkNewAndOldModel and cancels
 * any operation that mixes the two. Confirmation prompts re-invoke the same operation with an
 * option variable set, so the second pass skips the prompt. afterDoOperation then picks the action
 * by operate key and reloads the list where data changes. The page cache holds two Base64 values:
 * a voucher-template reference map for the reference dialog, and a model-id-to-page-id map that
 * lets number hyperlinks reuse an editor tab that is still open. setFilter and MyListDataProvider
 * decide which version rows are listed and what version label they show.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.zip.ZipFile;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.ModelOperateMessage;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.datamodels.DataModelMigrationLogHandler;
import kd.fi.v2.fah.migration.datamodels.DataModelZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.ZipFormatMigrationHelper;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

import org.apache.commons.io.FileUtils;

/**
 * 外部模型列表
 */
public class FahExtDataModelTreeList extends AbstractTreeListPlugin implements UploadListener {

	/**
	 * Button keys for the tree toolbar. treeNodeClick disables all three when DEFAULT_NODE_ID is
	 * focused, and beforeClick checks BTNNEW against the focused node.
	 */
	private static final String BTNNEW = "btnnew";
	private static final String BTNEDIT = "btnedit";
	private static final String BTNDEL = "btndel";
	/**
	 * Id of the tree's root node, compared with the focused node id. The NEW operation is refused
	 * while it is focused, and btnnew (add group) is allowed only while it is focused.
	 */
	private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	/**
	 * Page-cache key for the Base64 map from model number to reference result.
	 * showVchTemplateRefessrence writes it, and the "show_vchtemp_ref" confirm branch reads it.
	 */
	private static final String VCH_TEMPLATE_REF = "VCH_TEMPLATE_REF";
	/**
	 * Page-cache key for the Base64 map from model primary key to the page id of the editor opened
	 * for it. getPageId and cachePageId use it.
	 */
	private static final String PAGEID = "pageid";
	private static final Log logger = LogFactory.getLog(FahExtDataModelTreeList.class);
	
	/**
	 * Operate keys matched against FormOperate.getOperateKey in beforeDoOperation and
	 * afterDoOperation. COPY also serves as a confirm callback id and as the option variable name
	 * that marks a confirmed copy.
	 */
	private static final String NEW = "new";
    private static final String COPY = "copydonothing";
	private static final String DELETE = "delmodel";
	private static final String PUBLISH = "publish";
	private static final String ENABLE = "enabledonothing";
	private static final String DISENABLE = "disenable";
    private static final String JSONEXAMPLE = "jsonexample";
    private static final String VIEWTABLENAME = "viewtablename";
    private static final String VERSIONRECORD = "versionrecord";
    private static final String EXPORT = "export";
    /**
     * Toolbar item key handled in itemClick, not as an operation.
     */
    private static final String VIEW_MIGRATE_LOG = "viewmigratelog";
	/**
	 * Tree node id whose selection disables the new, edit and delete buttons.
	 */
	private static final String DEFAULT_NODE_ID = "1012377";

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		// Enabling is recomputed on every click, so choosing any other node turns the three
		// buttons back on after they were disabled.
		boolean enable = !DEFAULT_NODE_ID.equals(e.getNodeId());
		this.getView().setEnable(enable,BTNNEW,BTNEDIT,BTNDEL);
	}

	public void refreshNode(RefreshNodeEvent e) {
		TreeListModel treeModel = (TreeListModel) this.getTreeModel();
		// Puts an ascending-id order into the tree model's query parameters whenever a node
		// refresh event arrives.
		treeModel.getQueryParas().put("order", "id asc");
	}
	
	/**
	 * 上传数据文件
	 *
	 * @param evt
	 */
	@Override
	public void upload(UploadEvent evt) {
		// Collects the organisations where the current user holds the given permission items on
		// the external data model entity. The codes are passed through unchanged.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN", FormConstant.FAH_EXT_DATAMODEL, "0URT+QS1+LDR");
		// Since && binds tighter than ||, import is refused when the result is null, or when the
		// user has no all-org permission and the permitted-org list is empty.
		if (null == result || !result.hasAllOrgPerm() && result.getHasPermOrgs().isEmpty()) {
			// The entity's display name fills the %1$s slot, so the message names the form the
			// user lacks permission on.
			String billName = EntityMetadataCache.getDataEntityType(FormConstant.FAH_EXT_DATAMODEL).getDisplayName().toString();
			String msg = String.format(ResManager.loadKDString("无“%1$s”的“迁入”权限，请联系管理员。", "FahExtDataModelTreeList_56", "fi-ai-formplugin", new Object[0]), billName);
			this.getView().showErrorNotification(msg);
			// Cancelling the event stops the upload, and the early return skips the import.
			evt.setCancel(true);
			return;
		}
		Object[] urls = evt.getUrls();
		// Only the first uploaded URL is imported. An empty array does nothing at all, with no
		// message and no refresh.
		if (urls.length > 0) {
			String url = (String) urls[0];
			TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			IDataMigrationLogHandler logHandler = new DataModelMigrationLogHandler();
			// Allocates one new id from the background task log table's id sequence. The
			// DataMigrationContext carries it as the task id together with the import task type.
			long taskId = DBServiceHelper.genLongIds(FormConstant.FAH_BGTASK_LOG_TABLE, 1)[0];
			DataMigrationContext context = new DataMigrationContext(taskId, BackgroundTaskTypeEnum.Ext_DataModel_Migration_Import);
			ZipFormatMigrationHelper<DataModelCfg> migrationHelper = new ZipFormatMigrationHelper<>(context, logHandler);
			// Declared outside the try so that the finally block can still delete the extracted
			// zip when parsing throws partway.
			ZipFile zipFile = null;
			// try-with-resources closes the temp-file cache stream whether parsing succeeds or
			// fails.
			try (InputStream is = fileCache.getInputStream(url)) {
				// 写入文件
				zipFile = (ZipFile) migrationHelper.inputStreamToMigrationFile(is);
				DataModelZipMigrationHandler migrationHandler = new DataModelZipMigrationHandler();
				// One DataModelZipMigrationHandler instance fills both handler parameters of
				// parseMigrationFile.
				migrationHelper.parseMigrationFile(zipFile, migrationHandler, migrationHandler);
				// The outcome comes from the task context after parsing. COMPLETED shows success.
				// WAIN means the models were imported but publishing failed, and that tip stays
				// for 10000 ms. Any other status shows an error pointing to the migration log.
				TaskStatusEnum taskStatus = migrationHelper.getTaskContext().getTaskStatus();
				if (TaskStatusEnum.COMPLETED == taskStatus) {
					this.getView().showSuccessNotification(ResManager.loadKDString("外部数据模型迁入成功。", "FahExtDataModelTreeList_52", "fi-ai-formplugin", new Object[0]));
				} else if (TaskStatusEnum.WAIN == taskStatus) {
					this.getView().showTipNotification(ResManager.loadKDString("外部数据模型迁入成功，发布失败，具体原因请查看迁入迁出日志。", "FahExtDataModelTreeList_55", "fi-ai-formplugin", new Object[0]), 10000);
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("外部数据模型迁入失败，具体原因请查看迁入迁出日志。", "FahExtDataModelTreeList_54", "fi-ai-formplugin", new Object[0]));
				}
				// Reloads the list for all three outcomes, so imported models appear even when
				// publishing failed.
				this.refresh();
			} catch (Exception e) {
				// Any exception, including ones from opening the cached stream, becomes a
				// KDBizException carrying the original message. The finally block still runs
				// first.
				throw new KDBizException(String.format(ResManager.loadKDString("迁入外部数据模型失败：%s", "FahExtDataModelTreeList_51", "fi-ai-formplugin", new Object[0]), e.getMessage()));
			} finally {
				if (zipFile != null) {
					try {
						// Deleting the temporary zip file only logs an IOException, so a failed
						// delete neither hides the import result nor throws.
						FileUtils.delete(zipFile.getFile());
					} catch (IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		}
	}
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation source is cast to FormOperate so its operate key and option variables can
        // be read. Keys not listed fall to the empty default.
        final FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        switch (keyName) {
            case DELETE:

                // beforeDoOperation lets delmodel through only for one new-app model with no
                // template references or quotes, after the user confirms. So these keys are the
                // single confirmed row.
                Object[] ids = getSelectedRows().getPrimaryKeyValues();
                // deleteModel returns a two-element array: index 0 is the set of deleted numbers,
                // and index 1 maps failed numbers to reasons. The casts below rely on that layout.
                Object[] message = DataModelDaoImpl.deleteModel(ids);
                this.refresh();
                // The selected keys were already read above, so clearing the selection after
                // reload leaves no stale checked rows.
                this.clearSelection();
                showErrorMessage((Set)message[0],(Map)message[1], ResManager.loadKDString("删除", "FahExtDataModelTreeList_0", "fi-ai-formplugin",new Object[0]));
                break;
            case PUBLISH:
                publish();
                this.refresh();
                break;
            case ENABLE:
                enable();
                this.refresh();
                break;
            case DISENABLE:
                disEnable();
                this.refresh();
                break;
            case JSONEXAMPLE:
                // An IOException from jsonExample is only logged, so the user gets no message for
                // it.
                try {
                    jsonExample();
                } catch (IOException e) {
                    logger.error("jsonExample() error", e);
                }
                break;
            case VIEWTABLENAME:
                // beforeDoOperation has already made sure exactly one row is selected and that its
                // model exists and is not unpublished.
                Object modelId = getSelectedRows().get(0).getPrimaryKeyValue();
                viewTableName(modelId);
                break;
            case VERSIONRECORD:
                versionRecord();
                break;
            case COPY:
                // In new-model mode, an unlicensed user first gets a confirm prompt and the method
                // returns. Choosing Yes re-invokes COPY with the COPY variable set, so
                // tryGetVariableValue succeeds and copy() runs. Licensed users copy at once.
                if (isNew()) {
                    RefObject<String> addConfirm = new RefObject<>();
                    if (!LicenseUtil.hasFahLicense() && !operateInfo.getOption().tryGetVariableValue(COPY, addConfirm)) {
                        String showMessage = ResManager.loadKDString("新版本外部数据接入需要购买会计事件库许可，否则后续流程无法使用，确认是否复制模型？", "FahExtDataModelTreeList_1", "fi-ai-formplugin", new Object[0]);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(COPY, this);
                        this.getView().showConfirm(showMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                        return;
                    }
                    copy();
                } else {
                    // In old-model mode, the copy opens the old ai_eventclass form in edit status
                    // with the isCopy flag, instead of the new data model editor.
                    Object primaryKey = getSelectedRows().get(0).getPrimaryKeyValue();
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("ai_eventclass");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setPkId(primaryKey);
                    showParameter.setCustomParam("isCopy", true);
                    showParameter.setHasRight(true);
                    showParameter.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(showParameter);
                }
                break;
            case EXPORT:
                export();
                break;
            default:
        }
    }

    private void export() {
        // Selects the rows among the chosen ids whose enable field is "0". A non-empty result
        // blocks the export, so every selected model must be enabled.
        Object[] ids = getSelectedRows().getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("enable", "in", "0"));
        DynamicObjectCollection datas = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id", filter.toArray());
        if (!datas.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("只有启用状态的模型才允许迁出。", "FahExtDataModelTreeList_30", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // The timestamp uses the yyyyMMddHHmmss pattern, 14 digits, so repeated exports get
        // distinct zip names down to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String currDateTime = dateFormat.format(new Date());
        String zipFileName = String.format(ResManager.loadKDString("外部数据模型_%s.zip", "FahExtDataModelTreeList_49", "fi-ai-formplugin", new Object[0]), currDateTime);
        // A File built from a bare name resolves against the process working directory.
        File tmpZipFile = new File(zipFileName);
        DataModelZipMigrationHandler migrationHandler = new DataModelZipMigrationHandler();
        // The export helper gets no task context. Outcome logging goes through
        // BgTaskLogDao.saveTaskLog instead.
        ZipFormatMigrationHelper<DataModelCfg> migrationHelper = new ZipFormatMigrationHelper<>(null);
        RequestContext requestContext = RequestContext.getOrCreate();
        // Creator info is stored in the zip as "userName:userId".
        String creatorInfo = String.format("%s:%s", requestContext.getUserName(), requestContext.getCurrUserId());
        try {
            // createMigrationFile writes the selected models into tmpZipFile and returns the zip
            // wrapper that is read back below.
            ZipFile zipFile = (ZipFile) migrationHelper.createMigrationFile(migrationHandler, tmpZipFile, creatorInfo, getSelectedRows().getPrimaryKeyValues());
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The zip is copied into the temp file cache, and the returned URL is what the browser
            // downloads.
            String url = tfc.saveAsUrl(zipFileName, Files.newInputStream(zipFile.getFile().toPath()), 60);
            // The success message lists the selected rows' numbers joined with ", ".
            String msg = String.format(ResManager.loadKDString("外部数据模型迁出成功，编码如下：%s", "FahExtDataModelTreeList_53", "fi-ai-formplugin", new Object[0]), StringUtils.join(getSelectedRows().stream().map(ListSelectedRow::getNumber).toArray(), ", "));
            // Each log entry is a single row of {level, status, message} under the export task
            // type. The failure branch writes the same shape with Error and FAILURE.
            BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export, TaskStatusEnum.COMPLETED, Collections.singletonList(new Object[]{LogLevelEnum.Info, TaskStatusEnum.COMPLETED, msg}));
            this.getView().download(url);
        } catch (Exception e) {
            BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export, TaskStatusEnum.FAILURE, Collections.singletonList(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, e.getMessage()}));
            // Export failures are logged and shown as a notification instead of being rethrown.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("迁出外部数据模型失败：%s", "FahExtDataModelTreeList_50", "fi-ai-formplugin", new Object[0]), e.getMessage()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // This item is not an operation. It opens the background task log list in a new tab,
        // filtered through the tasktype parameter to the export and import type strings.
        if (VIEW_MIGRATE_LOG.equals(itemKey)) {
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId(FormConstant.FAH_BGTASK_LOG);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("tasktype", Arrays.asList(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export.getStringValue(), BackgroundTaskTypeEnum.Ext_DataModel_Migration_Import.getStringValue()));
            this.getView().showForm(param);
        }
    }

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operateInfo = (FormOperate) args.getSource();
		String keyName = operateInfo.getOperateKey();
		IFormView view = this.getView();
		// ids is empty for operations such as new with nothing checked. The whole mixed-model
		// check is then skipped and selectModel stays null.
		Object[] ids = getSelectedRows().getPrimaryKeyValues();
		String selectModel = null;
		String message = null;
		if (ids.length > 0) {
			// A null result means the selection mixes new-app and old-app models (a tip is already
			// shown) or matches neither version, and both cases cancel silently here.
			selectModel = checkNewAndOldModel(ids);
			if (StringUtils.isEmpty(selectModel)) {
				args.setCancel(true);
				return;
			}
			// For an old-app selection, any operate key that has a message in ModelOperateMessage
			// shows that message and is cancelled. Keys without a message continue to the switch.
			message = ModelOperateMessage.getMessage(keyName);
			if ("old".equals(selectModel) && !StringUtils.isEmpty(message)) {
				this.getView().showTipNotification(message);
				args.setCancel(true);
				return;
			}
		}
		switch (keyName) {
			case NEW:
				TreeView treeview = (TreeView) view.getControl("treeview");
				String treeNode = treeview.getTreeState().getFocusNodeId();
				// Models must be added under a detail group, so the root node is rejected.
				if (ROOT_ID.equals(treeNode)) {
					view.showTipNotification(ResManager.loadKDString("请选择明细外部数据模型分组进行新增。", "FahExtDataModelTreeList_2", "fi-ai-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// In old-model mode the platform's new operation is cancelled and the old
				// ai_eventclass form opens with the focused group id. closedCallBack does nothing
				// for the "oldModel" action id.
				if (!isNew()) {
					args.setCancel(true);
					FormShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("ai_eventclass");
					showParameter.setCustomParam("group_id", treeNode);
					showParameter.setCloseCallBack(new CloseCallBack(this, "oldModel"));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setHasRight(true);
					view.showForm(showParameter);
				} else {
					RefObject<String> addConfirm = new RefObject<>();
					// Unlicensed users are asked to confirm and the current pass is cancelled. The
					// "addnew" callback re-invokes "new" with addConfirm set, which skips this
					// prompt on the second pass.
					if (!LicenseUtil.hasFahLicense() && !operateInfo.getOption().tryGetVariableValue("addConfirm", addConfirm)) {
						message = ResManager.loadKDString("新版本外部数据接入需要购买会计事件库许可，否则后续流程无法使用，确认是否新建模型？", "FahExtDataModelTreeList_3", "fi-ai-formplugin", new Object[0]);
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("addnew", this);
						view.showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
						args.setCancel(true);
					}
				}
				break;
			case DELETE:
				// Reached with a null selectModel only when no rows were selected, because a
				// non-empty selection that failed the check was already cancelled above.
				if (StringUtils.isEmpty(selectModel)) {
					args.setCancel(true);
				} else if ("old".equals(selectModel)) {
					// Old-app models go to the platform's standard "delete" operation, and this
					// custom delmodel operation is cancelled.
					this.getView().invokeOperation("delete");
					args.setCancel(true);
				} else {
					if (ids.length > 1) {
						view.showTipNotification(ResManager.loadKDString("新模型只支持单选删除操作。", "FahExtDataModelTreeList_4", "fi-ai-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
					// A non-null map means voucher templates still reference this model's fields.
					// The model number is queried so the reference dialog can key the map by it.
					Map<String, Set<String>> checkMap = DataModelDaoImpl.getCheckVchTemplateRefessrence(ids[0]);
					if (checkMap != null) {
						DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "number", new QFilter[]{new QFilter("id", "=", ids[0])});
						showVchTemplateRefessrence(model, checkMap);
						args.setCancel(true);
						return;
					}
					// Models quoted by other entries cannot be deleted. The quoting entry ids are
					// passed as JSON to a modal warning form.
					Set<Long> entryIds = DataModelDaoImpl.checkDataModelQuote(ids);
					if (entryIds.size() > 0) {
						FormShowParameter parameters = new FormShowParameter();
						parameters.getOpenStyle().setShowType(ShowType.Modal);
						parameters.setFormId("fah_warring_message");
						parameters.setCustomParam("isDataModelDelete", true);
						parameters.setCustomParam("entryIds", SerializationUtils.toJsonString(entryIds));
						view.showForm(parameters);
						args.setCancel(true);
						return;
					}
					int count = getSelectedRows().size();
					RefObject<String> afterConfirm = new RefObject<>();
					// These checks all run again on the confirmed pass. Only the prompt is
					// skipped, once afterconfirm is present on the option.
					if (!operateInfo.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
						message = String.format(ResManager.loadKDString("删除选中的%1$s条记录后将无法恢复，确定要删除该记录吗？", "FahExtDataModelTreeList_5", "fi-ai-formplugin", new Object[0]), count);
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delmodel", this);
						view.showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
						args.setCancel(true);
					}
				}
				break;
			case PUBLISH:
				// publish() reads only the first selected key, so exactly one row is required.
				if (getSelectedRows().size() != 1) {
					view.showTipNotification(ResManager.loadKDString("只允许勾选一条数据发布。", "FahExtDataModelTreeList_6", "fi-ai-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				break;
			case JSONEXAMPLE:
				if (getSelectedRows().size() != 1) {
					view.showTipNotification(ResManager.loadKDString("请选择一条数据导出。", "FahExtDataModelTreeList_7", "fi-ai-formplugin", new Object[0]));
					args.setCancel(true);
				}
				break;
			case VIEWTABLENAME:
			    if (getSelectedRows().size() != 1) {
			        view.showTipNotification(ResManager.loadKDString("请选择一条数据查看表名。", "FahExtDataModelTreeList_8", "fi-ai-formplugin", new Object[0]));
			        args.setCancel(true);
			    } else {
			        Object modelId = getSelectedRows().get(0).getPrimaryKeyValue();
			        final DynamicObject model = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "status", new QFilter[]{new QFilter("id", "=", modelId)});
			        if (model == null){
			            getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelTreeList_9", "fi-ai-formplugin", new Object[0]));
			            args.setCancel(true);
			            return;
			        }
			        // Unpublished models have no table to show, so viewing the name is refused.
			        if (model.getString("status").equals(StatusEnum.UNPUBLISHED.getCode())) {
			            getView().showErrorNotification(ResManager.loadKDString("未发布的模型不允许查看表名。", "FahExtDataModelTreeList_10", "fi-ai-formplugin", new Object[0]));
			            args.setCancel(true);
			        }
			    }
			    break;
			case COPY:
				if (getSelectedRows().size() != 1) {
					view.showTipNotification(ResManager.loadKDString("请选择一条数据复制。", "FahExtDataModelTreeList_11", "fi-ai-formplugin", new Object[0]));
					args.setCancel(true);
				} else {
					Object primaryKey = getSelectedRows().get(0).getPrimaryKeyValue();
					// A copy must use the editor of the active mode. New-model mode accepts only
					// new models, and old-model mode accepts only old ones.
					if (isNew()) {
						if (!DataModelDaoImpl.isNewModel(primaryKey)) {
							view.showTipNotification(ResManager.loadKDString("只允许复制新增新模型。", "FahExtDataModelTreeList_12", "fi-ai-formplugin", new Object[0]));
							args.setCancel(true);
						}
					} else {
						if (DataModelDaoImpl.isNewModel(primaryKey)) {
							view.showTipNotification(ResManager.loadKDString("只允许复制新增旧模型。", "FahExtDataModelTreeList_13", "fi-ai-formplugin", new Object[0]));
							args.setCancel(true);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		// Each branch acts only on a Yes result. Closing or cancelling leaves the operation
		// cancelled from its first pass.
		if ("delmodel".equals(event.getCallBackId())) {
			if (result == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm", "true");
				this.getView().invokeOperation("delmodel", operateOption);
			}
		} else if (event.getCallBackId().equals("show_vchtemp_ref")) {
		    if (MessageBoxResult.Yes.equals(result)){
		        FormShowParameter parameter = new FormShowParameter();
		        parameter.setFormId(FormConstant.FAH_VCHTEMPLATE_FLDREF);
                // Passes the Base64 string from the page cache as-is, so the opened form receives
                // the serialized number-to-references map.
                parameter.setCustomParam("map", this.getPageCache().get(VCH_TEMPLATE_REF));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
		} else if ("addnew".equals(event.getCallBackId())) {
			if (result == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				// The addConfirm variable makes beforeDoOperation skip the license prompt when
				// "new" runs again.
				operateOption.setVariableValue("addConfirm", "true");
				this.getView().invokeOperation("new", operateOption);
			}
		} else if (COPY.equals(event.getCallBackId())) {
			if (result == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				// The COPY variable lets afterDoOperation skip the license prompt and go straight
				// to copy().
				operateOption.setVariableValue(COPY, "true");
				this.getView().invokeOperation(COPY, operateOption);
			}
		}
	}

	private boolean isNew() {
		// The parameter chooses between the new data model editor flow and the old ai_eventclass
		// form for new, copy and number-link handling.
		return ParamUtils.useNewExtDataModel();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The click listener on btnnew lets beforeClick check the focused node. The upload
		// listener sends toolbar uploads to upload().
		this.addClickListeners(BTNNEW);
		Toolbar toolbarAp = this.getControl("toolbarap");
		toolbarAp.addUploadListener(this);
	}
	
	// 判断选中的模型中是否既有新增的新模型又有新增的旧模型
	private String checkNewAndOldModel(Object[] ids){
		// Two exists queries over the same ids, one per app version. Example: ids {1, 2} where 1
		// is new-app and 2 is old-app makes both true, so a tip is shown and null is returned.
		// With only new-app ids it returns "new", and with only old-app ids it returns "old".
		QFilter qFilterNew = new QFilter("id", "in", ids);
		qFilterNew.and(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.NEW_APP.getCode())));
		QFilter qFilterOld = new QFilter("id", "in", ids);
		qFilterOld.and(new QFilter("appversion", "=", String.valueOf(AppVersionEnum.OLD_APP.getCode())));
		boolean isExistNew = false;
        boolean isExistOld = false;
        String selectModel = null;
        if (QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{qFilterNew})) {
			isExistNew = true;
			selectModel = NEW;
		}
		if (QueryServiceHelper.exists(FormConstant.FAH_EXT_DATAMODEL, new QFilter[]{qFilterOld})) {
			isExistOld = true;
			selectModel = "old";
		}
		if (isExistNew && isExistOld) {
			this.getView().showTipNotification(ResManager.loadKDString("新老模型不能同时操作。", "FahExtDataModelTreeList_14", "fi-ai-formplugin", new Object[0]));
			return null;
		}
		return selectModel;
	}

    /**
     * 发布
     */
	private void publish() {
		// beforeDoOperation guarantees a single selection, so index 0 is that row.
		Object idObj = this.getSelectedRows().getPrimaryKeyValues()[0];
		Long id = ObjectConverterFactory.getLong(idObj);
		DynamicObject obj = DataModelDaoImpl.loadSingleDataModelById(id);
		DynamicObject model;
		// An unpublished row is published directly. For a published row, the unpublished record
		// sharing its masterid is published instead.
		if (StatusEnum.UNPUBLISHED.getCode().equals(obj.getString("status"))) {
			model = obj;
		} else {
			model = DataModelDaoImpl.queryUnpublishedRecord(obj.getLong("masterid"));
		}
		// A null return means success. A String is an error message to show. A Map holds
		// voucher-template references, which open the reference prompt. Other return types produce
		// no message.
		Object publish = DataModelDaoImpl.publish(model);
		if (publish == null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "FahExtDataModelTreeList_15", "fi-ai-formplugin", new Object[0]));
		} else {
			if (publish instanceof String) {
				this.getView().showErrorNotification((String) publish);
			} else if (publish instanceof Map) {
				showVchTemplateRefessrence(model, (Map<String, Set<String>>) publish);
			}
		}
	}
	
	/**
	 * 当发布或者删除失败时弹窗询问用户是否查看凭证模板字段引用
	 *
	 * @param result
	 */
	private void showVchTemplateRefessrence(DynamicObject model, Map<String, Set<String>> result) {
		// The model must carry a number field, because it becomes the single key of the cached
		// map. Both callers load or query number.
		Map<String, Map<String, Set<String>>> map = new HashMap<>(1);
		map.put(model.getString("number"), result);
		this.getPageCache().put(VCH_TEMPLATE_REF, SerializationUtils.serializeToBase64(map));
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("show_vchtemp_ref", this);
		// Relabels the Cancel button as close and the Yes button as view template references. The
		// "show_vchtemp_ref" branch of confirmCallBack opens the reference form only on Yes.
		Map<Integer, String> btnNameMaps = new HashMap<>(2);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "FahExtDataModelTreeList_16", "fi-ai-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("查看模板引用", "FahExtDataModelTreeList_17", "fi-ai-formplugin", new Object[0]));
		String msg = DataModelDaoImpl.getMsgOfResult(result);
		this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
	}
	
	/**
	 * 展示操作结果，有失败时列出失败原因
	 *
	 * @param errorMap
	 */
	private void showErrorMessage(Set<String> successSet, Map<String,String> errorMap, String opName) {
		// An empty errorMap counts as full success, including when no ids were processed and
		// successSet is empty too.
		if (errorMap.isEmpty()) {
		    String successMsg = ResManager.loadKDString("%s成功。", "FahExtDataModelTreeList_19", "fi-ai-formplugin", new Object[0]);
			this.getView().showSuccessNotification(String.format(successMsg, opName));
		} else if (successSet.isEmpty() && errorMap.size() == 1) {
			for (String value : errorMap.values()) {
				this.getView().showErrorNotification(value);
			}
		} else {
		    String titleMsg = ResManager.loadKDString("共%1$s条数据，%2$s成功%3$s条，失败%4$s条。", "FahExtDataModelTreeList_20", "fi-ai-formplugin", new Object[0]);
			// Example: 3 rows with 2 successes and 1 failure give a total of 3, then the operation
			// name, then 2 and 1. The single list line reads "number：reason".
			String title = String.format(titleMsg, successSet.size() + errorMap.size(), opName, successSet.size(), errorMap.size());
			List<String> list = new LinkedList<>();
			for (Map.Entry<String, String> entry : errorMap.entrySet()) {
				StringBuilder sb = new StringBuilder();
				sb.append(entry.getKey()).append("：").append(entry.getValue());
				list.add(sb.toString());
			}
			FormShowParameter parameters = new FormShowParameter();
			parameters.getOpenStyle().setShowType(ShowType.Modal);
			parameters.setFormId("bos_operationresult");
			parameters.setShowTitle(false);
			parameters.setCustomParam("title", title);
			parameters.setCustomParam("errorMsg", list);
			this.getView().showForm(parameters);
		}
	}
	
	private void enable() {
		Object[] ids = getSelectedRows().getPrimaryKeyValues();
		Map<String,String> errorMap = new HashMap<>();
		Set<String> successSet = new HashSet<>();
		// Each model is loaded before locking, and its number names the lock, so enable and
		// disable on the same model exclude each other.
		for (Object id : ids) {
			DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(ObjectConverterFactory.getLong(id));
			String lockKey = getLockKey(model.getString("number"));
			try {
				try (DLock lock = DLock.create(lockKey).fastMode()) {
					// fastMode with tryLock does not wait. A busy lock throws at once, which ends
					// the loop without the summary message, and rows already switched stay
					// switched.
					if (!lock.tryLock()) {
						//加锁失败
						throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "FahExtDataModelTreeList_23", "fi-ai-formplugin", new Object[0]));
					}
					if (model.getString("status").equals(StatusEnum.PUBLISHED.getCode())) {
						// The continue leaves the try-with-resources block, which releases the
						// lock before the next id.
						if (model.getString("enable").equals("1")) {
							errorMap.put(model.getString("number"), ResManager.loadKDString("数据已为启用状态。", "FahExtDataModelTreeList_22", "fi-ai-formplugin", new Object[0]));
							continue;
						} else if (model.getString("enable").equals("0")) {
							// Only "0" triggers a switch. A published model whose enable is
							// neither "0" nor "1" is still counted as a success without any
							// change.
							DataModelDaoImpl.switchEnable("1", ObjectConverterFactory.getLong(id));
						}
						successSet.add(model.getString("number"));
					} else {
						errorMap.put(model.getString("number"), ResManager.loadKDString("只有发布状态的模型才允许启用。", "FahExtDataModelTreeList_21", "fi-ai-formplugin", new Object[0]));
					}
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
		showErrorMessage(successSet, errorMap, ResManager.loadKDString("启用", "FahExtDataModelTreeList_24", "fi-ai-formplugin", new Object[0]));
	}

	private void disEnable() {
		Object[] ids = getSelectedRows().getPrimaryKeyValues();
		Map<String,String> errorMap = new HashMap<>();
		Set<String> successSet = new HashSet<>();
		for (Object id : ids) {
			DynamicObject model = DataModelDaoImpl.loadSingleDataModelById(ObjectConverterFactory.getLong(id));
			String lockKey = getLockKey(model.getString("number"));
			// Uses the same lock key and non-waiting lock as enable(), so a busy lock also throws
			// here and ends the loop.
			try (DLock lock = DLock.create(lockKey).fastMode()) {
				if (!lock.tryLock()) {
					//加锁失败
					throw new KDBizException(ResManager.loadKDString("分布式事务锁加锁失败。", "FahExtDataModelTreeList_23", "fi-ai-formplugin", new Object[0]));
				}
				// Already-disabled models are reported as errors. Otherwise the switch to "0"
				// happens only when the model is published and its enable is "1".
				if (model.getString("enable").equals("0")) {
					errorMap.put(model.getString("number"), ResManager.loadKDString("数据已为禁用状态。", "FahExtDataModelTreeList_25", "fi-ai-formplugin", new Object[0]));
					continue;
				} else if (model.getString("status").equals(StatusEnum.PUBLISHED.getCode())) {
					if (model.getString("enable").equals("1")) {
						DataModelDaoImpl.switchEnable("0", ObjectConverterFactory.getLong(id));
					}
				}
				// Rows that reach this point are counted as successes, including ones where no
				// switch ran.
				successSet.add(model.getString("number"));
			} catch (Exception ex) {
				throw ex;
			}
		}
		showErrorMessage(successSet, errorMap, ResManager.loadKDString("禁用", "FahExtDataModelTreeList_26", "fi-ai-formplugin", new Object[0]));
	}

	/**
	 * 获取加锁的key
	 *
	 * @param number
	 * @return
	 */
	private static String getLockKey(String number) {
		// Example: number M001 gives "lockKey$datamodel$M001". enable and disable both build their
		// lock names this way.
		return "lockKey$datamodel$" + number;
	}
    
    /**
     * json格式
     */
	public void jsonExample() throws IOException {

		// The cast requires the list primary key to be a Long. A different key type throws
		// ClassCastException, which afterDoOperation does not catch.
		Long primaryKey = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
		final DynamicObject eventClass = QueryServiceHelper.queryOne(
				FormConstant.FAH_EXT_DATAMODEL, "number,name",
				new QFilter[] { new QFilter("id", "=",
						primaryKey) });
		// If the model is missing, nothing is generated and no message is shown.
		if (null != eventClass) {
			// Builds the sample JSON structure for this model. PrettyFormat indents it, and
			// WriteMapNullValue keeps null-valued keys so every field appears in the sample.
			JSONObject rootJson = DataModelUtils.buildJsonTemplate(primaryKey, 1);
			String dataModelJson = JSON.toJSONString(rootJson,
					SerializerFeature.PrettyFormat,
					SerializerFeature.WriteMapNullValue);
			// The lookahead sits where the \n itself is, so it always passes. Every \n therefore
			// becomes \r\n, giving CRLF line endings in the downloaded text file.
			dataModelJson = dataModelJson.replaceAll("(?!\\r)\\n", "\r\n");

			// The file name is model name, then number, then the sample suffix, joined with
			// underscores, with a .txt extension.
			String fileName = String.format(ResManager.loadKDString("%1$s_%2$s_Json导出格式示例.txt", "FahExtDataModelTreeList_27", "fi-ai-formplugin", new Object[0]),
					eventClass.getString("name"),
					eventClass.getString("number"));
			try (InputStream input = new ByteArrayInputStream(dataModelJson.getBytes(StandardCharsets.UTF_8))) {
				// The UTF-8 bytes are stored in the temp file cache, and the returned URL opens in
				// the browser. Failures here are only logged.
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 500);
				this.getView().openUrl(url);
			} catch (Exception e) {
				logger.error("jsonExample() error", e);
			}
		}
	}    
	
	/**
	 * 查看表名
	 * @param modelId
	 */
	public void viewTableName(Object modelId) {
	    FormShowParameter viewTableName = new FormShowParameter();
        viewTableName.setFormId("fah_ext_datatable");
        viewTableName.getOpenStyle().setShowType(ShowType.Modal);
        // The modal table-name form gets the model id through the "id" custom parameter.
        viewTableName.setCustomParam("id", modelId);
        this.getView().showForm(viewTableName);
	}
	
	/**
	 * 版本记录
	 */
	public void versionRecord() {
        FormShowParameter versionRecord = new FormShowParameter();
        versionRecord.setFormId("fah_ext_model_hist");
        versionRecord.getOpenStyle().setShowType(ShowType.Modal);
        // Every selected key is passed as a JSON array under the "idArrey" parameter, so one
        // history view can cover several models.
        versionRecord.setCustomParam("idArrey", SerializationUtils.toJsonString(getSelectedRows().getPrimaryKeyValues()));
        versionRecord.setStatus(OperationStatus.VIEW);
        this.getView().showForm(versionRecord);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String keyName = ((Control) evt.getSource()).getKey();
        if (BTNNEW.equals(keyName)) {
            TreeView treeview = (TreeView) this.getView().getControl("treeview");
            String treeNode = treeview.getTreeState().getFocusNodeId();
            // btnnew adds a group, so it is allowed only while the root node is focused. This is
            // the opposite of the NEW operation, which is refused at the root.
            if (!ROOT_ID.equals(treeNode)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能从根节点增加外部数据模型分组。", "FahExtDataModelTreeList_28", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
    
    private void copy() {
		// beforeDoOperation limits COPY to a single new-app row, so the first selected row is the
		// one copied.
		Object primaryKey = this.getSelectedRows().get(0).getPrimaryKeyValue();
		isShowForCopy(true, primaryKey);
	}

	private void isShowForCopy(boolean isCopy, Object primaryKey) {
		DynamicObjectCollection dyns = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id",
				new QFilter[] { new QFilter("id", "=", primaryKey) });
		// An id that was deleted since the list loaded gives an empty result, and the editor is
		// not opened.
		if(dyns == null || dyns.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelTreeList_9", "fi-ai-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new BillShowParameter();
		Map<Object, String> pageIdMap = getPageId();
		String pageId = pageIdMap.get(primaryKey);
		// When editing (not copying), reuse the page id of an editor still open for this model so
		// its existing tab comes forward. A copy always opens a new page.
		if (!isCopy && !StringUtils.isEmpty(pageId) && this.getView().getViewNoPlugin(pageId) != null) {
			showParameter.setPageId(pageId);
		}
		showParameter.setFormId("fah_ext_datamodel");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("id", primaryKey);
		if(isCopy){
		    showParameter.setCustomParam("isCopy", true);
		}
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setHasRight(true);
		// The "isShowForCopy" close callback makes closedCallBack reload the list after the editor
		// closes.
		showParameter.setCloseCallBack(new CloseCallBack(this, "isShowForCopy"));
		this.getView().showForm(showParameter);
		if (!isCopy) {
			// The page id is read after showForm so that a new page's id is recorded. It is cached
			// for edits only, because copies never reuse a page.
			pageIdMap.put(primaryKey, showParameter.getPageId());
			cachePageId(pageIdMap);
		}
	}

	private Map<Object, String> getPageId() {
		Map<Object, String> pageIdMap;
		// With no cached value an empty map is created and stored at once, so later calls
		// deserialize it instead of creating a new one.
		if (!StringUtils.isEmpty(this.getPageCache().get(PAGEID))) {
			pageIdMap = (Map<Object, String>) SerializationUtils
					.deSerializeFromBase64(this.getPageCache().get(PAGEID));
		} else {
			pageIdMap = new HashMap<>();
			cachePageId(pageIdMap);
		}
		return pageIdMap;
	}

	private void cachePageId(Map<Object, String> pageIdMap) {
		// The whole map is re-serialized on each update, because the page cache stores only
		// strings.
		this.getPageCache().put(PAGEID,
				SerializationUtils.serializeToBase64(pageIdMap));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only editors opened by isShowForCopy trigger a reload. Other close action ids, such as
		// "oldModel", are ignored.
		if ("isShowForCopy".equals(closedCallBackEvent.getActionId())) {
			this.refresh();
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
		BillList billList = (BillList) this.getControl("BillListAp");
		if ("number".equals(hyperClick.getFieldName())) {
			// Cancelling stops the platform's default hyperlink handling, so this method decides
			// which editor opens for the clicked number.
			args.setCancel(true);
			Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			// Only appversion is needed, to choose between the old ai_eventclass form and the new
			// editor.
			DynamicObject dataModel = QueryServiceHelper.queryOne(FormConstant.FAH_EXT_DATAMODEL, "appversion", new QFilter[]{new QFilter("id", "=", primaryKey)});
			if (dataModel == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtDataModelTreeList_9", "fi-ai-formplugin", new Object[0]));
				return;
			}
			if (ObjectConverterFactory.getByte(dataModel.getString("appversion")).equals(AppVersionEnum.OLD_APP.getCode())) {
				BillShowParameter showParameter = new BillShowParameter();
				Map<Object, String> pageIdMap = getPageId();
				String pageId = pageIdMap.get(primaryKey);
				// Same page reuse as isShowForCopy: a tab still open for this model is brought
				// forward instead of a second one being created.
				if (!StringUtils.isEmpty(pageId) && this.getView().getViewNoPlugin(pageId) != null) {
					showParameter.setPageId(pageId);
				}
				showParameter.setFormId("ai_eventclass");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setPkId(primaryKey);
				showParameter.setStatus(OperationStatus.EDIT);
				showParameter.setHasRight(true);
				this.getView().showForm(showParameter);
				pageIdMap.put(primaryKey, showParameter.getPageId());
				cachePageId(pageIdMap);
			} else {
				// New-app models open in the new editor in edit mode, not as a copy.
				isShowForCopy(false, primaryKey);
			}
		}
	}

	/**
	 * 新版本模型只显示最新已发布版本或首个未发布版本，旧版本模型全部显示
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// New-app rows are limited to their latest published version, or to a first version that
		// has never been published. Old-app rows are all kept through the outer or. Example: a new
		// model with published versions 1 and 2, where 2 is latest, lists only version 2.
		QFilter filter = new QFilter("appversion", "=",
				ObjectConverterFactory.getCharacter(AppVersionEnum.NEW_APP.getCode()));
		QFilter filter1 = new QFilter("latestversion", "=", "1");
		filter1.and(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));
		filter1.or(new QFilter("versionnum", "=",1)
				.and(new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode())));
		filter.and(filter1);
		filter.or(new QFilter("appversion", "=",
				ObjectConverterFactory.getCharacter(AppVersionEnum.OLD_APP.getCode())));
		e.getQFilters().add(filter);
	}

	/**
	 * 列表显示的插入版本名称
	 * @param args
	 */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Swapping in the custom provider lets each fetched page of rows carry the computed
		// versionname column.
		args.setListDataProvider(new MyListDataProvider());
	}


	private static class MyListDataProvider extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int size){
			DynamicObjectCollection rows = super.getData(start, size);
			// Adds a string versionname property with an empty default to the fetched rows' type,
			// so set("versionname", ...) below has a target.
			rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("versionname", String.class, ""));
			for (DynamicObject row : rows) {
				// Old-app rows get an empty label, unpublished rows get the localized unpublished
				// text, and other rows show their versionnum, for example 3.
				if (row.getString("appversion").equals(String.valueOf(AppVersionEnum.OLD_APP.getCode()))) {
					row.set("versionname", "");
				} else if (StatusEnum.UNPUBLISHED.getCode().equals(row.getString("status"))) {
					row.set("versionname", ResManager.loadKDString("未发布", "FahExtDataModelTreeList_29", "fi-ai-formplugin", new Object[0]));
				} else {
					row.set("versionname", row.getInt("versionnum"));
				}
			}
			return rows;
		}

	}

	private void refresh(){
		// Reloads the list data. The import, delete, publish, enable, disable and editor-close
		// paths call it.
		reload();
	}
}
