/*
 * Carries the state the validator builds and the saver reads. Errors are kept per sheet and row,
 * alongside the list of cost settings that passed.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 引入校验结果：错误信息按页签（1 主表，2 分录）和行号记录，校验通过的成本设置待保存。
 */
public class CostCfgImportValidatorResult {

    /**
     * The outer key is the sheet number and the inner key is the row index. Both maps are created
     * on the first error.
     */
    private final Map<Integer, Map<Integer, CostCfgImportLogger>> logCache = new HashMap<>(4);

    private final List<DynamicObject> validCostCfgs = new ArrayList<>(10);

    public Map<Integer, Map<Integer, CostCfgImportLogger>> getLogCache() {
        return logCache;
    }

    public List<DynamicObject> getValidCostCfgs() {
        return validCostCfgs;
    }

    public void addError(int sheet, ImportRowInfo row, String message) {
        // The first error for a row creates the maps and its logger. Later messages join the same
        // set, and exact duplicates collapse.
        logCache.computeIfAbsent(sheet, key -> new HashMap<>(16))
            .computeIfAbsent(row.getRowIndex(), key -> new CostCfgImportLogger(row)).getErrorMessageSet().add(message);
    }

    public boolean hasError(int sheet, ImportRowInfo row) {
        // The lookup is by row index only, so two rows on one sheet with equal indexes share a
        // logger.
        return logCache.containsKey(sheet) && logCache.get(sheet).containsKey(row.getRowIndex());
    }
}
