// Stand-in for the host platform: the grid control of a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public BillList(String key, IListView view) {
        super(key, view);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return new ListSelectedRow(getFocusRowPkId());
    }

    /** The rows the list shows now, under its current filter. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ((ListView)getView()).getRows().forEach(row -> rows.add(new ListSelectedRow(row.getPkValue())));
        return rows;
    }

    public Object getFocusRowPkId() {
        return ((IListView)getView()).getFocusRowPkId();
    }
}
