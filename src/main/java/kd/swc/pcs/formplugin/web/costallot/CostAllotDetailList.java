/*
 * List plugin for cost allocation detail rows. It shapes the list's columns, filters, row
 * formatting and toolbar, and sends operations and hyperlinks to related forms. When the parent
 * list's bill form is pcs_allottask, it takes an edit mutex on the costAllocationPkId custom
 * parameter in createNewData and releases it in pageRelease. In that context it also hides
 * task-level columns and filters when cost is enabled. Generation runs over three steps:
 * beforeDoOperation opens a scheme dialog, closedCallBack caches the dialog's result and asks for
 * confirmation, and confirmCallBack reads that cache back, checks permissions and starts
 * AllotDetailHelper.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * @Description 成本分摊明细插件类
 */
public class CostAllotDetailList extends SWCDataBaseList {
    private static final String OP_COLUMN = "listoperationcolumnap";
    // 标记冻结列是否已设置的页面缓存键
    private static final String PARAM_ISFIXED = "param_isfixed";
    /**
     * Toolbar button for viewing allocation bills. beforeBindData makes it visible exactly when
     * the generate button is hidden.
     */
    private static final String VIEWALLOTBILL_BTN = "viewallotbill";
    /**
     * Operation key handled in afterDoOperation, which opens the allocation bill list for the
     * selected detail rows.
     */
    private static final String VIEW_ALLOTBILL = "donothing_viewallotbill";
    /**
     * After this operation completes, afterDoOperation refreshes the list so deleted rows
     * disappear.
     */
    private static final String DELETE = "donothing_delete";

    /**
     * Key used as a list column, a fast filter and a scheme filter. In allocation-task context all
     * three are removed, and the fast filter default comes from the caltaskName custom parameter.
     */
    private static final String KEY_CALTASK_NAME = "caltask.name";
    /**
     * Hyperlink column that opens the row's allocation bill, and a fast filter whose default comes
     * from the allotBillNo custom parameter.
     */
    private static final String KEY_ALLOTBILL = "allotbillno";
    /**
     * Common filter whose default values are replaced only when the allotbillStatus custom
     * parameter equals "allotbill".
     */
    private static final String KEY_ALLOTBILLSTATUS = "allotbillstatus";
    /**
     * Common filter whose default values filterContainerInit replaces unconditionally.
     */
    private static final String CALTABLE_ORG_NAME = "caltable.org.name";

    /**
     * Operation key that opens the single-row cost adjustment dialog.
     */
    private static final String DONOTHING_COSTADJUSTMENT = "donothing_costadjustment";
    /**
     * Operation key that opens the adjustment history of the focused row.
     */
    private static final String DONOTHING_ADJUSTMENTHIS = "donothing_adjustmenthis";
    /**
     * Generate button. It is shown only in allocation-task context with cost enabled, and
     * checkExclusion disables it when another user holds the edit mutex.
     */
    private static final String TBLGENERATECOSTDETAIL_BTN = "tblgeneratecostdetail";
    private static final String PAYROLLGROUP_CONDITION = "caltask.payrollgroup.name";
    private static final String ORG_CONDITION = "caltask.org.name";
    private static final String PERSONORG_NAME = "personorg.name";
    private static final String COSTADAPTER_NAME = "costadapter.name";
    /**
     * Hyperlink column that opens a read-only view of the row's cost dimension values.
     */
    private static final String COSTSETUPCONSTVAL = "costsetupconstval";

    /**
     * Together with the three keys below, these date columns and filters are hidden in
     * allocation-task context.
     */
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String PAYDATE = "paydate";
    private static final String EXRATEDATE = "exratedate";


