/*
 * Imports cost configuration data from an uploaded Excel workbook through an import dialog opened
 * from a list view. Uploading stores the file URL in the model fields filename and filepath. The
 * OK button opens the workbook, checks its header rows and parses the first sheet (main records)
 * and second sheet (entries) into row lists. It then opens a modal progress form and runs
 * validation, data import and error-file export once on a pool thread. Progress and the success
 * flag are passed through the page cache keys progress and issuccess, and the progress form's
 * close callback decides whether the dialog returns data to its parent.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportLogger;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportValidatorResult;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowInfo;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportDataOperate;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;
import kd.swc.pcs.business.costcfg.dataimport.validator.CostCfgImportValidator;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 薪酬成本核算设置数据引入
 */
public class CostCfgStartImportPlugin extends AbstractFormPlugin implements UploadListener {

    protected static final Log logger = LogFactory.getLog(CostCfgStartImportPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String SWC_PCS_FORMPLUGIN = "swc-pcs-formplugin";

    /**
     * Makes this plugin the upload listener of the btnupload image, so upload() receives the URLs
     * of files the user uploads.
     */
    @Override
    public void initialize() {
        //给按钮添加点击事件
        this.addClickListeners("btnok", "btndownload", "btnresetfile");
        //事件监听
        Image uploadImage = this.getControl("btnupload");
        uploadImage.addUploadListener(this);
    }

    /**
     * The file panel stays hidden until upload() shows it for an uploaded file.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setEnable(Boolean.FALSE, "keyfields");
    }

    /**
     * The title label shows the caption of the parent view, the list that opened this dialog.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billName = getView().getParentView().getFormShowParameter().getCaption();
        final Label title = this.getView().getControl("title");
        title.setText(billName);
    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        // Keys other than the three registered in initialize fall through and do nothing.
        switch (source.getKey()) {
            //确定：导入文件数据
            case "btnok":
                this.importData();
                break;
            //下载模板
            case "btndownload":
                final CostCfgImportService service = new CostCfgImportService();
                service.downLoadTemplate(this.getView());
                break;
            //重新选择文件
            case "btnresetfile":
                this.resetFileInfo();
                break;
        }
    }

    /**
     * Clearing filepath makes importData reject the OK button until a new file is uploaded, and
     * the panels swap back to the upload state.
     */
    private void resetFileInfo() {
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setVisible(Boolean.TRUE, "uploadpanel");
    }

    private void importData() {
        String url = this.getModel().getDataEntity().getString("filepath");
        // Without an uploaded file nothing is opened and no progress form is shown.
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "CostCfgStartImportPlugin_1", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        final FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Both resources are closed when handleCostCfgImport returns, which happens before the
        // pool task runs, so the task only uses rows already parsed into lists.
        try (InputStream in = fileService.getInputStream(url)) {
            try (Workbook wb = WorkbookFactory.create(in)) {
                handleCostCfgImport(wb);
            }
        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin importData error :", e);
            updateProgress("false");
            getView().showErrorNotification(ResManager.loadKDString("引入异常，请联系管理员！", "CostCfgStartImportPlugin_2", SWC_PCS_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Ends a run by writing CostCfgImportConstants.DOUBLE_HUNDRED as progress together with the
     * given flag; saveChanges is required for the values to be stored in the page cache.
     */
    private void updateProgress(String isSuccess) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.put("issuccess", isSuccess);
        pageCache.saveChanges();
    }

    /**
     * The header maps from CostCfgExportHelper define both the expected workbook columns and,
     * later, the columns of the error workbook, so import and error export stay in the same column
     * order.
     */
    private void handleCostCfgImport(Workbook wb) {
        // 获取单据标识
        String billFormId = getBillFormId();
        // 获取薪酬成本设置主表导出字段
        Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId);
        // 获取薪酬成本设置分录导出字段
        Map<String, String> costCfgEntryHeaders = CostCfgExportHelper.getEntryExportColumnMap(costCfgHeaders, false, 0L);
        // 校验主表和分录表列表标题
        CostCfgImportValidator headerValidator = new CostCfgImportValidator();
        // A non-empty message means the headers do not match the expected columns; the method
        // stops before any rows are read or the progress form is opened.
        String errorMessage = headerValidator.validatorImportHeader(costCfgHeaders, costCfgEntryHeaders, wb);
        if (SWCStringUtils.isNotEmpty(errorMessage)) {
            this.getView().showErrorNotification(errorMessage);
            return;
        }
        // 读取第一个sheet对象
        Sheet sheetAtMain = wb.getSheetAt(0);
        // Column order for parsing follows the key order of the header map, and
        // getExcelImportRowInfo fills the passed list in place.
        List<String> costCfgMainHeaderList = new ArrayList<>(costCfgHeaders.keySet());
        List<ImportRowInfo> importMainInfoList = Lists.newArrayListWithCapacity(10);
        CostCfgImportSheetHandler.getExcelImportRowInfo(costCfgMainHeaderList, sheetAtMain, importMainInfoList);
        // Only the main sheet must contain data; an empty entry sheet is allowed through.
        if (importMainInfoList.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("解析Excel失败，第一个页签没有读取到任何数据！", "CostCfgStartImportPlugin_9", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        // 打开进度页面
        openImportProgressBar(sheetAtMain.getLastRowNum(), this.getView());
        // The entry sheet is read here, because the workbook is closed once this method returns.
        List<String> costCfgEntryHeaderList = new ArrayList<>(costCfgEntryHeaders.keySet());
        List<ImportRowInfo> importEntryDetailInfoList = Lists.newArrayListWithCapacity(10);
        // If the workbook has no second sheet, getSheetAt throws, and importData's catch records
        // the failure even though the progress form is already open.
        Sheet sheetAtEntry = wb.getSheetAt(1);
        CostCfgImportSheetHandler.getExcelImportRowInfo(costCfgEntryHeaderList, sheetAtEntry, importEntryDetailInfoList);
        // Validation, import and error export run once on a pool thread, so this method returns
        // while the modal progress form stays open; uploadErrorInfo, or the catch when the run
        // fails, ends the run by writing the final progress and success flag.
        ThreadPools.executeOnce("IMPORT_COST_CFG_EXCEL_POOL_ASYNC", () -> {
            // The task captures only billFormId, the two header maps and the parsed row lists, not
            // the workbook.
            try {
                logger.info("CostCfgStartImportPlugin handleCostCfgImport begin 1");
                //开始校验数据合法性
                logger.info("CostCfgStartImportPlugin validateImportData begin 2");
                // 校验引入数据
                final CostCfgImportValidator importValidator = new CostCfgImportValidator(importMainInfoList, importEntryDetailInfoList, billFormId);
                // The result carries the parsed data plus a log cache of per-row errors, which is
                // used both by the import and by uploadErrorInfo.
                final CostCfgImportValidatorResult result = importValidator.validateImportData();
                logger.info("CostCfgStartImportPlugin invokeDataImport begin 3");
                CostCfgImportDataOperate costCfgImportDataOperate = new CostCfgImportDataOperate(billFormId, result);
                costCfgImportDataOperate.invokeDataImport();
                //上传错误信息
                logger.info("CostCfgStartImportPlugin uploadErrorInfo begin 4");
                uploadErrorInfo(costCfgHeaders, costCfgEntryHeaders, result);
            } catch (Exception e) {
                logger.error("CostCfgStartImportPlugin handleCostCfgImport error :", e);
                updateProgress("false");
                getView().showErrorNotification(ResManager.loadKDString("引入异常，请联系管理员！", "CostCfgStartImportPlugin_2", SWC_PCS_FORMPLUGIN, new Object[0]));
            }
        });
    }

    /**
     * Log cache key 1 holds errors for main rows and key 2 holds errors for entry rows. When
     * neither has entries, the run is marked successful and no error file is built. Otherwise each
     * group becomes one sheet of a streaming workbook that is handed to
     * CostCfgImportService.flushAll.
     */
    private void uploadErrorInfo(Map<String, String> costCfgHeaders, Map<String, String> costCfgEntryHeaders, CostCfgImportValidatorResult result) {
        Map<Integer, Map<Integer, CostCfgImportLogger>> logCache = result.getLogCache();
        Map<Integer, CostCfgImportLogger> costCfgMainImportLogger = logCache.get(1);
        Map<Integer, CostCfgImportLogger> costCfgEntryImportLogger = logCache.get(2);
        if (CollectionUtils.isEmpty(costCfgMainImportLogger) && CollectionUtils.isEmpty(costCfgEntryImportLogger)) {
            updateProgress("true");
            return;
        }
        // 获取所有错误信息
        List<Map<String, Object>> costCfgErrorList = addAndConvertErrorMessage(costCfgMainImportLogger);
        List<Map<String, Object>> costCfgEntryErrorList = addAndConvertErrorMessage(costCfgEntryImportLogger);
        logger.info("CostCfgStartImportPlugin uploadErrorInfo begin 6-1");
        try (SXSSFWorkbook wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE)) {
            String costCfgSheetName = ResManager.loadKDString("成本核算设置", "CostCfgStartImportPlugin_3", SWC_PCS_FORMPLUGIN, new Object[0]);
            // Each error sheet repeats the import columns with an extra error message column in
            // front, so a user can correct the rows and import them again.
            LinkedHashMap<String, String> errorCostCfgHeaders = addExportErrorHeader(costCfgHeaders);
            SXSSFSheet costCfgSheet = createCostCfgSheet(wb, errorCostCfgHeaders, costCfgSheetName);

            LinkedHashMap<String, String> errorCostCfgEntryHeaders = addExportErrorHeader(costCfgEntryHeaders);
            String costCfgEntrySheetName = ResManager.loadKDString("成本设置类型", "CostCfgStartImportPlugin_4", SWC_PCS_FORMPLUGIN, new Object[0]);
            SXSSFSheet costCfgEntrySheet = createCostCfgSheet(wb, errorCostCfgEntryHeaders, costCfgEntrySheetName);

            logger.info("CostCfgStartImportPlugin createCostCfgSheet end 6-2");
            logger.info("CostCfgStartImportPlugin write2ExportContent begin 6-3");
            // Data rows start at row index 1 because createCostCfgSheet has already written the
            // header into row 0.
            CostExportCommonHelper.write2ExportContent(costCfgSheet, 1, costCfgErrorList, errorCostCfgHeaders);
            CostExportCommonHelper.write2ExportContent(costCfgEntrySheet, 1, costCfgEntryErrorList, errorCostCfgEntryHeaders);
            logger.info("CostCfgStartImportPlugin write2ExportContent end 6-4");
            String exportFileName = getExportErrorFileName();
            final CostCfgImportService service = new CostCfgImportService();
            service.flushAll(wb, exportFileName, getView());
            logger.info("CostCfgStartImportPlugin flushAll end 6-4");
        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin uploadErrorInfo error 6-5", e);
            // Only failures in building or flushing the error file reach this catch; the import
            // itself has already run.
            updateProgress("false");
            getView().showErrorNotification(ResManager.loadKDString("上传错误日志引入异常，请联系管理员！", "CostCfgStartImportPlugin_8", SWC_PCS_FORMPLUGIN, new Object[0]));
        }

    }

    /**
     * The parent list's caption is substituted for %s in the localized file-name pattern.
     */
    private String getExportErrorFileName() {
        IFormView parentView = this.getView().getParentView();
        String billName = parentView.getFormShowParameter().getCaption();
        return String.format(ResManager.loadKDString("%s引入错误信息", "CostCfgStartImportPlugin_5", SWC_PCS_FORMPLUGIN, new Object[0]), billName);
    }

    /**
     * The errorMessage key is inserted first so it becomes the first column. If the source map
     * also had an errorMessage key, putAll would replace its label but keep the first position.
     */
    private LinkedHashMap<String, String> addExportErrorHeader(Map<String, String> costCfgHeaders) {
        LinkedHashMap<String, String> errorCostCfgHeaders = new LinkedHashMap<>(16);
        errorCostCfgHeaders.put("errorMessage", ResManager.loadKDString("错误信息", "CostCfgStartImportPlugin_6", SWC_PCS_FORMPLUGIN, new Object[0]));
        errorCostCfgHeaders.putAll(costCfgHeaders);
        return errorCostCfgHeaders;
    }

    /**
     * Loggers are sorted by their integer key and merged per row index. The first logger for a row
     * adds the row's own data map, with its messages joined without a separator. Later loggers for
     * the same row append only messages not already contained in the text: for example, {"A","B"}
     * gives "AB", and a second logger with {"B","C"} makes it "ABC". Because the list holds the
     * same map objects, later appends show up in the returned list.
     */
    private List<Map<String, Object>> addAndConvertErrorMessage(Map<Integer, CostCfgImportLogger> costCfgImportLoggerMap) {
        List<Map<String, Object>> errorList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(costCfgImportLoggerMap)) {
            return errorList;
        }

        final Map<Integer, CostCfgImportLogger> result = new LinkedHashMap<>(costCfgImportLoggerMap.size());
        costCfgImportLoggerMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));

        Map<Integer, Map<String, Object>> errorRowMap = new HashMap<>(16);
        Iterator<Map.Entry<Integer, CostCfgImportLogger>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, CostCfgImportLogger> next = iterator.next();
            CostCfgImportLogger costCfgImportLogger = next.getValue();
            // Loggers with no row data cannot be written as a row, so they are dropped.
            if (costCfgImportLogger.getImportRowInfo() == null) {
                continue;
            }
            int rowIndex = costCfgImportLogger.getRowIndex();
            Map<String, Object> rowData = errorRowMap.get(rowIndex);
            // An empty map is treated like an unseen row, so it is added to the list as a new
            // error row.
            if (rowData == null || rowData.isEmpty()) {
                rowData = costCfgImportLogger.getImportRowInfo().getData();
                Set<String> errorMessageSet = costCfgImportLogger.getErrorMessageSet();
                String errorMessage = String.join("", errorMessageSet);
                rowData.put("errorMessage", errorMessage);
                errorList.add(rowData);
            } else {
                String lastErrorMessage = (String) rowData.get("errorMessage");
                Set<String> errorMessageSet = costCfgImportLogger.getErrorMessageSet();
                // 同一行合并错误信息，已存在的不重复追加
                String allErrorMessage = lastErrorMessage;
                for (String errorMessage : errorMessageSet) {
                    if (!allErrorMessage.contains(errorMessage)) {
                        allErrorMessage = allErrorMessage + errorMessage;
                    }
                }
                rowData.put("errorMessage", allErrorMessage);
            }
            errorRowMap.put(rowIndex, rowData);
        }
        return errorList;
    }


