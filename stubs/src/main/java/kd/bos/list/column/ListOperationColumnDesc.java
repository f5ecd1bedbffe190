// Stand-in for the host platform: the operation column of a list; its cell value is the list of operation items.
package kd.bos.list.column;

import kd.bos.list.ListColumn;

public class ListOperationColumnDesc extends ListColumn {

    public ListOperationColumnDesc(String listFieldKey) {
        super(listFieldKey);
    }
}
