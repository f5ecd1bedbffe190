// Stand-in for the host platform: a list page: filter container, filters and order, columns, a data provider, rows and cells; selecting,
// focusing and clicking hyperlinks are host actions.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final List<IListColumn> columns = new ArrayList<>(16);
    private final List<QFilter> filters = new ArrayList<>(4);
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<List<Object>> cells = new ArrayList<>();
    private String orderBy;
    private ListDataProvider provider;
    private DynamicObjectCollection rows;
    private int focusRow = -1;

    public ListView(ListShowParameter showParameter, FormView parent) {
        super(showParameter, parent, showParameter.getBillFormId(), "listPlugins");
    }

    @Override
    public String getBillFormId() {
        return entityName;
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> call) {
        each(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin)plugin);
            }
        });
    }

    private List<FilterColumn> filterColumns(JSONObject form, String key, boolean common) {
        List<FilterColumn> out = new ArrayList<>();
        JSONArray names = form.getJSONArray(key);
        for (int i = 0; names != null && i < names.size(); i++) {
            out.add(common ? new CommonFilterColumn(names.getString(i)) : new FilterColumn(names.getString(i)));
        }
        return out;
    }

    @Override
    protected void bindData() {
        JSONObject form = DataStore.get().getForm(entityName);
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(filterColumns(form, "fastFilters", false),
            filterColumns(form, "commonFilters", true), filterColumns(form, "schemeFilters", false));
        eachList(plugin -> plugin.filterContainerInit(filterArgs));
        ListShowParameter parameter = getFormShowParameter();
        SetFilterEvent filterEvent = new SetFilterEvent(this, null, new ArrayList<>(parameter.getListFilterParameter().getQFilters()));
        filterEvent.setOrderBy(parameter.getListFilterParameter().getOrderBy());
        eachList(plugin -> plugin.setFilter(filterEvent));
        filters.addAll(filterEvent.getQFilters());
        orderBy = filterEvent.getOrderBy();
        List<FilterColumn> all = new ArrayList<>(filterArgs.getFastFilterColumns());
        all.addAll(filterArgs.getCommonFilterColumns());
        for (FilterColumn column : all) {
            List<Object> values = new ArrayList<>(column.getDefaultValues());
            values.removeIf(value -> value == null || "".equals(value));
            if (!values.isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", values));
            }
        }
        JSONArray keys = form.getJSONArray("listColumns");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            columns.add(new ListColumn(keys.getString(i)));
        }
        JSONObject operationColumns = form.getJSONObject("operationColumns");
        if (operationColumns != null) {
            operationColumns.keySet().forEach(key -> columns.add(new ListOperationColumnDesc(key)));
        }
        eachList(plugin -> plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(columns)));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        eachList(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider();
        load();
    }

    /** Loads the rows through the data provider and packages each shown cell. */
    private void load() {
        List<String> keys = new ArrayList<>();
        columns.forEach(column -> keys.add(column.getListFieldKey()));
        provider.setQuery(entityName, filters.toArray(new QFilter[0]), orderBy, keys);
        // Every matching row is loaded in one call, from row 0 with no page limit, so packageData
        // runs for every row; the platform's list asks its provider for one page of rows at a
        // time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        cells.clear();
        JSONObject operationColumns = DataStore.get().getForm(entityName).getJSONObject("operationColumns");
        for (DynamicObject row : rows) {
            List<Object> rowCells = new ArrayList<>(columns.size());
            for (IListColumn column : columns) {
                Object value;
                if (column instanceof ListOperationColumnDesc) {
                    ArrayList<OperationColItem> items = new ArrayList<>();
                    operationColumns.getJSONArray(column.getListFieldKey()).forEach(op -> items.add(new OperationColItem(op.toString())));
                    value = items;
                } else {
                    List<Object> values = QFilter.resolve(row, column.getListFieldKey());
                    value = row.getDataEntityType().getProperties().containsKey(column.getListFieldKey())
                        ? row.get(column.getListFieldKey()) : values.isEmpty() ? null : values.get(0);
                }
                PackageDataEvent event = new PackageDataEvent(column, row, value);
                eachList(plugin -> plugin.packageData(event));
                rowCells.add(event.getFormatValue());
            }
            cells.add(rowCells);
        }
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    @Override
    protected void runOperation(String operateKey) {
        switch (operateKey) {
            case "refresh":
                load();
                break;
            case "submit":
            // In this stub, submit and audit write B or C straight into each selected record's
            // status field and save it, with no check of its current status; the platform runs
            // them as bill operations, with their validations and operation plug-ins.
            case "audit":
                for (ListSelectedRow row : getSelectedRows()) {
                    DynamicObject record = DataStore.get().load(entityName, row.getPrimaryKeyValue());
                    record.set("status", "submit".equals(operateKey) ? "B" : "C");
                    DataStore.get().save(record);
                }
                load();
                break;
            case "delete":
                DataStore.get().delete(entityName, new QFilter[] {new QFilter("id", "in", getSelectedRows().getPrimaryKeyValues())});
                load();
                break;
            case "new":
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId(entityName);
                parameter.setStatus(OperationStatus.ADDNEW);
                showForm(parameter);
                break;
            default:
                super.runOperation(operateKey);
                break;
        }
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The shown value of a cell, after packageData. */
    public Object getCell(int rowIndex, String columnKey) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getListFieldKey().equals(columnKey)) {
                return cells.get(rowIndex).get(i);
            }
        }
        return null;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow < 0 || focusRow >= rows.size() ? null : rows.get(focusRow).getPkValue();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host action: the user ticks these rows (by primary key). */
    public void selectRows(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
        }
    }

    /** Host action: the user focuses a row. */
    public void focusRow(int rowIndex) {
        focusRow = rowIndex;
    }

    /** Host action: the user clicks a hyperlink cell; unless a plug-in cancels, the row's bill opens read-only. */
    public void clickHyperlink(String fieldName, int rowIndex) {
        focusRow(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, rowIndex));
        eachList(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel() && !((ListShowParameter)getFormShowParameter()).isLookUp()) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(entityName);
            parameter.setPkId(getFocusRowPkId());
            parameter.setStatus(OperationStatus.VIEW);
            showForm(parameter);
        }
    }

    /** Host action: the user opens the picker of a filter column; the filters it would apply. */
    public List<QFilter> openFilterF7(String fieldName) {
        List<QFilter> f7Filters = new ArrayList<>();
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(fieldName, f7Filters);
        eachList(plugin -> plugin.filterContainerBeforeF7Select(event));
        return f7Filters;
    }

}