    /**
     * Assumes the dialog was opened from a list view; any other parent fails this cast with a
     * ClassCastException.
     */
    private String getBillFormId() {
        IFormView parentView = this.getView().getParentView();
        IListView listView = (IListView) parentView;
        return listView.getBillFormId();
    }

    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String sheetName) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // A window of -1 keeps every row of this sheet in memory instead of flushing old rows to
        // disk, overriding the window size the workbook was created with.
        sheet.setRandomAccessWindowSize(-1);
        CostExportCommonHelper.write2ExportHead(sheet, costCfgHeaders);
        return sheet;
    }

    /**
     * Progress is seeded before the form is shown. The modal form receives this page's id, and its
     * close callback uses the action id that closedCallBack checks.
     */
    private void openImportProgressBar(int totalSize, IFormView view) {
        updateProgress(totalSize, view);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("pcs_costcfgimportprog");
        IListView listView = (IListView) view.getParentView();
        String costCfgName = listView.getFormShowParameter().getCaption();

        para.setCustomParam("title", ResManager.loadKDString("{0}引入进度", "CostCfgStartImportPlugin_7", SWC_PCS_FORMPLUGIN,
                new Object[]{costCfgName}));

        para.getOpenStyle().setShowType(ShowType.Modal);
        String pageId = view.getPageId();
        para.setCustomParam("pageId", pageId);
        para.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgimportprog"));
        view.showForm(para);
    }


    private void updateProgress(int totalSize, IFormView view) {
        SWCPageCache pageCache = new SWCPageCache(view);
        // A main sheet whose last row index is 0 or less starts at the finished value; any larger
        // value starts at zero.
        if (totalSize <= 0) {
            pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        } else {
            pageCache.put("progress", CostCfgImportConstants.DOUBLE_ZERO);
        }
        pageCache.saveChanges();
    }


    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used. The file name is the text after the last slash, so
        // ".../dir/cfg.xlsx" gives "cfg.xlsx", and a URL without a slash is kept whole because
        // lastIndexOf returns -1.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, "filepanel");
            view.setVisible(Boolean.FALSE, "uploadpanel");
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue("filepath", url);
            logger.info("** costcfgimport upload url **" + url);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // If the progress form closes without return data, the dialog stays open and nothing is
        // passed back.
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        if ("pcs_costcfgimportprog".equals(actId)) {
            final Map<String, String> returnData = (Map<String, String>) returnDataObj;
            final String isSuccess = returnData.get("issuccess");
            // Only a successful run closes the dialog and forwards the progress form's map to the
            // list; on failure the dialog stays open so another file can be chosen.
            if ("true".equals(isSuccess)) {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
