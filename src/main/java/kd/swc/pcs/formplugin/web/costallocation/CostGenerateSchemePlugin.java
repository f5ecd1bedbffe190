/*
 * Runs a dialog opened from a parent list. The user picks a payroll calculation task, a generation
 * strategy and, optionally, salary files, and on OK the dialog returns generation parameters to
 * the parent before closing. beforeBindData can preset and hide the task. The two F7 lookups
 * narrow the choices by task participants, cost adaption maps and permission data rules.
 * propertyChanged clears a task that has no cost adapter. The click handler checks the task status
 * and resets a cache flag. generateCostSetUp then validates the input and builds the map. The page
 * cache entry "salaryFileCount" links the two parts: the salary-file F7 writes it and generation
 * reads it.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * return Map<String, Object> include calTaskId
 */
public class CostGenerateSchemePlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    /**
     * Used only at the end of beforeF7Select, to log the field key and the custom filters added to
     * the lookup.
     */
    private static final Log logger = LogFactory.getLog(CostGenerateSchemePlugin.class);
    private static final String BTN_OK = "btnok";
    public static final String KEY_SALARYFILE = "salaryfile";
    public static final String KEY_CALTASK = "caltask";

    @Override
    public void initialize() {
        // Both custom parameters are set before cacheFormShowParameter so that the cached show
        // parameter carries them. The same entity number and permission item id appear again in
        // the salary-file data rule filter.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pcs_costsetuprst");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 父列表不是成本分摊列表时，隐藏核算任务并使用传入的核算任务
        String billFormId = ((ListView) this.getView().getParentView()).getBillFormId();
        if (!"pcs_costallocation".equals(billFormId)) {
            this.getView().setVisible(false, "caltask");

            // 设置核算任务
            this.getModel().setValue("caltask", this.getView().getFormShowParameter().getCustomParam("calTaskId"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给控件添加事件
        this.addClickListeners(BTN_OK);

        // 薪资档案
        BasedataEdit salaryFile = this.getView().getControl(KEY_SALARYFILE);
        // Both lookups register this plugin as their listener, so beforeF7Select receives both and
        // switches on the property name.
        salaryFile.addBeforeF7SelectListener(this);

        // 薪资核算任务
        BasedataEdit salaryTask = this.getView().getControl(KEY_CALTASK);
        salaryTask.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // A new map is built on every click, but only the OK path passes it to generateCostSetUp
        // to be filled and returned.
        Map<String, Object> returnData = new HashMap<>(16);
        if (BTN_OK.equals(clkKey)) {
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            Long calTaskId = dynamicObject.getLong("caltask.id");
            String calTaskName = dynamicObject.getString("caltask.name");
            DynamicObject costAllocationObj = CostAllocationHelper.queryCostAllocationByCalTaskId(calTaskId);
            // Only status "2" blocks generation. Any other status, or a task with no cost
            // allocation record, goes on.
            if (costAllocationObj != null && "2".equals(costAllocationObj.getString("costtaskstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("核算任务{0}正在计算中。", "CostGenerateSchemePlugin_4", "swc-pcs-formplugin", new Object[]{calTaskName}));
                return;
            }
            // The termination flag for this task is reset in the "pcs" app cache only once the
            // status check has passed, so a stop requested for a running task is kept. For task id
            // 100 the key is "istermination_100".
            AppCache.get("pcs").put(String.format("istermination_%s", calTaskId), "false");
            generateCostSetUp(returnData);
        }
    }

    /**
     * 校验核算任务、生成策略和薪资档案，通过后将生成参数返回父页面并关闭
     */
    private void generateCostSetUp(Map<String, Object> returnData) {
        DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
        long calTaskId = dynamicObject.getLong("caltask.id");
        // A zero id means no task was chosen, so generation stops here before any task-based query
        // runs.
        if (calTaskId == 0) {
            String message = ResManager.loadKDString("请选择薪资核算任务。", "CostGenerateSchemePlugin_6", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        String generateStrategy = dynamicObject.getString("generatestrategy");
        if (generateStrategy == null || generateStrategy.isEmpty()) {
            String message = ResManager.loadKDString("请选择生成策略。", "CostGenerateSchemePlugin_0", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        // 判断核算任务的计算规则中是否存在参与成本分摊的薪酬项目
        Map<Long, DynamicObject> costSalaryItemMap = CostAllotHelper.getCostSalaryItemMapByCalTaskId(calTaskId);
        if (costSalaryItemMap.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("计算规则中无参与成本分摊的薪酬项目，无法生成分摊结构。", "CostGenerateSchemePlugin_7", "swc-pcs-business", new Object[0]));
            return;
        }
        List<Long> salaryFileList;
        // 从界面取得的薪资档案列表，如果没有选中薪资档案，则从参与计算人员中取薪资档案列表
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("salaryfile");
        // Only the salary-file F7 writes this entry, and it stores the number of participants of
        // the task, not the number of files picked. For example, with 50 participants and 3 files
        // picked, salaryFileIdList has 3 ids and salaryFileCount is 50.
        String salaryFileCount = this.getView().getPageCache().get("salaryFileCount");
        if (!rows.isEmpty()) {
            List<Long> mulSalaryFileList = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                // Each row of the multi-select collection holds the chosen file under fbasedataid,
                // and only its id is kept.
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                Long baseDataId = baseDataObj.getLong("id");
                mulSalaryFileList.add(baseDataId);
            }
            salaryFileList = mulSalaryFileList;
        } else {
            // With no files picked, every participant file of the task is used, and the count is
            // recomputed to match.
            salaryFileList = CalPersonHelper.getFileIdsByTask(calTaskId);
            salaryFileCount = String.valueOf(salaryFileList.size());
        }
        // This first check catches a task with no participant files before the strategy filter
        // runs.
        if (salaryFileList.isEmpty()) {
            String message = ResManager.loadKDString("没有可以操作的数据。", "CostGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        // 生成策略为3时
        if ("3".equals(generateStrategy)) {
            // 如果已存在薪资档案的分摊结构，则剔除不生成
            List<Long> existedSalaryFileIdList = CostSetUpHelper.getExistSalaryFileIds(calTaskId, false);
            salaryFileList.removeAll(existedSalaryFileIdList);
        }
        if (salaryFileList.isEmpty()) {
            String message = ResManager.loadKDString("没有可以操作的数据。", "CostGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        // These four keys are what the parent reads from the returned map, including the key
        // spelled "generatesStrategy".
        returnData.put("calTaskId", calTaskId);
        returnData.put("salaryFileIdList", salaryFileList);
        returnData.put("generatesStrategy", generateStrategy);
        returnData.put("salaryFileCount", Integer.valueOf(salaryFileCount));

        // Closing fires beforeClosed, which finds this return data and hands it to the parent.
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The return data is null when the dialog closes without a successful OK, and then nothing
        // is passed to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // The current user id is only used to fetch the data-rule filters for both lookups.
        long currUserId = RequestContext.get().getCurrUserId();

        switch (fieldKey) {
            // 薪资档案
            case KEY_SALARYFILE:
                // 增加核算任务过滤，并按权限增加数据规则过滤
                long calTaskId = this.getView().getModel().getDataEntity().getLong("caltask.id");

                if (calTaskId == 0) {
                    String message = ResManager.loadKDString("请先选择核算任务。", "CostGenerateSchemePlugin_2", "swc-pcs-formplugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    event.setCancel(true);
                    return;
                }
                // 薪资档案需过滤
                List<Long> salaryFileList = CalPersonHelper.getFileIdsByTask(calTaskId);
                if (salaryFileList.isEmpty()) {
                    String message = ResManager.loadKDString("没有可以操作的数据。", "CostGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[0]);
                    this.getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                // 在页面缓存薪资档案数量
                this.getView().getPageCache().put("salaryFileCount", String.valueOf(salaryFileList.size()));
                QFilter idFilter = new QFilter("id", "in", salaryFileList);
                // A null data rule adds no extra condition, and then only the participant id
                // filter applies.
                QFilter salaryFileFilter = SWCPermissionServiceHelper
                        .getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costsetuprst", KEY_SALARYFILE, "47150e89000000ac");
                if (salaryFileFilter != null) {
                    idFilter.and(salaryFileFilter);
                }
                event.addCustomQFilter(idFilter);
                break;
            //  薪资核算任务
            case KEY_CALTASK:
                // The query takes cost adaption maps whose mapping object is the payroll group and
                // whose status is "C". Their source values are used as payroll group version ids.
                SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costadaptionmap");
                QFilter filter = new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP)
                        .and(new QFilter("status", "=", "C"));
                DynamicObject[] adaptionMaps = helper.query("source", new QFilter[]{filter});
                List<Long> payrollGroupVid = Arrays.stream(adaptionMaps).map(o -> o.getLong("source")).collect(Collectors.toList());
                QFilter taskFilter = new QFilter("payrollgroupv.id", "in", payrollGroupVid);
                // Tasks with no calculation persons are left out of the lookup, so no chosen task
                // can fail the participant checks for want of persons.
                taskFilter.and(new QFilter("calpersoncount", ">", 0));
                // When the permission set is null, no org condition is added. Otherwise tasks are
                // limited to the orgs in the set.
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434",
                        "pcs_costallocation",
                        "47150e89000000ac");
                if (payRollCalSet != null) {
                    QFilter payRollCalFilter = new QFilter("org.id", "in", payRollCalSet);
                    taskFilter.and(payRollCalFilter);
                }
                QFilter calTaskFilter = SWCPermissionServiceHelper
                        .getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costallocation", KEY_CALTASK, "47150e89000000ac");
                if (calTaskFilter != null) {
                    taskFilter.and(calTaskFilter);
                }
                event.addCustomQFilter(taskFilter);
                break;
            default:break;
        }
        // The log runs for every field key, including ones with no filter. Cancelled salary-file
        // lookups return earlier and are not logged.
        logger.info("CostGenerateSchemePlugin beforeF7Select fieldKey :" + fieldKey + "; CustomFilters :" + event.getCustomQFilters());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("caltask".equals(propName)) {
            // Only the first change entry is examined. Clearing the field gives a null new value
            // and ends the handler.
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            long calTaskId = newValue.getLong("id");
            // A task whose payroll group maps to no cost adapter cannot be used, so the task is
            // cleared after the error message.
            Long costAdapterId = CostCommonHelper.queryCostAdapterIdByCalTaskId(calTaskId);
            if (costAdapterId == null) {
                String message = ResManager.loadKDString("核算任务所属薪资核算组没有匹配的人力成本维度方案，无法生成分摊结构。", "CostGenerateSchemePlugin_5", "swc-pcs-formplugin", new Object[0]);
                this.getView().showErrorNotification(message);
                IDataModel model = this.getModel();
                // The field is reset between beginInit and endInit, so the clear is applied as an
                // initialization change and the user must choose another task.
                model.beginInit();
                getView().getModel().setValue("caltask", null);
                model.endInit();
            }
        }
    }
}
