/*
 * Validates a two-sheet cost-setting import. validatorImportHeader checks the sheets against the
 * template columns. validateImportData then groups the rows of both sheets into cost settings by
 * their main-column values, resolves references by number, and builds entry rows. It also enforces
 * the COST percentage total and records every error in one CostCfgImportValidatorResult. Only the
 * three-argument constructor sets the rows and the form id that validateImportData reads. result
 * and costBizObjId are instance state, so one instance serves one import.
 */
package kd.swc.pcs.business.costcfg.dataimport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportValidatorResult;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowInfo;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportSheetHandler;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 引入校验。
 */
public class CostCfgImportValidator {

    private static final String PROJECT = "swc-pcs-business";

    /**
     * Sheet numbers used as keys in the result's error cache.
     */
    private static final int MAIN = 1;

    private static final int ENTRY = 2;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private List<ImportRowInfo> mainRows;

    private List<ImportRowInfo> entryRows;

    private String billFormId;

    /**
     * Set at the start of validateImportData, or 0 when no costbizobj matches the form. Dimension
     * sub-rows are then matched against it.
     */
    private long costBizObjId;

    private final CostCfgImportValidatorResult result = new CostCfgImportValidatorResult();

    public CostCfgImportValidator() {
    }

    public CostCfgImportValidator(List<ImportRowInfo> mainRows, List<ImportRowInfo> entryRows, String billFormId) {
        this.mainRows = mainRows;
        this.entryRows = entryRows;
        this.billFormId = billFormId;
    }

    /**
     * 至少两个页签，且两个页签的列标题与模板一致；不一致时返回错误信息
     */
    public String validatorImportHeader(Map<String, String> mainHeaders, Map<String, String> entryHeaders, Workbook workbook) {
        // With fewer than two sheets the check short-circuits, so getSheetAt(1) is never reached.
        if (workbook.getNumberOfSheets() < 2 || !isSameHeader(workbook.getSheetAt(0), mainHeaders)
            || !isSameHeader(workbook.getSheetAt(1), entryHeaders)) {
            return ResManager.loadKDString("引入文件的页签或列标题与模板不一致，请下载最新模板。", "CostCfgImportValidator_0",
                PROJECT);
        }
        return null;
    }

    private boolean isSameHeader(Sheet sheet, Map<String, String> headers) {
        // Header texts must equal the column labels in order. A trailing blank cell does not
        // count, but a missing, extra or reordered column fails.
        return CostCfgImportSheetHandler.getCellTexts(sheet.getRow(0)).equals(new ArrayList<>(headers.values()));
    }

    /**
     * 按主表列的值把两个页签的行归到成本设置；一个成本设置的行全部通过才引入，否则其余行也记上未引入
     */
    public CostCfgImportValidatorResult validateImportData() {
        DynamicObject costBizObj =
            new SWCDataServiceHelper("costbizobj").queryOne("id", new QFilter[] {new QFilter("bizobject", "=", billFormId)});
        costBizObjId = costBizObj == null ? 0L : costBizObj.getLong("id");
        Map<String, String> mainColumns = CostCfgExportHelper.getExportColumnMap(billFormId);
        Map<List<String>, CostCfgRows> costCfgRowsMap = new LinkedHashMap<>(16);
        for (ImportRowInfo row : mainRows) {
            // The key is the list of main-column texts in column order, such as
            // ["ORG01","ADP01","DEPT01"]. Main rows with identical values fall into the same
            // group.
            CostCfgRows costCfgRows = costCfgRowsMap.computeIfAbsent(getRowKey(row, mainColumns), key -> new CostCfgRows());
            costCfgRows.mainRows.add(row);
            // When main rows repeat a key, each one replaces costCfg, so the group keeps the
            // object from its last row, or null if that row failed.
            costCfgRows.costCfg = checkMainRow(row, mainColumns);
        }
        for (ImportRowInfo row : entryRows) {
            // Entry rows start with the same main columns, so an identical key finds the group. A
            // row whose key has no main row gets its own error.
            CostCfgRows costCfgRows = costCfgRowsMap.get(getRowKey(row, mainColumns));
            if (costCfgRows == null) {
                result.addError(ENTRY, row,
                    ResManager.loadKDString("成本核算设置页签中没有该行对应的成本设置。", "CostCfgImportValidator_1", PROJECT));
                continue;
            }
            costCfgRows.entryRows.add(row);
            // costCfg may be null here. The type and percentage are still checked, so the row can
            // report those errors.
            checkEntryRow(row, costCfgRows.costCfg);
        }
        // Index 0 is always the COST type, so the total covers only costcfgentryentity.
        String costTypeName = CostCfgExportHelper.getEntryTypes(billFormId).get(0)[2];
        String totalMessage = ResManager.loadKDString("成本设置的百分比合计不能超过100%。", "CostCfgImportValidator_2", PROJECT);
        for (CostCfgRows costCfgRows : costCfgRowsMap.values()) {
            DynamicObject costCfg = costCfgRows.costCfg;
            // Only entry rows that passed were added, so the sum covers just those. Rows at 60 and
            // 50 give 110, which exceeds 100 and flags every COST-type entry row in the group.
            if (costCfg != null && costCfg.getDynamicObjectCollection("costcfgentryentity").stream()
                .map(entry -> entry.getBigDecimal("calcostproportion")).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(HUNDRED) > 0) {
                costCfgRows.entryRows.stream().filter(row -> costTypeName.equals(row.getText("costtype")))
                    .forEach(row -> result.addError(ENTRY, row, totalMessage));
            }
            // A group passes when its cost setting was built and no entry row has an error,
            // including when it has no entry rows at all.
            if (costCfg != null && costCfgRows.entryRows.stream().noneMatch(row -> result.hasError(ENTRY, row))) {
                result.getValidCostCfgs().add(costCfg);
                continue;
            }
            String message = ResManager.loadKDString("同一成本设置的其他行有误，未引入。", "CostCfgImportValidator_3", PROJECT);
            // Rows that already hold an error keep only their own messages. Every clean row in a
            // failed group is told it was not imported.
            costCfgRows.mainRows.stream().filter(row -> !result.hasError(MAIN, row)).forEach(row -> result.addError(MAIN, row, message));
            costCfgRows.entryRows.stream().filter(row -> !result.hasError(ENTRY, row)).forEach(row -> result.addError(ENTRY, row, message));
        }
        return result;
    }

