package kd.swc.pcs.business.costcfg.dataimport;

import java.util.Set;

/**
 * 引入一行的错误信息。
 */
public class CostCfgImportLogger {

    public ImportRowInfo getImportRowInfo() {
        throw new UnsupportedOperationException("issue #4");
    }

    public int getRowIndex() {
        throw new UnsupportedOperationException("issue #4");
    }

    public Set<String> getErrorMessageSet() {
        throw new UnsupportedOperationException("issue #4");
    }
}
