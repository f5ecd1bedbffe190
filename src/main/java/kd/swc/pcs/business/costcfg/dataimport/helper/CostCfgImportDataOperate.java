/*
 * Saves the cost settings that passed validation. Each one is matched against stored records by
 * the ids of its main-sheet key fields: createorg, costadapter, source, and creatorobj on the
 * salary-item form. A setting with no match is saved new. Otherwise both entry collections of the
 * stored record are replaced and that record is saved.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportValidatorResult;

/**
 * 保存引入的成本设置。
 */
public class CostCfgImportDataOperate {

    private final String billFormId;

    private final CostCfgImportValidatorResult result;

    public CostCfgImportDataOperate(String billFormId, CostCfgImportValidatorResult result) {
        this.billFormId = billFormId;
        this.result = result;
    }

    /**
     * 已有相同组织、方案和来源的成本设置时替换其分录，否则新增（暂存）
     */
    public void invokeDataImport() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        for (DynamicObject costCfg : result.getValidCostCfgs()) {
            List<QFilter> filters = new ArrayList<>(4);
            for (String key : CostCfgExportHelper.getExportColumnMap(billFormId).keySet()) {
                // Removing the ".number" suffix turns "createorg.number" into "createorg", so the
                // match is by the referenced id rather than by the typed number.
                String field = key.substring(0, key.indexOf('.'));
                filters.add(new QFilter(field, "=", costCfg.getLong(field + ".id")));
            }
            // The filter uses the same key columns that group import rows, so one imported setting
            // lines up with one stored setting.
            DynamicObject oldCostCfg = helper.queryOne("id", filters.toArray(new QFilter[0]));
            if (oldCostCfg == null) {
                // New records are saved with status "A".
                costCfg.set("status", "A");
                helper.saveOne(costCfg);
                continue;
            }
            // Both collections are cleared even when the import has no rows for one of them, so
            // old rows of that type are removed.
            for (String entryKey : new String[] {"costcfgentryentity", "costcfgtypeentryentity"}) {
                DynamicObjectCollection entries = oldCostCfg.getDynamicObjectCollection(entryKey);
                entries.clear();
                entries.addAll(costCfg.getDynamicObjectCollection(entryKey));
            }
            // The stored record keeps its own header fields; only its entries change.
            helper.saveOne(oldCostCfg);
        }
    }
}
