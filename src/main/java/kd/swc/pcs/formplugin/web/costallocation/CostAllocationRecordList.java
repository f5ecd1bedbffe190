/*
 * Backs the list of pcs_costrecord report records. It sorts the rows, pre-fills the recordnumber
 * quick filter when a recordid custom parameter is passed, and installs a data provider that adds
 * a computed usetime to each loaded row. Clicking a record number opens the record in view mode in
 * a new main tab. The page_from value it passes, chosen by recordtype, is what
 * CostAllocationRecordEdit reads to pick its tab title.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 *
 * @Description: 成本分摊计算报告，列表插件
 *
 */
public class CostAllocationRecordList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Most recently finished rows come first, createtime breaks ties, and recordnumber orders
        // rows with equal times.
        e.setOrderBy("finishtime desc,createtime desc,recordnumber asc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        // A null or empty quick-filter list means there is nothing to pre-fill.
        if (fastFilterColumnsList != null && !fastFilterColumnsList.isEmpty()) {
            ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
                String fieldName = fastFilterColumn.getFieldName();
                if ("recordnumber".equals(fieldName)) {
                    // recordid arrives as a string and goes through Long.valueOf, so a non-numeric
                    // value throws NumberFormatException. If no record matches, the default
                    // becomes an empty string.
                    String recordId = (String)formShowParameter.getCustomParam("recordid");
                    if (SWCStringUtils.isNotEmpty(recordId)) {
                        String number = queryRecordNumberById(Long.valueOf(recordId));
                        fastFilterColumn.setDefaultValues(new Object[] {number});
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The replacement provider is used for every page load of this list.
        args.setListDataProvider(new CostAllocationRecordDataProviderImpl());
    }

    static class CostAllocationRecordDataProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int startRow, int pageSize) {
            // Rows for the requested page come from the standard provider. usetime is then added
            // to the rows' shared dynamic type and filled for each row.
            DynamicObjectCollection rows = super.getData(startRow, pageSize);

            // 增加耗时临时属性
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName("usetime");
            // usetime is a transient property, not a stored field. It is computed by the same
            // helper the edit form uses, so the list and the form show matching values.
            rows.getDynamicObjectType().addProperty(property);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject object = rows.get(i);
                String useTime =
                    CostAllocationHelper.getUseTime(object.getDate("createtime"), object.getDate("finishtime"));
                object.set("usetime", useTime);
            }
            return rows;
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // In lookup mode the click keeps the platform's default handling and no detail page opens.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("recordnumber", fieldName)) {
            BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
            Long recordPkId = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // 点击反写单号超链接时打开详情页面
            clickNameHyperLink(recordPkId);
            // Cancelling stops the default hyperlink handling from opening a second form.
            args.setCancel(true);
        }
    }

    /**
     * 点击反写单号超链接时打开详情页面
     */
    private void clickNameHyperLink(Long recordPkId) {
        IListView listView = (IListView)this.getView();
        // The record is found by the list's focused row key, converted through its string form to
        // a Long.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));

        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        QFilter filter = new QFilter("id", "=", pkId);
        // Re-reading the record lets a row deleted since the list loaded show a refresh notice
        // instead of an empty form.
        DynamicObject costRecord = costRecordHelper.queryOne("id,recordtype", new QFilter[] {filter});
        if (SWCObjectUtils.isEmpty(costRecord)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllocationRecordList_0",
                "swc-pcs-formplugin"));
            return;
        }

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("pcs_costrecord");
        // recordtype "1" opens as a cost allocation report with page_from CostAllotTaskList. Every
        // other value opens as a structure calculation report.
        if (costRecord.getString("recordtype").equals("1")) {
            parameter.setCaption(
                ResManager.loadKDString("成本分摊计算报告", "CostAllocationRecordList_1", "swc-pcs-formplugin"));
            // 区分来源
            parameter.setCustomParam("page_from", "CostAllotTaskList");
        } else {
            parameter.setCaption(
                ResManager.loadKDString("分摊结构计算报告", "CostAllocationRecordList_2", "swc-pcs-formplugin"));
            parameter.setCustomParam("page_from", "CostAllocationList");
        }
        parameter.setPkId(costRecord.getLong("id"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The record opens read-only.
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    /**
     * 根据ID查询反写单号
     *
     * @param recordId
     * @return
     */
    private String queryRecordNumberById(Long recordId) {
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        QFilter filter = new QFilter("id", "=", recordId);
        DynamicObject costRecordDy = costRecordHelper.queryOne("id,recordnumber", new QFilter[] {filter});
        // A missing record yields an empty string, which then serves as the filter default.
        return costRecordDy == null ? "" : costRecordDy.getString("recordnumber");
    }
}
