/*
 * Drives a dialog that gathers the parameters for generating cost allocation details and hands
 * them back to the view that opened it. The layout depends on the parent view. If the parent is a
 * list whose bill form is pcs_allottask, the user picks an org and a calculation task. Otherwise
 * the user picks a generation strategy and, for strategy "2", salary files, and the task id comes
 * from the custom param calTaskId. The btnok click checks the task's allocation records and
 * existing details, then transferDataView builds the return map and closes the view, and
 * beforeClosed forwards the map to the parent. When validation answers with code "1", a modal
 * result form opens instead, and closedCallBack either returns an isChange map or continues into
 * transferDataView.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 * Description: 生成分摊明细界面（生成方案）
 */
public class CostAllotGenerateSchemePlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CostAllotGenerateSchemePlugin.class);
    /**
     * Keys of the confirm button and of the form fields; the same strings are used as model
     * property names when reading the data entity and when matching event property names.
     */
    private static final String BTN_OK = "btnok";
    public static final String  KEY_CALTASK = "caltask";
    private static final String KEY_ORG = "org";
    private static final String KEY_GENERATESTRATEGY = "generatestrategy";
    private static final String KEY_SALARYFILE = "salaryfile";

    @Override
    public void initialize(){
        // The custom params carry an entity number and a permission item id, the same id later
        // passed to the permission helper in beforeF7Select; cacheFormShowParameter stores the
        // altered show parameter so later requests of this view see these params.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber","pcs_allotdetail");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void beforeBindData(EventObject args) {
        //是否从分摊任务界面进入本界面
        Boolean flag = this.isCostAllotTaskView();
        // Task-view mode shows and enables org and caltask and hides the strategy and salary file
        // fields; the other mode does the reverse, so only one group of inputs is active and
        // required at a time.
        this.getView().setVisible(flag, KEY_CALTASK, KEY_ORG);
        this.getView().setVisible(!flag, KEY_GENERATESTRATEGY, KEY_SALARYFILE);
        this.getView().setEnable(flag, KEY_CALTASK,KEY_ORG);
        this.getView().setEnable(!flag, KEY_GENERATESTRATEGY);
        FieldEdit calTask = this.getView().getControl(KEY_CALTASK);
        calTask.setMustInput(flag);
        FieldEdit org = this.getView().getControl(KEY_ORG);
        org.setMustInput(flag);
        //非分摊任务进入时，生成策略必录
        FieldEdit strategy = this.getView().getControl(KEY_GENERATESTRATEGY);
        strategy.setMustInput(!flag);

        // This must run after the setVisible calls above, so the strategy decides the salary file
        // field's visibility.
        this.setSalaryFileKeyStatus();
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // Clicks on generatestrategy reach click, but only btnok is handled there; strategy
        // changes are handled through propertyChanged instead.
        this.addClickListeners(BTN_OK, KEY_GENERATESTRATEGY);
        BasedataEdit salaryfileEdit = this.getView().getControl(KEY_SALARYFILE);
        // All three basedata lookups send their before-select events to this plugin, where
        // beforeF7Select branches on the field name.
        salaryfileEdit.addBeforeF7SelectListener(this);
        BasedataEdit calTaskEdit = this.getView().getControl(KEY_CALTASK);
        calTaskEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl(KEY_ORG);
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String key = property.getName();
        // A strategy change re-evaluates the salary file field; an org change may clear the
        // calculation task, because the task lookup is filtered by org.
        switch (key) {
            case KEY_GENERATESTRATEGY:
                this.setSalaryFileKeyStatus();
                break;
            case KEY_ORG:
                ChangeData[] changeSet = args.getChangeSet();
                //org
                Object oldValue = changeSet[0].getOldValue();
                Object newValue = changeSet[0].getNewValue();
                // Picking the same org again keeps the chosen task; only a real change clears
                // caltask, so a task from another org cannot stay selected.
                if(!SWCObjectUtils.equals(newValue,oldValue)){
                    this.getModel().setValue(KEY_CALTASK,"");
                    // Refreshes the control so the cleared task is shown right away.
                    this.getView().updateView(KEY_CALTASK);
                }
                break;
            default: break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent args) {
        //将返回数据传回父页面
        Object returnData = this.getView().getReturnData();
        // Return data is set only by transferDataView or closedCallBack; when the dialog is closed
        // without confirming, it is null and nothing is sent to the parent.
        if(returnData != null){
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each branch either cancels the lookup after a notification or adds custom filters to it;
        // the log at the end records the field key and the final filters.
        long currUserId = RequestContext.get().getCurrUserId();
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case KEY_SALARYFILE:
                // The salary file lookup reads the task id from the show parameter, not from the
                // caltask field, since the salary file field is only shown when that field is
                // hidden.
                long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
                // A zero task id blocks the lookup with an error notification instead of opening
                // an unfiltered list.
                if(calTaskId == 0L){
                    String message = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u85aa\u8d44\u6838\u7b97\u4efb\u52a1\u3002","CostAllotGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    event.setCancel(true);
                    return;
                }
                // Only files returned for the task can be chosen; an empty result cancels the
                // lookup with a tip rather than opening an empty list.
                List<Long> salaryFileList = CostAllotDetailHelper.getFileIdsByTask(calTaskId);
                if(salaryFileList.isEmpty()){
                    String message = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u4efb\u52a1\u4e0b\u6ca1\u6709\u7b26\u5408\u751f\u6210\u5206\u644a\u660e\u7ec6\u7684\u85aa\u8d44\u6863\u6848\u3002","CostAllotGenerateSchemePlugin_2", "swc-pcs-formplugin",new Object[0]);
                    this.getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                // The number of selectable files is stored in the page cache under salaryFileCount
                // as a string.
                this.getView().getPageCache().put("salaryFileCount", String.valueOf(salaryFileList.size()));
                QFilter idFilter = new QFilter("id", QCP.in, salaryFileList);
                event.addCustomQFilter(idFilter);
                break;
            case KEY_CALTASK:
                //查询选定组织的薪资核算任务
                long orgId = this.getModel().getDataEntity().getLong(KEY_ORG + ".id");
                if(orgId == 0){
                    String message = ResManager.loadKDString("\u8bf7\u586b\u5199\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u3002","CostAllotGenerateSchemePlugin_3", "swc-pcs-formplugin",new Object[0]);
                    this.getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                // Tasks are limited to the chosen org, and a user data rule filter is added on top
                // when the permission helper returns one.
                QFilter orgFilter = new QFilter("org.id", QCP.equals,orgId);
                event.addCustomQFilter(orgFilter);
                QFilter calTaskFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,"1ANC8T4UC434","pcs_allottask","caltask","47150e89000000ac");
                logger.info("costAllotGenerate salaryFile:"+ JSON.toJSONString(calTaskFilter));
                if (calTaskFilter != null) {
                    event.addCustomQFilter(calTaskFilter);
                }
                break;
            case KEY_ORG:
                //按权限项过滤可选的算发薪管理组织
                Set<Long> payRollCalSet = SWCPermissionServiceHelper.getPayrollCalSetByPermItem("1ANC8T4UC434","pcs_allottask","47150e89000000ac");
                logger.info("costAllotGenerate org payRollCalSet:"+ JSON.toJSONString(payRollCalSet));
                if(payRollCalSet != null){
                    QFilter payRollCalFilter = new QFilter("id", QCP.in, payRollCalSet);
                    event.addCustomQFilter(payRollCalFilter);
                }
                break;
            default:break;
        }
        logger.info("CostAllotGenerateSchemePlugin beforeF7Select fieldKey :" + fieldKey +"; CustomFilters :" + event.getCustomQFilters());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if (BTN_OK.equals(clkKey)) {
            Boolean flag = this.isCostAllotTaskView();
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            DynamicObjectCollection salaryFileCollection = this.getView().getModel().getDataEntity().getDynamicObjectCollection(KEY_SALARYFILE);
            String strategy = this.getView().getModel().getDataEntity().getString(KEY_GENERATESTRATEGY);
            // getLong yields 0 when caltask is empty, which happens outside task-view mode; the
            // task id then falls back to the calTaskId custom param.
            Long calTaskId = dynamicObject.getLong("caltask.id");
            if(calTaskId.longValue() == 0L){
                calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
            }
            String calTaskName = dynamicObject.getString("caltask.name");
            DynamicObject costAllotObj = CostAllotHelper.queryCostAllotByCalTaskId(calTaskId);
            // An allocation record for the task with costtaskstatus "2" stops processing here,
            // before any other check.
            if (costAllotObj != null && "2".equals(costAllotObj.getString("costtaskstatus"))){
                //核算任务正在计算中
                this.getView().showErrorNotification(ResManager.loadKDString("\u6838\u7b97\u4efb\u52a1{0}\u6b63\u5728\u8ba1\u7b97\u4e2d\u3002","CostAllotGenerateSchemePlugin_8", "swc-pcs-formplugin",new Object[]{calTaskName}));
                return;
            }
            if(flag){
                //从分摊任务界面进入时，校验组织和核算任务
                AppCache.get("pcs").put(String.format("isdetailtermination_%s", calTaskId), "false");
                String org = dynamicObject.getString("org");
                if(SWCStringUtils.isEmpty(org)){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u7b97\u53d1\u85aa\u7ba1\u7406\u7ec4\u7ec7\u3002","CostAllotGenerateSchemePlugin_3", "swc-pcs-formplugin",new Object[0]));
                    // After each failed check the model is marked as changed and the click ends
                    // without returning data.
                    this.getModel().setDataChanged(true);
                    return;
                }
                String caltask = dynamicObject.getString("caltask");
                if(SWCStringUtils.isEmpty(caltask)){
                    this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u85aa\u8d44\u6838\u7b97\u4efb\u52a1\u3002","CostAllotGenerateSchemePlugin_1", "swc-pcs-formplugin",new Object[0]));
                    this.getModel().setDataChanged(true);
                    return;
                }
            }else{
                // Strategy "2" means the user selects salary files, so at least one file row is
                // required.
                boolean costGenerateFlag = SWCStringUtils.equals("2", strategy);
                if (costGenerateFlag
                        && CollectionUtils.isEmpty(salaryFileCollection)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u85aa\u8d44\u6863\u6848\u3002","CostAllotGenerateSchemePlugin_5", "swc-pcs-formplugin",new Object[0]));
                    this.getModel().setDataChanged(true);
                    return;
                }
                //所选薪资档案中，至少有一个生成了分摊结构
                if ( costGenerateFlag
                        && !CollectionUtils.isEmpty(salaryFileCollection) ) {
                    // Ids are taken from the fbasedataid of each multi-basedata row; an empty
                    // setup array means none of the selected files has an allocation structure for
                    // the task.
                    List<Long> mulSalaryFileList = new ArrayList<>(salaryFileCollection.size());
                    for(DynamicObject row : salaryFileCollection){
                        DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                        Long baseDataId = baseDataObj.getLong("id");
                        mulSalaryFileList.add(baseDataId);
                    }
                    DynamicObject[] costSetupArr = CostAllotHelper.queryCostSetUpArr(calTaskId, mulSalaryFileList);
                    if(ArrayUtils.isEmpty(costSetupArr)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u85aa\u8d44\u6863\u6848\u5747\u672a\u751f\u6210\u5206\u644a\u7ed3\u6784\uff0c\u4e0d\u80fd\u751f\u6210\u5206\u644a\u660e\u7ec6\u3002","CostAllotGenerateSchemePlugin_7", "swc-pcs-formplugin",new Object[0]));
                        this.getModel().setDataChanged(true);
                        return;
                    }
                }
            }

            logger.info("queryCostAllocationByCalTaskId begin 1-1");
            // A second record is looked up for the task; if one exists and its costtaskstatus is
            // anything but "1", the error names the task. A missing record passes.
            DynamicObject costAllocationObj = CostAllocationHelper.queryCostAllocationByCalTaskId(calTaskId);
            logger.info("queryCostAllocationByCalTaskId end 1-2");
            if (costAllocationObj != null && !SWCStringUtils.equals("1" , costAllocationObj.getString("costtaskstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u6838\u7b97\u4efb\u52a1{0}\u6ca1\u6709\u751f\u6210\u5206\u644a\u7ed3\u6784\u3002","CostAllotGenerateSchemePlugin_4", "swc-pcs-formplugin",new Object[]{calTaskName}));
                return;
            }
            //校验分摊明细
            CostAllotValidateResult costAllotValidateResult
                    = new CostAllotValidateResult(false,"");
            AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
            logger.info("validateCostAllotDetail begin 1-3");
            costAllotValidateResult = allotDetailHelper.validateCostAllotDetail(calTaskId,costAllotValidateResult);
            logger.info("validateCostAllotDetail end 1-4");
            if(costAllotValidateResult.isFlag()){
                //结果码为1时弹出操作结果提示框，否则提示错误信息
                if(SWCStringUtils.equals("1" , costAllotValidateResult.getCode())){
                    this.showSetupIsChangedTipDialog();
                } else {
                    String message = costAllotValidateResult.getMessage();
                    if(SWCStringUtils.isNotEmpty(message)){
                        this.getView().showErrorNotification(message);
                    }
                }
                return;
            }
            //校验通过，返回生成参数
            logger.info("transferDataView begin 1-5");
            // All checks passed, so the generation parameters are built and the dialog closes.
            this.transferDataView();
            logger.info("transferDataView end 1-6");

        }
    }

    private void transferDataView(){
        // Mode and task id are worked out again in the same way as in click, because
        // closedCallBack also calls this method.
        Boolean flag = this.isCostAllotTaskView();
        DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
        Long calTaskId = dynamicObject.getLong("caltask.id");
        if(calTaskId.longValue() == 0L){
            calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        }
        Map<String, Object> map = new HashMap<String, Object>(16);
        // The task id is stored as a string, while calpersoncount is stored as an int.
        map.put("caltaskid", String.valueOf(calTaskId));
        //返回时填充calpersoncount
        int calPersonCount = 0;
        String strategy = this.getView().getModel().getDataEntity().getString("generatestrategy");
        map.put(KEY_GENERATESTRATEGY, strategy);
        List<Long> salaryFileList = new ArrayList<Long>(10);

        if(flag){
            logger.info("getFileIdsByTask begin 1-7");
            // In task-view mode every file of the task counts, and no salaryfile list is put into
            // the map.
            salaryFileList = CostAllotDetailHelper.getFileIdsByTask(calTaskId);
            logger.info("getFileIdsByTask end 1-8");
            if(salaryFileList.isEmpty()){
                String message = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u4efb\u52a1\u4e0b\u6ca1\u6709\u7b26\u5408\u751f\u6210\u5206\u644a\u660e\u7ec6\u7684\u85aa\u8d44\u6863\u6848\u3002","CostAllotGenerateSchemePlugin_6", "swc-pcs-formplugin",new Object[0]);
                this.getView().showErrorNotification(message);
                return;
            }
            calPersonCount = salaryFileList.size();
        }else {
            DynamicObjectCollection salaryFileCollection = this.getView().getModel().getDataEntity().getDynamicObjectCollection(KEY_SALARYFILE);
            // For strategy "2", only selected files whose iscurrentversion is true are kept. For
            // example, if three rows are selected and one is not current, the list has two ids and
            // calpersoncount is 2.
            if(SWCStringUtils.equals("2", strategy) && !CollectionUtils.isEmpty(salaryFileCollection)) {
                //选中的当前版本薪资档案
                for(DynamicObject row : salaryFileCollection){
                    DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                    if(baseDataObj.getBoolean("iscurrentversion")){
                        Long baseDataId = baseDataObj.getLong("id");
                        salaryFileList.add(baseDataId);
                    }
                }
                map.put(KEY_SALARYFILE, salaryFileList);
                calPersonCount = salaryFileList.size();
            }else{
                //按核算任务取薪资档案
                salaryFileList = CostAllotDetailHelper.getFileIdsByTask(calTaskId);
                if(salaryFileList.isEmpty()){
                    String message = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u4efb\u52a1\u4e0b\u6ca1\u6709\u7b26\u5408\u751f\u6210\u5206\u644a\u660e\u7ec6\u7684\u85aa\u8d44\u6863\u6848\u3002","CostAllotGenerateSchemePlugin_6", "swc-pcs-formplugin",new Object[0]);
                    this.getView().showErrorNotification(message);
                    return;
                }
                // 生成策略为3时，排除已生成分摊明细的薪资档案
                if(SWCStringUtils.equals("3", strategy)){
                    // For strategy "3", removeAll drops ids that already have details. For
                    // example, task files [11,12,13] minus existing [12] gives [11,13], so the
                    // count is 2. If nothing is left, an error is shown and no data is returned.
                    List<Long> existedSalaryFileIdList = AllotDetailHelper.getExistSalaryFileIds(calTaskId);
                    salaryFileList.removeAll(existedSalaryFileIdList);
                    if(salaryFileList.isEmpty()){
                        String message = ResManager.loadKDString("\u5f53\u524d\u6838\u7b97\u4efb\u52a1\u4e0b\u6ca1\u6709\u7b26\u5408\u751f\u6210\u5206\u644a\u660e\u7ec6\u7684\u85aa\u8d44\u6863\u6848\u3002","CostAllotGenerateSchemePlugin_6", "swc-pcs-formplugin",new Object[0]);
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                calPersonCount = salaryFileList.size();
            }
        }
        map.put("calpersoncount", calPersonCount);
        this.getView().setReturnData(map);

        // Closing triggers beforeClosed, which forwards this map to the parent view.
        this.getView().close();
    }

    /**
     * 显示操作结果提示框
     *
     */
    private void showSetupIsChangedTipDialog() {
        List<String> calTaskList = new ArrayList<String>(1);
        // The task name comes from the caltask field, or from the calTaskName custom param when
        // that field is empty, as it is outside task-view mode.
        String calTaskName = this.getModel().getDataEntity().getString("caltask.name");
        if (SWCStringUtils.isEmpty(calTaskName)) {
            calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        }
        calTaskList.add(calTaskName);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        // The result form receives a list holding this one task name under costcaltask.
        parameter.setCustomParam("costcaltask", calTaskList);
        // 操作结果
        parameter.setFormId("pcs_allotoperationresult");
        // The action id equals the form id, and closedCallBack matches on it to handle the user's
        // choice.
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_allotoperationresult"));

        this.getView().showForm(parameter);
    }

    private void setSalaryFileKeyStatus(){
        // Strategy "2" alone makes the salary file field enabled, visible and required; any other
        // value, including empty, turns all three off.
        String strategy = this.getView().getModel().getDataEntity().getString(KEY_GENERATESTRATEGY);
        Boolean flag = SWCStringUtils.equals("2", strategy);// 2：选择薪资档案
        this.getView().setEnable(flag, KEY_SALARYFILE);
        this.getView().setVisible(flag, KEY_SALARYFILE);
        //必录
        FieldEdit salaryFile = this.getView().getControl(KEY_SALARYFILE);
        salaryFile.setMustInput(flag);
    }

    private Boolean isCostAllotTaskView() {
        //是否从分摊任务界面进入本界面
        IFormView parentView = this.getView().getParentView();
        Boolean flag = Boolean.FALSE;
        if(parentView instanceof ListView){
            String billFormId = ((ListView)parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
        }
        return flag;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        // A null return means the result form was closed without a choice, so this dialog stays
        // open and returns nothing.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            // 分摊任务-生成分摊明细-操作结果提示框
            case "pcs_allotoperationresult" :
                if (returnData instanceof Map){
                    // The radiogroupfield value is read from the returned map; any value other
                    // than "1", including null, falls through to transferDataView.
                    Map<String, Object> map = (Map<String, Object>)returnData;
                    String radiogroupfield = (String)map.get("radiogroupfield");
                    //选择1时，通知父页面分摊结构已变更并关闭
                    if(SWCStringUtils.equals("1", radiogroupfield)){
                        Map<String, Object> resultMap = new HashMap<String, Object>(16);
                        // This map carries only isChange, not the generation parameters, so the
                        // parent receives a different return shape in this case.
                        resultMap.put("isChange", "true");
                        this.getView().setReturnData(resultMap);
                        this.getView().close();
                        return;
                    }
                    // 否则继续返回生成参数
                    this.transferDataView();
                }
                break;
            default: break;
        }
    }
}