    /**
     * Keeps the base filter, then sorts the most recently modified rows first, with adjuststatus
     * descending breaking ties.
     */
    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        args.setOrderBy("modifytime desc,adjuststatus desc");
    }

    /**
     * Overrides without calling super. Only when the parent list is pcs_allottask does it try to
     * take the edit mutex; in every other context nothing happens here.
     */
    @Override
    public void createNewData(BizDataEventArgs args) {

        if (isCostAllotTaskView()) {
            checkExclusion();
        }
    }

    /**
     * Releases the same entity, operation and id combination that checkExclusion requires, so
     * another user can later take the mutex. Nothing is released when the custom parameter is
     * absent.
     */
    @Override
    public void pageRelease(EventObject args) {
        super.pageRelease(args);
        if (isCostAllotTaskView()) {
            Long costAllocationPkId = (Long) this.getView().getFormShowParameter().getCustomParam("costAllocationPkId");
            if (costAllocationPkId != null) {
                MutexHelper.release("pcs_allottask", "donothing", costAllocationPkId.toString());
            }
        }
    }

    /**
     * True when the parent view is a ListView whose bill form is pcs_allottask. Unlike
     * isAllotTask, it ignores whether cost is enabled, so mutex handling applies even when the
     * column and filter hiding does not.
     */
    private Boolean isCostAllotTaskView() {
        IFormView parentView = this.getView().getParentView();
        Boolean flag = Boolean.FALSE;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
        }
        return flag;
    }

    /**
     * Looks up who holds the mutex for this allocation id. If nobody holds it, this page takes it.
     * Otherwise the page stays viewable: it shows who is editing and disables only the generate
     * button.
     */
    private void checkExclusion() {
        Long costAllocationPkId = (Long) this.getView().getFormShowParameter().getCustomParam("costAllocationPkId");
        if (costAllocationPkId == null) {
            return;
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            // The group id is derived from the same entity and operation pair passed to require,
            // so the lookup finds locks that require registers.
            String groupId = MutexHelper.getMutexGroupId("pcs_allottask", "donothing");
            Map<String, String> mutex = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId, "pcs_allottask");
            if (null == mutex || mutex.isEmpty()) {
                // require writes any message into the StringBuilder, which is not read afterwards.
                MutexHelper.require("pcs_allottask", costAllocationPkId, "donothing", new StringBuilder());
            } else {
                String userId = mutex.get("userid");
                // When the holder's user name resolves to an empty value, the generic message
                // without a name is shown instead of the named one.
                String userName = CostSetUpHelper.getUserNameById(userId);
                String errorMsg;
                if (SWCStringUtils.isEmpty(userName)) {
                    errorMsg = ResManager.loadKDString("有用户正在编辑此成本分摊明细，仅允许查看，不允许修改。", "CostAllotDetailList_4", "swc-pcs-formplugin");
                } else {
                    errorMsg = ResManager.loadKDString("{0}正在编辑此成本分摊明细，仅允许查看，不允许修改。", "CostAllotDetailList_5", "swc-pcs-formplugin", userName);
                }
                this.getView().showErrorNotification(errorMsg);
                this.getView().setEnable(Boolean.FALSE, TBLGENERATECOSTDETAIL_BTN);

            }
        } catch (IOException e) {

        }
    }

    @Override
    public void beforeBindData(EventObject args) {
        // The two buttons are mutually exclusive. For example, opened from pcs_allottask with cost
        // enabled, generate is shown and view-allocation-bill is hidden; opened from anywhere
        // else, the reverse.
        this.getView().setVisible(isAllotTask(), TBLGENERATECOSTDETAIL_BTN);
        this.getView().setVisible(!isAllotTask(), VIEWALLOTBILL_BTN);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling suppresses the platform's default hyperlink handling, so only the two fields
        // in the switch react to clicks; other hyperlink fields do nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();
        switch (fieldName) {
            case KEY_ALLOTBILL:
                // The helper maps the detail id to its bill id. A null result means the bill is
                // gone, and openAllotBillPage handles that by warning and refreshing.
                Long allotBillId = CostAllotDetailHelper.queryAllotBillIdByAllotDetailId(pkId);
                openAllotBillPage(allotBillId);
                break;
            case COSTSETUPCONSTVAL:
                openCostDimensionPage(pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Lookup (selection) lists keep all columns and skip freezing entirely.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        //成本分摊任务过来 的 隐藏 核算单位  分摊单位  成本适配器 核算任务 分摊开始日期 分摊结束日期 薪资支付日期 汇率日期
        Boolean allotTask = isAllotTask();
        // In allocation-task context nine task-level columns are dropped. This runs on every
        // column build, before the cache check below.
        if (allotTask) {
            List<IListColumn> cols = args.getListColumns();
            cols.removeIf(col -> SWCStringUtils.equals(ORG_CONDITION, col.getListFieldKey())
                    || SWCStringUtils.equals(PERSONORG_NAME, col.getListFieldKey())
                    || SWCStringUtils.equals(COSTADAPTER_NAME, col.getListFieldKey())
                    || SWCStringUtils.equals(KEY_CALTASK_NAME, col.getListFieldKey())
                    || SWCStringUtils.equals(STARTDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(ENDDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(PAYDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(EXRATEDATE, col.getListFieldKey())
                    || SWCStringUtils.equals(PAYROLLGROUP_CONDITION, col.getListFieldKey()));

        }

        // Columns frozen on the left: hold status, salary file number and person name.
        List<String> allotDetailFixFieldList = new ArrayList<>(3); // 需要冻结的列
        allotDetailFixFieldList.add("onholdstatus");
        allotDetailFixFieldList.add("salaryfile.number");
        allotDetailFixFieldList.add("person.name");

        // 冻结列只需设置一次
        IPageCache pageCache = this.getView().getPageCache();
        // The page cache flag makes freezing run once per page. Later column rebuilds return here,
        // but still go through the column removal above.
        String isFixed = pageCache.get(PARAM_ISFIXED);
        if (SWCStringUtils.isNotEmpty(isFixed)) {
            return;
        }
        // Only columns actually present are frozen; a fixed key with no matching column is
        // ignored.
        List<IListColumn> columns = args.getListColumns().stream().filter(column -> allotDetailFixFieldList.contains(column.getListFieldKey())).collect(Collectors.toList());
        // 设置冻结列
        columns.forEach(column -> column.setFixed(true));

        // 记录作为页面缓存，下次不要在设置了
        pageCache.put(PARAM_ISFIXED, Boolean.TRUE.toString());
    }

    /**
     * Shows the stored dimension values of one detail row. It silently returns when the detail,
     * its setup constant or its cost structure is missing. Each dimension entry names a storage
     * segment, and the value is read from the setup constant field "segment" plus that number; for
     * example, storage number 3 reads "segment3".
     */
    private void openCostDimensionPage(Long pkId) {
        String queryProperties = "coststru.costdimension,coststru.storageset,costsetupconst";
        DynamicObject costAllotDetail = CostAllotDetailHelper.queryCostAllotByPkId(queryProperties, pkId);
        if (costAllotDetail == null) {
            return;
        }
        long costSetupConstId = costAllotDetail.getLong("costsetupconst.id");
        DynamicObject costSetUpConstObj = CostAllotDetailHelper.querySetUpConstObjById(costSetupConstId);

        if (costSetUpConstObj == null) {
            return;
        }

        DynamicObject costStruObj = costAllotDetail.getDynamicObject("coststru");

        if (costStruObj == null) {
            return;
        }
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<String, String>(dimensionEntry.size());
        // Maps each dimension id to its storage set number. If two entries share a dimension id,
        // the later one wins.
        dimensionEntry.forEach(dimensionRow -> dimensionRefSegmentIndexMap.put(dimensionRow.getString("costdimension.id"), dimensionRow.getString("storageset.number")));
        Map<String, String> dimensionValMap = new HashMap<String, String>(dimensionEntry.size());
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            // Converts each raw segment value with getIdVal, keyed by dimension id, to form the
            // returnData passed to the dimension form.
            dimensionValMap.put(entry.getKey(), CostAllotDetailHelper.getIdVal(costSetUpConstObj.getString("segment" + entry.getValue())));
        }

        JSONObject paramJSONObject = new JSONObject();
        paramJSONObject.put("returnData", dimensionValMap);
        paramJSONObject.put("costStruId", costStruObj.getLong("id"));
        // isShow is set to TRUE for the dimension form. The pcs_showdimension close callback falls
        // to the default branch of closedCallBack, so nothing happens on close.
        paramJSONObject.put("isShow", Boolean.TRUE);
        FormShowParameter parameter = CostAllotDetailHelper.getDimensionFormShowParameter(paramJSONObject);
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        this.getView().showForm(parameter);
    }

    @Override
    public void packageData(PackageDataEvent args) {
        super.packageData(args);
        DataEntityPropertyCollection properties = args.getRowData().getDataEntityType().getProperties();
        if (properties == null) {
            return;
        }
        // Reads the flag as a string first so that an empty value counts as false without calling
        // getBoolean on it.
        String isAdjustmentStr = args.getRowData().getString("isadjustment");
        boolean isAdjustment = false;
        if (SWCStringUtils.isNotEmpty(isAdjustmentStr)) {
            isAdjustment = args.getRowData().getBoolean("isadjustment");
        }
        // Operation column cells end here: every action item in the cell is shown only when the
        // row is an adjustment row. The precision logic below applies to the other cells.
        if (args.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> adjustment = (ArrayList<OperationColItem>) args.getFormatValue();
            for (OperationColItem oci : adjustment) {
                oci.setVisible(isAdjustment);
            }
            return;
        }
        // Both amounts default to 2 decimal places. A currency's amtprecision replaces the
        // default; for example, a calcurrency with amtprecision 0 passes 0 instead of 2.
        int calCurrencyAmtPrecision = 2;
        int assuCurrencyAmtPrecision = 2;
        // The entry currency fields may not be part of the row type, so the presence check avoids
        // reading a property that does not exist.
        if (properties.containsKey("pcs_allotdetailentry.calcurrency")) {
            DynamicObject calCurrency = args.getRowData().getDynamicObject("pcs_allotdetailentry.calcurrency");
            if (calCurrency != null) {
                calCurrencyAmtPrecision = calCurrency.getInt("amtprecision");
            }

        }
        if (properties.containsKey("pcs_allotdetailentry.assucurrency")) {
            DynamicObject assuCurrency = args.getRowData().getDynamicObject("pcs_allotdetailentry.assucurrency");
            if (assuCurrency != null) {
                assuCurrencyAmtPrecision = assuCurrency.getInt("amtprecision");
            }
        }

        CostAllotDetailHelper.setGridScaleField(args, "pcs_allotdetailentry.calamount", "pcs_allotdetailentry.calcurrency", calCurrencyAmtPrecision);
        CostAllotDetailHelper.setGridScaleField(args, "pcs_allotdetailentry.assuamount", "pcs_allotdetailentry.assucurrency", assuCurrencyAmtPrecision);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation is not cancelled. These branches only open a form before the operation
        // goes on.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "generatecostdetail":
                // Hands over this view and the plugin class name so the helper can open the
                // generation scheme dialog for this list.
                CostAllotDetailHelper.openCostTaskGenerateScheme(this.getView(), this.getClass().getName());
                break;
            case "generatecostrecord":
                // Opens the calculation report with no specific record id; openCostRecord still
                // filters by the calTaskId custom parameter.
                openCostRecord("");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case VIEW_ALLOTBILL:
                openAllotBillPage();
                break;
            case DELETE:
                this.getView().invokeOperation("refresh");
                break;
            case DONOTHING_COSTADJUSTMENT:
                preCostAdjustment();
                break;
            case DONOTHING_ADJUSTMENTHIS:
                openCostAdjustmentRecord();
                break;
            default:
                break;
        }
    }

    private void openCostAdjustmentRecord() {
        // Uses the focused row rather than the selection. When the row has no adjustment records,
        // an error is shown and nothing opens.
        IListView listView = (IListView) this.getView();
        Long allotDetail = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        if (!CostAllotDetailHelper.isExistsAdjustment(allotDetail)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该行数据不存在调整记录。", "CostAllotDetailList_3", "swc-pcs-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The parentid-or-id filter lists the original detail together with all adjustments
        // derived from it.
        QFilter qFilter = new QFilter("parentid", "=", allotDetail);
        qFilter.or(new QFilter("id", "=", allotDetail));
        listFilterParameter.setFilter(qFilter);
        showParameter.setBillFormId("pcs_adjustmentrecord");
        showParameter.setListFilterParameter(listFilterParameter);
        // Appending the detail id to this page's id gives each row's history its own page id.
        showParameter.setPageId(String.join("", this.getView().getPageId(), allotDetail.toString()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void preCostAdjustment() {
        // Collects distinct primary keys, so a row selected twice counts once. More than one
        // distinct row is rejected because the adjustment dialog takes a single id.
        ListSelectedRowCollection selectedAllotDetails = this.getSelectedRows();
        Set<Long> allotDetailIdSet = new HashSet<>(selectedAllotDetails.size());
        for (ListSelectedRow listSelectedRow : selectedAllotDetails) {
            allotDetailIdSet.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        if (allotDetailIdSet.size() > 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "CostAllotDetailList_2", "swc-pcs-formplugin"));
            return;
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("pcs_costadjustment");
        show.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the first selected row's key as allotDetailId to the modal pcs_costadjustment
        // form.
        Long allotDetailId = (Long) this.getSelectedRows().getPrimaryKeyValues()[0];
        show.setCustomParam("allotDetailId", allotDetailId);
        this.getView().showForm(show);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Without common filter columns the whole method returns early, including the fast filter
        // defaults and the allocation-task hiding below.
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (commonFilterColumnList == null) {
            return;
        }
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String allotBillStatus = (String) formShowParameter.getCustomParam("allotbillStatus");
        // 对过滤条件框中的过滤值对象进行处理
        for (FilterColumn listFilter : commonFilterColumnList) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case KEY_ALLOTBILLSTATUS:
                    // The status default changes only when the caller passed allotbillStatus
                    // "allotbill"; otherwise the configured default stays.
                    if ("allotbill".equals(allotBillStatus)) {
                        commFilter.setDefaultValues(new Object[]{""});
                    }
                    break;
                case CALTABLE_ORG_NAME:
                    commFilter.setDefaultValues(new Object[]{""});
                    break;
                default:
                    break;
            }
        }
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        // An empty or missing fast filter list also skips the allocation-task hiding further down.
        if (fastFilterColumnsList == null || fastFilterColumnsList.isEmpty()) {
            return;
        }
        for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
            String fieldName = fastFilterColumn.getFieldName();
            switch (fieldName) {
                case KEY_CALTASK_NAME:
                    // The calculation task fast filter is pre-filled from the caltaskName custom
                    // parameter when that list is non-empty.
                    List<String> calTaskNameList = (List<String>) formShowParameter.getCustomParam("caltaskName");
                    if (!SWCListUtils.isEmpty(calTaskNameList)) {
                        // 应该使用List<Object>格式进行传递
                        List<Object> defaultValues = new ArrayList<>();
                        defaultValues.addAll(calTaskNameList);
                        fastFilterColumn.setDefaultValues(defaultValues);
                    }
                    break;
                case KEY_ALLOTBILL:
                    // 应该使用List<Object>格式进行传递
                    List<Object> billNoList = (List<Object>) formShowParameter.getCustomParam("allotBillNo");
                    // The bill number fast filter is pre-filled only when the allotBillNo
                    // parameter holds at least one value.
                    if (billNoList != null && !billNoList.isEmpty()) {
                        fastFilterColumn.setDefaultValues(billNoList);
                    }
                    break;
                default:
                    break;
            }
        }
        // 成本分摊过来的 隐藏 薪资核算组 ，核算主体，分摊单位 ，分摊组织 ，成本适配器
        Boolean allotTask = isAllotTask();
        // In allocation-task context, only payroll group and organization leave the common
        // filters, while all nine task-level keys leave the scheme filters. The iterators remove
        // entries in place.
        if (allotTask) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                String fieldName = next.getFieldName();
                if (SWCStringUtils.equals(PAYROLLGROUP_CONDITION, fieldName)
                        || SWCStringUtils.equals(ORG_CONDITION, fieldName)) {
                    iterator.remove();
                }
            }
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
            while (schemeIterator.hasNext()) {
                String fieldName = schemeIterator.next().getFieldName();
                if (SWCStringUtils.equals(PAYROLLGROUP_CONDITION, fieldName)
                        || SWCStringUtils.equals(ORG_CONDITION, fieldName)
                        || SWCStringUtils.equals(PERSONORG_NAME, fieldName)
                        || SWCStringUtils.equals(COSTADAPTER_NAME, fieldName)
                        || SWCStringUtils.equals(KEY_CALTASK_NAME, fieldName)
                        || SWCStringUtils.equals(STARTDATE, fieldName)
                        || SWCStringUtils.equals(ENDDATE, fieldName)
                        || SWCStringUtils.equals(PAYDATE, fieldName)
                        || SWCStringUtils.equals(EXRATEDATE, fieldName)
                ) {
                    schemeIterator.remove();
                }
            }
        }

    }


    /**
     * With selected rows, it finds the bills generated from them; if there are none, it shows an
     * error and stops. Otherwise it opens the pcs_allotbill list filtered to those bill ids,
     * newest first. With no selection, the list opens unfiltered with an empty orgidList.
     */
    private void openAllotBillPage() {
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        ListShowParameter showParameter = new ListShowParameter();
        Set<String> allotorgList = new HashSet<>(16);
        if (!selectedRows.isEmpty()) {
            List<Long> allotDetailIdList = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                allotDetailIdList.add((Long) selectedRow.getPrimaryKeyValue());
            }
            // Each returned object carries the bill id and the person organization used below.
            DynamicObject[] costAllotDetailObjArr = CostAllotBillHelper.getCostAllotBillByAllotDetailIdList(allotDetailIdList);
            if (costAllotDetailObjArr.length < 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有记录生成分配单，不能查看！", "CostAllotDetailList_0", "swc-pcs-formplugin"));
                return;
            }
            Set<Long> allotbillIdList = new HashSet<Long>(costAllotDetailObjArr.length);
            for (DynamicObject costAllotDetail : costAllotDetailObjArr) {
                // Sets remove duplicates, so several details on one bill add its id once, and the
                // same goes for organizations.
                allotbillIdList.add(costAllotDetail.getLong("allotbill"));
                allotorgList.add(costAllotDetail.getString("personorg.id"));

            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", allotbillIdList));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, "createtime desc"));
        }
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("pcs_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The distinct person organization ids of the found bills go to the bill list as the
        // orgidList custom parameter.
        showParameter.setCustomParam("orgidList", allotorgList);
        this.getView().showForm(showParameter);
    }

    private void openAllotBillPage(Long allotBillId) {
        // A null id means the clicked detail no longer has a bill. The warning is shown and the
        // list is refreshed so stale rows drop out.
        if (allotBillId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "CostAllotDetailList_1", "swc-pcs-formplugin"));
            this.getView().invokeOperation("refresh");
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pcs_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens the single bill form for that key in a new main tab.
        showParameter.setPkId(allotBillId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // For the company column filter, organizations whose admin org type standard number is
        // "1040_S" are excluded. The same condition is applied to the company F7 below.
        switch (fieldName) {
            case "company.name":
                List<QFilter> companyFilters = args.getQFilters();
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Conditions added to this list restrict the records offered in the filter F7 selector for
        // the given field.
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "company.id":
            case "company.name":
                QFilter companyFilter = new QFilter("orgtype.adminorgtypestd.number", "!=", "1040_S");
                filters.add(companyFilter);
                break;
            case "caltask.id":
            case "caltask.name":
                // For calculation tasks, any preset status conditions are removed, so the selector
                // is not limited by task status.
                Iterator<QFilter> iterator = filters.iterator();
                while (iterator.hasNext()) {
                    QFilter qfilter = iterator.next();
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        iterator.remove();
                    }
                }
                break;
            case "persongroup.id":
            case "persongroup.name":
                // Person groups are limited to those the permission service returns for app number
                // "hsas".
                QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);

                break;
            case "salaryfile.id":
            case "salaryfile.number":
                // For salary files, any preset status condition is replaced by one allowing only
                // status C or D.
                Iterator<QFilter> statusIterator = filters.iterator();
                while (statusIterator.hasNext()) {
                    QFilter qfilter = statusIterator.next();
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        // 移除原有的状态过滤条件
                        statusIterator.remove();
                    }
                }
                filters.add(new QFilter("status", "in", new String[]{"C", "D"}));
                break;
        }
    }

    // 是否成本分摊任务
    private Boolean isAllotTask() {
        // Same parent check as isCostAllotTaskView, plus cost must be enabled. Buttons, columns
        // and filters are switched by this result.
        IFormView parentView = this.getView().getParentView();
        Boolean flag = Boolean.FALSE;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
            if (flag) {
                flag = CostHelper.isEnableCost();
            }
        }
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actId) {
            case "pcs_costallottaskscheme":
                // 返回数据为空 不处理
                if (returnData == null) {
                    return;
                }
                Map<String, Object> map = (Map<String, Object>) returnData;
                String calTaskId = (String) map.get("caltaskid");

                // When the result contains isChange, the pcs_costallocation list opens in a new
                // tab and no generation is prepared.
                if (map.containsKey("isChange")) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("pcs_costallocation");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                    return;
                }
                if (SWCStringUtils.isNotEmpty(calTaskId)) {
                    String strategy = (String) map.get("generatestrategy");
                    // The page cache carries strategy, salary file and task id to confirmCallBack,
                    // which reads them back by these keys. The salary file is cached only for
                    // strategy "2".
                    this.getView().getPageCache().put("generatestrategy", strategy);
                    if (SWCStringUtils.equals("2", strategy)) {
                        this.getView().getPageCache().put("salaryfile", map.get("salaryfile").toString());
                    }
                    this.getView().getPageCache().put("caltaskid", calTaskId);
                    // The message shows calpersoncount from the dialog's result. The
                    // pcs_generateschemeconfirm callback id routes the answer to confirmCallBack.
                    String format = ResManager.loadKDString("当前操作将处理{0}条薪资档案，是否确认？", "CostAllotDetailList_7", "swc-pcs-formplugin", map.get("calpersoncount"));
                    this.getView().showConfirm(format, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pcs_generateschemeconfirm"));
                }

                break;
            case "pcs_costallotdetailprog":
                // When the progress form returns operationkey viewrecord, the calculation report
                // opens for the returned record id. The list is refreshed whatever was returned.
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    String operationkey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationkey)) {
                        String costAllotDetailRecordId = String.valueOf(returnDataMap.get("costallotdetailrecordid"));
                        openCostRecord(costAllotDetailRecordId);
                    }
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer does anything; cancelling the confirmation leaves no action.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case "pcs_generateschemeconfirm":
                    IPageCache pageCache = this.getView().getPageCache();
                    long calTaskId = Long.parseLong(pageCache.get("caltaskid"));
                    long userId = RequestContext.get().getCurrUserId();
                    // 权限判断
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allotdetail", "0=KX5+RE6N4W");
                    if (!hasPerm) {
                        this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限！", "CostAllotDetailList_8", "swc-pcs-formplugin"));
                        return;
                    }
                    if (!CostAllotHelper.checkGenerateAllotPerm(calTaskId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("权限内无可生成分摊明细的核算记录。", "CostAllotDetailList_9", "swc-pcs-formplugin"));
                        return;
                    }
                    AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
                    String strategy = this.getView().getPageCache().get("generatestrategy");
                    // The salary file is passed only for strategy "2"; any other strategy passes
                    // the empty string.
                    String salaryfile = "";
                    if (SWCStringUtils.equals("2", strategy)) {
                        salaryfile = this.getView().getPageCache().get("salaryfile");
                    }
                    // Hands this view and the plugin class name to the helper along with the
                    // cached strategy.
                    allotDetailHelper.dealCostAllotDetail(this.getView(), this.getClass().getName(), strategy, salaryfile);
                    break;
                default:
                    break;
            }
        }

    }

    private void openCostRecord(String costAllotDetailRecordId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        // The record id travels as the recordid custom parameter, while the list filter limits
        // rows to the calTaskId custom parameter of this page and record type "1".
        showParameter.setCustomParam("recordid", costAllotDetailRecordId);
        showParameter.setCaption(ResManager.loadKDString("成本分摊计算报告", "CostAllotDetailList_6", "swc-pcs-formplugin"));
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        QFilter qFilter = new QFilter("recordtype", "in", "1");
        filter.and(qFilter);
        // The parameter's existing ListFilterParameter is reused and given the combined task and
        // record type filter.
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

}
