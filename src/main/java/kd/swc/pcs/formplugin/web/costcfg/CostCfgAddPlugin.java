/*
 * Runs the modal add dialog that a cost-configuration list opens, and adapts it to whichever list
 * page is its parent view. The parent page's bill form id decides which selection fields are shown
 * and required, which filters narrow each selection lookup, and which dependent values are cleared
 * when an upstream choice changes. afterCreateNewData presets the organization, beforeBindData
 * sets visibility, and beforeF7Select builds the lookup filters. propertyChanged clears the fields
 * below a changed one, and the OK button packs the chosen ids into a map that beforeClosed hands
 * to the parent. Every handler reads the parent view, so the dialog only works when it is opened
 * from a list view.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description:对应人力成本管理体系列表数据维度设置添加页
 */
public class CostCfgAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(CostCfgAddPlugin.class);
    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";

    /**
     * 目前支持添加的成本数据设置字段模型
     */
    private static final List<String> COST_CFG_ADD_MARK_LIST = Arrays
            .asList("org", "costadaption", "salaryitem", "salaryfile", "person", "adminorg", "position", "payrollgrp",
                    "job");

    /**
     * Maps a parent bill form id to the fields this dialog shows and requires for it. clickButton
     * uses the same lists as the keys of the map it returns. Every list starts with org and
     * costadaption, so both ids are always returned. A parent id that is not a key leaves every
     * field hidden and makes OK do nothing.
     */
    private static Map<String, List<String>> costCfgAddShowMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 控制各页面操作隐藏参数
     */
    static {
        costCfgAddShowMap.put("pcs_costdeptcfg", Arrays.asList("org", "costadaption", "adminorg"));
        costCfgAddShowMap.put("pcs_costpostcfg", Arrays.asList("org", "costadaption", "position"));
        costCfgAddShowMap.put("pcs_costempcfg", Arrays.asList("org", "costadaption", "person"));
        costCfgAddShowMap.put("pcs_costitemcfg", Arrays.asList("org", "costadaption", "salaryitem"));
        costCfgAddShowMap.put("pcs_costgroupcfg", Arrays.asList("org", "costadaption", "payrollgrp"));
        costCfgAddShowMap.put("pcs_costjobcfg", Arrays.asList("org", "costadaption", "job"));
        costCfgAddShowMap.put("pcs_costsalaryfilecfg", Arrays.asList("org", "costadaption", "salaryfile"));
        // This is the only page with two dimension fields, and salaryfile must be chosen before
        // salaryitem because the item lookup is cancelled while no salary file is set.
        costCfgAddShowMap.put("pcs_costsalaryitemcfg",
                Arrays.asList("org", "costadaption", "salaryfile", "salaryitem"));

    }

    /**
     * 事件监听器 包括按钮点击事件
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);

        // The listener is attached to every supported field, shown or not, so each key in the list
        // must name a basedata control on this form.
        for (String key : COST_CFG_ADD_MARK_LIST) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String parentBillFormId = this.getParentBillFormId();
        // The permission query takes the same fixed arguments as the org branch of beforeF7Select,
        // so the preset organization is one the org lookup also allows.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434",
                parentBillFormId, "47150e89000000ac");
        // orgId stays 0 when the user has neither all-org permission nor any listed org, and
        // setCustomFilter then treats org.id 0 as no organization chosen.
        long orgId = 0;
        if (hasPermOrgResult.hasAllOrgPerm()) {
            orgId = RequestContext.get().getOrgId();
        } else {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                // With partial permission, the first permitted org in the order returned by the
                // permission result becomes the default.
                orgId = hasPermOrgs.get(0);
            }
        }
        this.getModel().setValue("org", orgId);
    }

    /**
     * 初始化事件
     */
    public void initialize() {
        String parentBillFormId = this.getParentBillFormId();
        // For the salary file and salary item pages, the parent entity and a fixed permission item
        // are stored as custom params and the show parameter is cached. The department page sets
        // the same two params plus custom_parent_f7_prop = "source", without calling
        // cacheFormShowParameter.
        if ("pcs_costsalaryfilecfg".equals(parentBillFormId) || "pcs_costsalaryitemcfg".equals(parentBillFormId)) {
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", parentBillFormId);
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            getView().cacheFormShowParameter();
        } else if ("pcs_costdeptcfg".equals(parentBillFormId)) {
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", parentBillFormId);
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "source");
        }
    }

    /**
     * 设置各页面添加页面需要展示或者隐藏或必录的字段
     *
     * @param e
     */
    public void beforeBindData(EventObject e) {
        String parentBillFormId = this.getParentBillFormId();
        // costCfgShowList is null for a parent that is not in the map, and the loop then hides
        // every field.
        List<String> costCfgShowList = costCfgAddShowMap.get(parentBillFormId);
        for (String key : COST_CFG_ADD_MARK_LIST) {
            // Shown fields become mandatory and hidden fields optional, so a hidden field never
            // blocks input validation.
            if (!SWCListUtils.isEmpty(costCfgShowList) && costCfgShowList.contains(key)) {
                BasedataEdit basedataEdit = this.getView().getControl(key);
                this.getView().setVisible(Boolean.TRUE, key);
                basedataEdit.setMustInput(true);
                continue;
            }
            this.getView().setVisible(Boolean.FALSE, key);
            BasedataEdit basedataEdit = this.getView().getControl(key);
            basedataEdit.setMustInput(false);
        }
    }

    /***
     *在F7选择框中，添加过滤条件
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each branch finishes by adding the data-rule filter for a field-specific property key.
        // setCustomFilter may cancel the event with a tip, and the filters added after it in the
        // same branch are still appended to the cancelled event.
        String parentBillFormId = this.getParentBillFormId();
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "org":
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("38",
                        "1ANC8T4UC434", parentBillFormId, "47150e89000000ac");

                // The permitted org ids are passed as the lookup's "range" param only for partial
                // permission; with all-org permission the lookup is left unrestricted here.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    event.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                    logger.info("CostCfgAddPlugin beforeF7Select" + hasPermOrgResult.getHasPermOrgs());
                }
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "createorg");
                break;
            // No org or scheme check is made here, because the scheme is the field the other
            // lookups depend on.
            case "costadaption":

                // 添加人力成本管理组织过滤
                CostCfgHelper.addOrgFilter(event, getView());
                // 按核算体系过滤
                this.addCostStruFilter(event);
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "costadapter");
                break;
            case "adminorg":
                // setCustomFilter runs first so the org and scheme checks and the exclusion of
                // configured ids happen before the country filter. The country property path
                // differs per entity, e.g. companyarea.id here and countryregion.id for position.
                this.setCustomFilter(event, parentBillFormId);
                this.addCountryFilter(event, "companyarea.id");
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "position":
                this.setCustomFilter(event, parentBillFormId);
                this.addCountryFilter(event, "countryregion.id");
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "person":
            case "job":
                this.setCustomFilter(event, parentBillFormId);
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "salaryitem":
                this.setCustomFilter(event, parentBillFormId);
                this.addCountryFilter(event, "country.id");
                // On the salary item page, this also drops the items already configured under the
                // chosen salary file. The datatype filter keeps only data type id 1020.
                this.addExistSalaryFileItemQFilter(event, parentBillFormId);
                event.addCustomQFilter(new QFilter("datatype.id", "=", 1020L));
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            case "salaryfile":
                this.setCustomFilter(event, parentBillFormId);
                this.addCountryFilter(event, "payrollregion.id");
                // 基础资料二开过滤
                if ("pcs_costsalaryfilecfg".equals(parentBillFormId)) {
                    this.addBaseDataF7Filter(event, parentBillFormId, "source");
                } else {
                    this.addBaseDataF7Filter(event, parentBillFormId, "creatorobj");
                }
                break;
            case "payrollgrp":
                this.setCustomFilter(event, parentBillFormId);
                this.addCountryFilter(event, "country.id");
                // 基础资料二开过滤
                this.addBaseDataF7Filter(event, parentBillFormId, "source");
                break;
            default:
                break;
        }
        logger.info("CostCfgAddPlugin beforeF7Select fieldKey :" + fieldKey + "; CustomFilters :" + event
                .getCustomQFilters());
    }

    /**
     * 字段值变化事件 当人力成本维度方案、人力成本管理组织值发生变化时，清理待添加页面自定义需维护维度字段值
     * @param e 事件对象
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The parent is cast to ListView here, so this handler fails if the parent view is some
        // other kind of view.
        String billFormId = ((ListView)this.getView().getParentView()).getBillFormId();
        switch (key) {
            case "costadaption":
                this.cleanValue(billFormId);
                break;
            // The org filters the scheme lookup, so a new org clears the scheme and, on four
            // pages, the salary-related fields directly as well.
            case "org":
                this.getView().getModel().setValue("costadaption", null);
                if ("pcs_costitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryitem", null);
                } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryfile", null);
                } else if ("pcs_costgroupcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("payrollgrp", null);
                } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryfile", null);
                    this.getView().getModel().setValue("salaryitem", null);
                }
                break;
            case "salaryfile":
                // The salary item lookup excludes items by the chosen salary file, so a new file
                // clears the selected item.
                if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryitem", null);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 根据事件源来决定执行什么动作或进行动作的条件判断
     *
     * @param evt
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();
        if (BTN_OK.equals(clkKey)) {
            this.clickButton();
        }
    }

    /**
     * 关闭前将返回数据回传给父页面
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // Return data is only set by clickButton, so closing without OK returns nothing to the
        // parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * This builds one entry per shown field with the selected id, plus coststruid and orgid. For
     * example, parent pcs_costpostcfg yields the keys org, costadaption, position, coststruid and
     * orgid, and a field left empty reads as 0. If the parent is not in the map, the method
     * returns without setting data or closing, so the dialog stays open.
     * CostCfgList.closedCallBack passes this map on to the bill form.
     */
    private void clickButton() {
        String billFormId = ((ListView)this.getView().getParentView()).getBillFormId();
        List<String> costCfgShowList = costCfgAddShowMap.get(billFormId);
        if (SWCListUtils.isEmpty(costCfgShowList)) {
            return;
        }
        Map<Object, Object> returnData = Maps.newHashMapWithExpectedSize(costCfgShowList.size());
        for (String showKey : costCfgShowList) {
            long id = this.getView().getModel().getDataEntity().getLong(showKey + ".id");
            returnData.put(showKey, id);
        }
        // The cost structure id is reached through the chosen scheme and reads as 0 when no scheme
        // is set.
        long costStruId = this.getView().getModel().getDataEntity().getLong("costadaption.coststru.id");
        long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        // 方案所属的核算体系id
        returnData.put("coststruid", costStruId);
        // 方案所属的组织Id
        returnData.put("orgid", orgId);
        this.getView().setReturnData(returnData);
        this.getView().close();

    }

    /**
     * 在F7字段中，过滤掉已经在数据设置里面加载过的自定义成本数据
     */
    private void addExistQFilter(BeforeF7SelectEvent event) {
        // This excludes ids already configured for this parent page under the chosen scheme.
        // CostCfgHelper.getCostCfgTypeIds must return a non-null list, because isEmpty is called
        // on the result. A "not in" filter is added only when the list has entries.
        String parentBillFormId = this.getParentBillFormId();
        long costAdaptionId = this.getModel().getDataEntity().getLong("costadaption.id");
        List<Long> sourceIds = CostCfgHelper.getCostCfgTypeIds(parentBillFormId, costAdaptionId);
        if (!sourceIds.isEmpty()) {
            event.addCustomQFilter(new QFilter("id", "not in", sourceIds));
        }
    }

    /**
     * 获取父页面标识
     */
    private String getParentBillFormId() {
        // The parent view must be a list view, because the cast fails for any other kind of view.
        IListView listView = (IListView)getView().getParentView();
        return listView.getBillFormId();
    }

    /**
     * 辅助添加自定义过滤
     *
     * @param event 事件
     */
    private void setCustomFilter(BeforeF7SelectEvent event, String billName) {
        // 人力成本管理组织
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // The org is checked before the scheme, so at most one tip appears. Configured ids are
        // excluded only when both the org and the scheme are set.
        if (orgId == 0) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择人力成本管理组织。", "CostCfgAddPlugin_1",
                            "swc-pcs-formplugin", new Object[0]));
            return;
        }
        long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
        // 如果未选择成本维度方案，提示不允许使用
        if (costAdaptionId == 0) {
            event.setCancel(true);
            String message = ResManager.loadKDString("请先选择人力成本维度方案。", "CostCfgAddPlugin_3", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        addExistQFilter(event);
        logger.info("CostCfgAddPlugin CustomFilters :" + event.getCustomQFilters());
    }

    /**
     * 国家、地区/国家类型的过滤
     * @param event
     * @param propertyKey
     */
    private void addCountryFilter(BeforeF7SelectEvent event, String propertyKey) {
        String type = this.getView().getModel().getDataEntity().getString("costadaption.areatype");
        // Only when the scheme's areatype is "2" is the lookup limited to the scheme's country,
        // using the property path the caller gives. For any other areatype no country filter is
        // added.
        if ("2".equals(type)) {
            long countryId = this.getView().getModel().getDataEntity().getLong("costadaption.country.id");
            event.addCustomQFilter(new QFilter(propertyKey, "=", countryId));
            logger.info("CostCfgAddPlugin addCountryFilter countryId:" + countryId);
        }
    }

    /**
     * 当人力成本维度方案、人力成本管理组织值发生变化时，自定义不同页面的需维护维度字段值
     *
     * @param billFormId 自定义页面ID
     */
    private void cleanValue(String billFormId) {
        // Only the dimension fields of the current parent page are cleared, while org and
        // costadaption are kept. An unknown parent clears nothing.
        if ("pcs_costdeptcfg".equals(billFormId)) {
            this.getView().getModel().setValue("adminorg", null);
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            this.getView().getModel().setValue("position", null);
        } else if ("pcs_costempcfg".equals(billFormId)) {
            this.getView().getModel().setValue("person", null);
        } else if ("pcs_costitemcfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryitem", null);
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryfile", null);
        } else if ("pcs_costgroupcfg".equals(billFormId)) {
            this.getView().getModel().setValue("payrollgrp", null);
        } else if ("pcs_costjobcfg".equals(billFormId)) {
            this.getView().getModel().setValue("job", null);
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryfile", null);
            this.getView().getModel().setValue("salaryitem", null);
        }
    }

    /**
     * 工资项目中，根据薪资档案查询出已经设置过的工资项目
     */
    private void addExistSalaryFileItemQFilter(BeforeF7SelectEvent event, String parentBillFormId) {
        // This only applies on the salary item page, and a salary file must be chosen first. The
        // query reads salary-file-item records with the same scheme and salary file, and their
        // source ids are the items already configured. The filter is added only when that set is
        // non-empty.
        if ("pcs_costsalaryitemcfg".equals(parentBillFormId)) {
            long salaryFileId = this.getView().getModel().getDataEntity().getLong("salaryfile.id");
            // 如果未选择人员薪资档案，提示不允许使用
            if (salaryFileId == 0) {
                event.setCancel(true);
                String message = ResManager.loadKDString("请先选择人员薪资档案。", "CostCfgAddPlugin_4", "swc-pcs-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            long costAdaptionId = this.getModel().getDataEntity().getLong("costadaption.id");
            //设置成本或薪酬数据设置页面所需实体
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsalaryitemcfg");
            QFilter qFilter = new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            qFilter.and(new QFilter("costadapter", "=", costAdaptionId));
            qFilter.and(new QFilter("creatorobj", "=", salaryFileId));
            DynamicObject[] queryResults = helper.query("id,source", new QFilter[] {qFilter});
            // 根据人员薪资档案过滤出已经存在（成本配置列表）中的工资项目
            Set<Long> existSalaryItemList = new HashSet<>(16);
            for (DynamicObject dynamicObject : queryResults) {
                long sourceId = dynamicObject.getLong("source.id");
                existSalaryItemList.add(sourceId);
            }

            if (!existSalaryItemList.isEmpty()) {
                event.addCustomQFilter(new QFilter("id", "not in", existSalaryItemList));
            }
        }
    }

    /**
     * 核算体系中添加成本事项过滤
     */
    private void addCostStruFilter(BeforeF7SelectEvent event) {
        String parentBillFormId = this.getParentBillFormId();
        // The item and department pages skip the structure filter, and so does any page while no
        // org is chosen.
        if ("pcs_costitemcfg".equals(parentBillFormId) || "pcs_costdeptcfg".equals(parentBillFormId)) {
            return;
        }
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
        if (hrOrgId == 0) {
            return;
        }

        // Step one collects the structures of the schemes visible to the org. Step two loads those
        // structures and keeps the ones whose sub entries reference this page's cost type. Step
        // three limits the scheme lookup to the kept structures. Example: schemes A (structure 10)
        // and B (structure 20) are visible, and only 20 has a sub entry with the page's cost type,
        // so the filter becomes coststru.id in {20}.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", hrOrgId);
        SWCDataServiceHelper adaptionHelper = new SWCDataServiceHelper("lcs_costadaption");
        DynamicObject[] costAdaptionQueryResults = adaptionHelper.query("id,coststru", new QFilter[] {baseDataFilter});
        if (costAdaptionQueryResults == null) { return; }
        Set<Long> costStruSet = new HashSet<>(16);
        for (DynamicObject costAdaptionDy : costAdaptionQueryResults) {
            long costStruId = costAdaptionDy.getLong("coststru.id");
            costStruSet.add(costStruId);
        }

        SWCDataServiceHelper struHelper = new SWCDataServiceHelper("lcs_coststru");
        String properties = "dimensionentry.costdimension,dimensionentry.seq,subentryentity.costbizobj";
        QFilter idFilter = new QFilter("id", "in", costStruSet);
        DynamicObject[] struQueryResults = struHelper.query(properties, new QFilter[]{idFilter});
        if (struQueryResults == null) {
            return;
        }

        // costTypeId is unboxed in the comparison inside addCostStruMatchSet, so it must be
        // non-null whenever a structure has sub entries.
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(parentBillFormId);
        Set<Long> costStruMatchSet = new HashSet<>(16);
        for (DynamicObject struDy : struQueryResults) {
            this.addCostStruMatchSet(costTypeId, costStruMatchSet, struDy);
        }
        // If no structure matches, no filter is added and the scheme lookup is not narrowed by
        // structure at all.
        if (!costStruMatchSet.isEmpty()) {
            QFilter costStruFilter = new QFilter("coststru.id", "in", costStruMatchSet);
            logger.info("CostCfgAddPlugin addCostStruFilter:" + costStruFilter);
            event.addCustomQFilter(costStruFilter);
        }
    }

    /**
     * This adds the structure's id once some sub entry's costbizobj equals costTypeId. The inner
     * break stops after the first match in a dimension row, and the check after the inner loop
     * stops scanning further rows once the structure is added.
     */
    private void addCostStruMatchSet(Long costTypeId, Set<Long> costStruMatchSet, DynamicObject struDy) {
        DynamicObjectCollection entryEntity = struDy.getDynamicObjectCollection("dimensionentry");
        for (DynamicObject dimensionObj : entryEntity) {
            DynamicObjectCollection subEntryEntity = dimensionObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntity : subEntryEntity) {
                long subCostBizObjId = subEntity.getLong("costbizobj.id");
                if (costTypeId == subCostBizObjId) {
                    costStruMatchSet.add(struDy.getLong("id"));
                    break;
                }
            }
            // 已经匹配的情况下跳出循环
            if (costStruMatchSet.contains(struDy.getLong("id"))) {
                break;
            }
        }
    }

    /**
     * 基础资料字段下拉框过滤
     *
     * @param event 事件
     * @param entityNumber 单据id
     * @param key 字段标识
     */
    private void addBaseDataF7Filter(BeforeF7SelectEvent event, String entityNumber, String key) {
        // The data rule is looked up for the current user, with the parent bill form id as the
        // entity and the given property key. A null result means there is no rule, and nothing is
        // added.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter baseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
            entityNumber,key,"47156aff000000ac");
        if (baseDataFilter != null) {
            event.addCustomQFilter(baseDataFilter);
        }
    }
}
