/*
 * Holds one sheet row as its index and its cells, each keyed by a column key.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.Map;

/**
 * 引入的一行。
 */
public class ImportRowInfo {

    /**
     * The sheet's 0-based row index; row 0 is the header, so data rows start at 1.
     */
    private final int rowIndex;

    private final Map<String, Object> data;

    public ImportRowInfo(int rowIndex, Map<String, Object> data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * 列标识 -> 单元格文本
     */
    public Map<String, Object> getData() {
        return data;
    }

    public String getText(String key) {
        Object value = data.get(key);
        // A missing key or null cell gives "", so callers can test isEmpty without a null check.
        return value == null ? "" : value.toString();
    }
}