    /**
     * 引用按编码存在、成本维度方案属于该组织时返回待引入的成本设置，否则返回 null
     */
    private DynamicObject checkMainRow(ImportRowInfo row, Map<String, String> mainColumns) {
        // Each main row starts from a new empty object of the form's entity.
        DynamicObject costCfg = new SWCDataServiceHelper(billFormId).generateEmptyDynamicObject();
        boolean valid = true;
        for (Map.Entry<String, String> column : mainColumns.entrySet()) {
            String field = column.getKey().substring(0, column.getKey().indexOf('.'));
            // Each field picks the entity its number is looked up in. The source column uses the
            // form's SOURCES entry.
            String entity = "createorg".equals(field) ? "org" : "costadapter".equals(field) ? "lcs_costadaption"
                : "creatorobj".equals(field) ? "salaryfile" : CostCfgExportHelper.getSourceEntity(billFormId);
            String number = row.getText(column.getKey());
            DynamicObject value = queryByNumber(entity, number);
            if (value == null) {
                valid = false;
                // An empty cell gets the "please fill" message, and a filled cell with an unknown
                // number gets "does not exist".
                result.addError(MAIN, row, number.isEmpty()
                    ? ResManager.loadKDString("请填写“{0}”。", "CostCfgImportValidator_4", PROJECT, column.getValue())
                    : ResManager.loadKDString("“{0}”为“{1}”的数据不存在。", "CostCfgImportValidator_10", PROJECT, column.getValue(), number));
            } else {
                costCfg.set(field, value.getPkValue());
            }
        }
        // This check runs only when every reference resolved. It compares the organization held by
        // the chosen adaption with the chosen organization.
        if (valid && costCfg.getLong("costadapter.createorg.id") != costCfg.getLong("createorg.id")) {
            valid = false;
            result.addError(MAIN, row, ResManager.loadKDString("成本维度方案“{0}”不属于人力成本管理组织“{1}”。", "CostCfgImportValidator_5",
                PROJECT, row.getText("costadapter.number"), row.getText("createorg.number")));
        }
        if (!valid) {
            return null;
        }
        // The cost structure comes from the adaption, and dimension checks for this setting's
        // entry rows read it back.
        costCfg.set("coststru", costCfg.getLong("costadapter.coststru.id"));
        costCfg.set("sourcetype", costBizObjId);
        return costCfg;
    }

    /**
     * 成本设置类型、百分比和维度组合值都通过时在成本设置上加一行
     */
    private void checkEntryRow(ImportRowInfo row, DynamicObject costCfg) {
        // The type is matched by its label in the costtype cell, so a label the form does not
        // support gives null.
        String[] type = CostCfgExportHelper.getEntryTypes(billFormId).stream().filter(types -> types[2].equals(row.getText("costtype")))
            .findFirst().orElse(null);
        if (type == null) {
            result.addError(ENTRY, row,
                ResManager.loadKDString("成本设置类型“{0}”不适用于当前成本设置。", "CostCfgImportValidator_6", PROJECT, row.getText("costtype")));
        }
        String proportionText = row.getText("proportion");
        // Unparsable text, including an empty cell, gives null. The accepted range is 0 to 100
        // inclusive, so 0, 12.5 and 100 pass.
        BigDecimal proportion = NumberUtils.isParsable(proportionText) ? new BigDecimal(proportionText) : null;
        if (proportion == null || proportion.signum() < 0 || proportion.compareTo(HUNDRED) > 0) {
            result.addError(ENTRY, row,
                ResManager.loadKDString("百分比“{0}”须为0到100之间的数字。", "CostCfgImportValidator_7", PROJECT, proportionText));
        }
        // Dimension checking is skipped when the type is unknown or the cost setting failed, since
        // it needs the type code and the cost structure.
        String[] dimensionValue = type == null || costCfg == null ? null : checkDimensions(row, costCfg, type[1]);
        // hasError covers the type, percentage and dimension errors just recorded, so an entry is
        // added only for a fully clean row.
        if (dimensionValue != null && !result.hasError(ENTRY, row)) {
            // type[0] selects the entry collection. Fields 3 to 5 receive the percentage, the id
            // JSON and the display text.
            DynamicObject entry = costCfg.getDynamicObjectCollection(type[0]).addNew();
            entry.set(type[3], proportion);
            entry.set(type[4], dimensionValue[0]);
            entry.set(type[5], dimensionValue[1]);
        }
    }

