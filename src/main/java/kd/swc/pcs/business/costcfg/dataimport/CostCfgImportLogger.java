/*
 * Gathers the error messages for one import row. It keeps the row itself so a report can show both
 * its index and its data.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 引入一行的错误信息。
 */
public class CostCfgImportLogger {

    private final ImportRowInfo importRowInfo;

    /**
     * The LinkedHashSet drops a repeated message and keeps messages in the order they were first
     * added.
     */
    private final Set<String> errorMessageSet = new LinkedHashSet<>(4);

    public CostCfgImportLogger(ImportRowInfo importRowInfo) {
        this.importRowInfo = importRowInfo;
    }

    public ImportRowInfo getImportRowInfo() {
        return importRowInfo;
    }

    public int getRowIndex() {
        return importRowInfo.getRowIndex();
    }

    /**
     * Returns the live set, so additions through it are stored here.
     */
    public Set<String> getErrorMessageSet() {
        return errorMessageSet;
    }
}
