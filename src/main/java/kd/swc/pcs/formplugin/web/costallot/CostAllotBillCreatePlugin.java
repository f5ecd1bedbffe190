/*
 * A dialog plugin that collects the inputs for generating cost allocation bills and hands them to
 * CostBuildAllotBillService. On binding, it sets the date range to wide default bounds, sets the
 * org to the request's org and hides the task and date-range fields. Property changes then show or
 * hide those fields by caltaskaccord, fill splitbillrule from the chosen cost adaption, and clear
 * both when the org changes. The org, costadaption and caltask pickers get permission, data-rule
 * and country/org filters, and caltask can only open once a costadaption is set. On OK, it checks
 * permission, org and costadaption, packages the values, builds the bills and, on success,
 * notifies and refreshes the parent before closing.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 生成分摊单
 */
public class CostAllotBillCreatePlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(CostAllotBillCreatePlugin.class);

    private static final String BTN_OK = "btnok";

    private static final String CAL_TASK = "caltask";

    private static final String DATE_RANGE_FIELD = "daterangefield";

    /**
     * The four caltaskaccord codes. "0" hides both fields; "1" and "2" show only the date range;
     * "3" shows only the task picker, and packageValue sends no dates for it.
     */
    private static final String CAL_TASK_ACCORD_ZERO = "0";

    private static final String CAL_TASK_ACCORD_ONE = "1";

    private static final String CAL_TASK_ACCORD_TWO = "2";

    private static final String CAL_TASK_ACCORD_THREE = "3";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The date bounds and org are written into the model here so they are present when the
        // form first binds.
        this.initDateRangeFieldValue();
        // Both fields start hidden, the same state as accord "0". setVisibleByCalTaskAccord runs only
        // when caltaskaccord changes.
        this.getView().setVisible(Boolean.FALSE, new String[] { CAL_TASK, DATE_RANGE_FIELD });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok reaches click; the three base-data fields below send their picker events to
        // beforeF7Select through this listener.
        this.addClickListeners(new String[]{BTN_OK});
        BasedataEdit costAdaptionBaseEdit = getView().getControl("costadaption");
        costAdaptionBaseEdit.addBeforeF7SelectListener(this);
        BasedataEdit calTaskBaseEdit = getView().getControl("caltask");
        calTaskBaseEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        switch(propertyName) {
            case "caltaskaccord" :
                // Only the first entry of the change set is read, so one row's new value drives
                // the handling.
                this.setVisibleByCalTaskAccord(changeData[0]);
                break;
            case "costadaption" :
                this.setSplitBillRuleByAdaption(changeData[0]);
                break;
            case "org" :
                // setSplitBillRuleByAdaption returns early on a null adaption and leaves the rule
                // as it was, so splitbillrule is cleared here explicitly as well.
                getView().getModel().setValue("costadaption", null);
                getView().getModel().setValue("splitbillrule", null);
                break;
            default:
                break;
        }
    }

    /**
     * 根据成本维度方案设置分摊服务规则
     * @param changeData changeData
     */
    private void setSplitBillRuleByAdaption(ChangeData changeData) {
        DynamicObject costAdaption = (DynamicObject) changeData.getNewValue();
        // Clearing the adaption leaves splitbillrule untouched.
        if (costAdaption == null) {
            return;
        }
        long costAdaptionId = costAdaption.getLong("id");
        // A rule is looked up by adaption id. When none exists the field is set to null, so a rule
        // from an earlier adaption does not stay behind.
        DynamicObject splitBillRuleDy = CostSplitHelper.getSplitBillRuleByAdaptionId(costAdaptionId);
        if (splitBillRuleDy != null) {
            long splitBillRuleDyId = splitBillRuleDy.getLong("id");
            getView().getModel().setValue("splitbillrule", splitBillRuleDyId);
        } else {
            getView().getModel().setValue("splitbillrule", null);
        }
    }

    /**
     * 根据分摊任务依据切换日期范围与分摊任务的显示
     * @param changeData changeData
     */
    private void setVisibleByCalTaskAccord(ChangeData changeData) {
        String calTaskAccord = (String) changeData.getNewValue();
        // Any value other than "0" to "3" falls to default and keeps the current visibility.
        switch(calTaskAccord) {
            case CAL_TASK_ACCORD_ZERO :
                this.getView().setVisible(Boolean.FALSE, new String[] { CAL_TASK });
                this.getView().setVisible(Boolean.FALSE, new String[] { DATE_RANGE_FIELD });
                break;
            case CAL_TASK_ACCORD_ONE :
            case CAL_TASK_ACCORD_TWO :
                this.getView().setVisible(Boolean.FALSE, new String[] { CAL_TASK });
                this.getView().setVisible(Boolean.TRUE, new String[] { DATE_RANGE_FIELD });
                break;
            case CAL_TASK_ACCORD_THREE :
                this.getView().setVisible(Boolean.TRUE, new String[] { CAL_TASK });
                this.getView().setVisible(Boolean.FALSE, new String[] { DATE_RANGE_FIELD });
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();
        switch(clkKey) {
            case BTN_OK :
                // The permission check runs before any field checks, so a user without permission
                // gets the error even with an empty form.
                long userId = RequestContext.get().getCurrUserId();
                //权限校验
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId,
                        "1ANC8T4UC434", "pcs_allotbill",
                        "220CQT8O4HUV");
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("没有操作权限!", "CostAllotBillCreatePlugin_2",
                                    "swc-pcs-formplugin", new Object[] {}));
                    return;
                }
                // An org id of zero is treated as no org chosen. The same zero test is used for
                // costadaption below.
                long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
                if (hrOrgId == 0L) {
                    String errorMsg = ResManager
                            .loadKDString("请先选择人力成本管理组织。", "CostAllotBillCreatePlugin_3",
                                    "swc-pcs-formplugin", new Object[] {});
                    this.getView().showTipNotification(errorMsg);
                    return;
                }
                long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
                if (costAdaptionId == 0L) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择人力成本维度方案。",
                                    "CostAllotBillCreatePlugin_1",
                                    "swc-pcs-formplugin", new Object[] {}));
                    return;
                }
                // 封装参数
                Map<String, Object> result = this.packageValue(costAdaptionId);
                // 生成分摊单
                CostBuildAllotBillService costBuildAllotBillService = new CostBuildAllotBillService();
                // The service reports failure through the "errorMsg" entry; an empty or absent
                // message counts as success.
                Map<String, Object> resultMap = costBuildAllotBillService.buildAllotBill(result);
                String errorMsg = (String) resultMap.get("errorMsg");
                if (SWCStringUtils.isNotEmpty(errorMsg)) {
                    this.getView().showErrorNotification(errorMsg);
                } else {
                    String message = ResManager.loadKDString("生成成功。",
                            "CostAllotBillCreatePlugin_4", "swc-pcs-formplugin", new Object[] {});
                    // The message and refresh go to the parent view because this dialog closes on
                    // the next line; the refresh lets the parent list show the new bills.
                    this.getView().getParentView().showSuccessNotification(message);
                    this.getView().getParentView().invokeOperation("refresh");
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 封装参数
     * @param costAdaptionId costAdaptionId
     * @return Map
     */
    private Map<String, Object> packageValue(Long costAdaptionId) {
        //分摊任务依据
        String calTaskAccord = this.getView().getModel().getDataEntity().getString("caltaskaccord");
        Date startDate = null;
        Date endDate = null;
        // For accord "3", startdate and enddate stay null. Every other value, "0" included, reads
        // both dates from the model fields named by the date-range control.
        if (!CAL_TASK_ACCORD_THREE.equals(calTaskAccord)) {
            //日期范围头部字段
            DateRangeEdit headFieldEdit = this.getView().getControl(DATE_RANGE_FIELD);
            String headDateStart = headFieldEdit.getStartDateFieldKey();
            String headDateEnd = headFieldEdit.getEndDateFieldKey();
            startDate = (Date)this.getView().getModel().getValue(headDateStart);
            endDate = (Date)this.getView().getModel().getValue(headDateEnd);
        }
        //分摊任务ID集合
        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue(CAL_TASK);
        // Each row of the multi-select caltask value holds the picked task under fbasedataid, and
        // its primary key is cast to Long. The list is filled whatever the accord, so tasks picked
        // before switching away from "3" are still sent.
        List<Long> calTaskIdList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
            Long calTaskId = (Long) baseDataObj.getPkValue();
            calTaskIdList.add(calTaskId);
        }
        //分摊服务Id
        Long splitBillRuleId = this.getView().getModel().getDataEntity().getLong("splitbillrule.id");
        //参数封装
        Map<String, Object> map = new HashMap<String, Object>(16);
        // Example: accord "3" with tasks 11 and 12 picked gives startdate and enddate null and
        // caltaskidlist [11, 12]. With no rule chosen, splitbillruleid is 0.
        map.put("costadaptionid", costAdaptionId);
        map.put("splitbillruleid", splitBillRuleId);
        map.put("caltaskaccord", calTaskAccord);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("caltaskidlist", calTaskIdList);
        return map;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        // Any return data set on this view is passed to the parent before closing.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        long currUserId = RequestContext.get().getCurrUserId();
        String fieldKey = event.getProperty().getName();
        switch(fieldKey) {
            case "org" :
                // Without all-org permission, the permitted org ids are passed to the picker as
                // the "range" custom parameter. The data-rule filter below is added in either
                // case.
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38",
                        "1ANC8T4UC434", "pcs_allotbill",
                        "47150e89000000ac");
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    event.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                    logger.info("CostAllotBillCreatePlugin beforeF7Select" + hasPermOrgResult.getHasPermOrgs());
                }
                addBaseDataF7Filter(event, currUserId, "pcs_allotbill", "org");
                break;
            case "caltask" :
                this.addFilter(event);
                break;
            case "costadaption" :
                // The adaption picker is narrowed twice: by CostCfgHelper's org filter using this
                // view, then by the data rule for the costadapter property of pcs_allotbill.
                CostCfgHelper.addOrgFilter(event, getView());
                addBaseDataF7Filter(event, currUserId, "pcs_allotbill", "costadapter");
                break;
            default:
                break;
        }
        // This runs for every field, unfiltered ones included, and logs the filters collected so
        // far.
        logger.info("CostAllotBillCreatePlugin beforeF7Select fieldKey :" + fieldKey + "; CustomFilters :" + event.getCustomQFilters());
    }

    /**
     * Asks for the user's data-rule filter on one base-data property of the given entity. A null
     * result means no rule applies, and the picker is left unfiltered by it.
     */
    private void addBaseDataF7Filter(BeforeF7SelectEvent event, long currUserId, String entityNumber, String key) {
        QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
                entityNumber, key, "47150e89000000ac");
        if (dataRuleFilter != null){
            event.addCustomQFilter(dataRuleFilter);
        }
    }

    /**
     * 添加过滤条件（只获取与人力成本维度方案同国家、同创建组织的分摊任务）
     * @param event event
     */
    private void addFilter(BeforeF7SelectEvent event) {
        long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
        // Cancelling the picker means a task cannot be picked before an adaption, which is the
        // country and org source used below.
        if (costAdaptionId == 0L) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择人力成本维度方案。",
                            "CostAllotBillCreatePlugin_1",
                            "swc-pcs-formplugin", new Object[] {}));
        } else {
            long currUserId = RequestContext.get().getCurrUserId();
            addBaseDataF7Filter(event, currUserId, "pcs_allottask", CAL_TASK);
            //加成本维度方案条件
            long countryId = this.getView().getModel().getDataEntity().getLong("costadaption.country.id");
            long createOrgId = this.getView().getModel().getDataEntity().getLong("costadaption.createorg.id");
            List<Long> calTaskIdList = queryCalTaskByCountryAndOrg(countryId, createOrgId);
            // If no task matches the scheme's country and create org, the id filter is empty and
            // the picker offers no task.
            event.addCustomQFilter(new QFilter("id", "in", calTaskIdList));
        }
    }

    /**
     * 根据国家和组织查询分摊任务
     * @param countryId countryId
     * @param createOrgId createOrgId
     * @return List
     */
    private static List<Long> queryCalTaskByCountryAndOrg(long countryId,long createOrgId) {
        // Task ids come from hsas_calpayrolltask rows whose org equals the adaption's create org
        // and whose country equals its country. For example, country 100 and org 200 return only
        // tasks with both values.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("org.id", "=", createOrgId);
        qFilter.and(new QFilter("country.id","=", countryId));
        DynamicObject[] calTaskDys = serviceHelper.query("id", new QFilter[]{qFilter});
        // The list is sized to the query result, and an empty result gives an empty list.
        List<Long> calTaskIdList = new ArrayList<>(calTaskDys.length);
        for (int i = 0; i < calTaskDys.length; i++) {
            calTaskIdList.add(calTaskDys[i].getLong("id"));
        }
        return calTaskIdList;
    }

    /**
     * 初始化日期范围控件
     */
    private void initDateRangeFieldValue() {
        //日期范围头部字段
        DateRangeEdit headFieldEdit = this.getView().getControl(DATE_RANGE_FIELD);
        String headDateStart = headFieldEdit.getStartDateFieldKey();
        String headDateEnd = headFieldEdit.getEndDateFieldKey();
        // 1900-01-01 and 2999-12-31 serve as the widest default range, so the filter spans all
        // dates until the user narrows it.
        Date minStartDate = this.getDate("1900-01-01");
        Date maxEndDate = this.getDate("2999-12-31");
        this.getModel().setValue(headDateStart, minStartDate);
        this.getModel().setValue(headDateEnd, maxEndDate);
        // The org starts as the request context's org and can be changed in the form.
        long orgId  = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
    }
    
    private Date getDate(String dateStr) {
        // On a parse failure the error is logged and null is returned, so the caller stores null
        // in the date field. The fixed strings passed in here match the pattern.
        Date date = null;
        try {
            // A new formatter is made for each call and parses in the JVM's default time zone,
            // giving midnight local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.parse(dateStr);
        } catch (Exception e) {
            logger.error("SimpleDateFormat error");
        }
        return date;
    }
}