    /**
     * "维度编码:值编码;..." 的维度须是成本结构中该成本设置类型的维度，值须存在；
     * 返回 {维度ID -> 值ID 的 JSON, "维度名称:值名称;..."}，按维度顺序
     */
    private String[] checkDimensions(ImportRowInfo row, DynamicObject costCfg, String costType) {
        Map<String, DynamicObject> dimensions = new LinkedHashMap<>(8);
        // Only the structure's dimensions whose sub-rows match this business object and cost type
        // are kept. They are keyed by dimension number, in seq order.
        for (DynamicObject dimension : CostCfgExportHelper.getStruDimensions(costCfg.getLong("coststru.id"))) {
            if (dimension.getDynamicObjectCollection("subentryentity").stream()
                .anyMatch(sub -> sub.getLong("costbizobj.id") == costBizObjId && costType.equals(sub.getString("costtype")))) {
                dimensions.put(dimension.getString("costdimension.number"), dimension);
            }
        }
        Map<String, DynamicObject> values = new HashMap<>(8);
        // For "D1:V1;D2:V2" each part is one dimension. An empty cell splits into one blank part,
        // which is skipped, leaving a row with no dimensions that is still valid.
        for (String part : row.getText("dimension").split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            // Limit 2 keeps any further ':' in the value. A part with no ':' gets an empty value,
            // which is reported as not existing.
            String[] numbers = part.split(":", 2);
            String dimensionNumber = numbers[0].trim();
            String valueNumber = numbers.length < 2 ? "" : numbers[1].trim();
            DynamicObject dimension = dimensions.get(dimensionNumber);
            DynamicObject value = dimension == null ? null : queryByNumber(dimension.getString("costdimension.valueentity"), valueNumber);
            if (dimension == null) {
                result.addError(ENTRY, row,
                    ResManager.loadKDString("维度“{0}”不是该成本维度方案成本结构中可用的维度。", "CostCfgImportValidator_8", PROJECT, dimensionNumber));
            } else if (value == null) {
                result.addError(ENTRY, row,
                    ResManager.loadKDString("维度“{0}”的值“{1}”不存在。", "CostCfgImportValidator_9", PROJECT, dimensionNumber, valueNumber));
            } else {
                // If a dimension number repeats, the later value wins.
                values.put(dimensionNumber, value);
            }
        }
        Map<String, String> keyAndValue = new LinkedHashMap<>(8);
        StringJoiner text = new StringJoiner(";");
        // Output follows structure order, not cell order. "D2:B;D1:A" with structure order D1, D2
        // yields text "name1:nameA;name2:nameB".
        dimensions.forEach((number, dimension) -> {
            DynamicObject value = values.get(number);
            if (value != null) {
                keyAndValue.put(dimension.getString("costdimension.id"), value.getString("id"));
                text.add(dimension.getString("costdimension.name") + ":" + value.getString("name"));
            }
        });
        // With no values, both the JSON and the text are empty strings.
        return new String[] {keyAndValue.isEmpty() ? "" : JSON.toJSONString(keyAndValue), text.toString()};
    }

    private DynamicObject queryByNumber(String entity, String number) {
        // An empty number returns null without querying. Otherwise the lookup is by the number
        // field.
        return number.isEmpty() ? null : new SWCDataServiceHelper(entity).queryOne("id", new QFilter[] {new QFilter("number", "=", number)});
    }

    private List<String> getRowKey(ImportRowInfo row, Map<String, String> mainColumns) {
        // Texts of the main columns in map order; both sheets are grouped by this key.
        return mainColumns.keySet().stream().map(row::getText).collect(Collectors.toList());
    }

    /**
     * 一个成本设置在两个页签中的行
     */
    private static class CostCfgRows {

        /**
         * Null when the group's last main row failed its checks.
         */
        private DynamicObject costCfg;

        private final List<ImportRowInfo> mainRows = new ArrayList<>(1);

        private final List<ImportRowInfo> entryRows = new ArrayList<>(4);
    }
}
