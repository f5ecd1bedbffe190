// Stand-in for the host platform: the grid control of a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(String key, IListView view) {
        super(key, view);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return new ListSelectedRow(getFocusRowPkId());
    }

    public Object getFocusRowPkId() {
        return ((IListView)getView()).getFocusRowPkId();
    }
}
