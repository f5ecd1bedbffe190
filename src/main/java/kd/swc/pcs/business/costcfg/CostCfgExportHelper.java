/*
 * Maps each cost-setting form id to a source entity and a source label, and builds the ordered
 * column maps that export, the import header check, import row grouping and import saving all
 * share. getExportColumnMap gives the main-sheet columns, each keyed as "field.number".
 * getEntryExportColumnMap appends the entry columns to a copy of those. getEntryTypes describes
 * the entry collections a form supports, and getStruDimensions loads a cost structure's dimension
 * rows. billFormId must be a key of SOURCES: for any other id, SOURCES.get returns null and
 * indexing it throws NullPointerException.
 */
package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 成本设置引入引出的列。
 */
public class CostCfgExportHelper {

    /**
     * Resource project passed to every loadKDString call in this class.
     */
    private static final String PROJECT = "swc-pcs-business";

    /** 成本设置 -> {来源实体, 来源名称} */
    private static final Map<String, String[]> SOURCES = new HashMap<>(16);

    static {
        // Index 0 of each pair is the entity that source numbers are looked up in during import,
        // and index 1 fills the "{0}" of the source column label. pcs_costitemcfg and
        // pcs_costsalaryitemcfg both point at salaryitem.
        SOURCES.put("pcs_costdeptcfg", new String[] {"adminorg", "部门"});
        SOURCES.put("pcs_costpostcfg", new String[] {"position", "岗位"});
        SOURCES.put("pcs_costempcfg", new String[] {"person", "员工"});
        SOURCES.put("pcs_costitemcfg", new String[] {"salaryitem", "薪酬项目"});
        SOURCES.put("pcs_costgroupcfg", new String[] {"payrollgroup", "薪资核算组"});
        SOURCES.put("pcs_costjobcfg", new String[] {"job", "职位"});
        SOURCES.put("pcs_costsalaryfilecfg", new String[] {"salaryfile", "薪资档案"});
        SOURCES.put("pcs_costsalaryitemcfg", new String[] {"salaryitem", "薪酬项目"});
    }

    /**
     * 主表列：人力成本管理组织、成本维度方案、（档案薪酬项目的薪资档案）、来源，均按编码
     */
    public static Map<String, String> getExportColumnMap(String billFormId) {
        // Insertion order is the column order. The header check compares it cell by cell, and the
        // import row key and the save-time match both follow it. pcs_costsalaryitemcfg gets four
        // columns and every other form gets three.
        Map<String, String> columns = new LinkedHashMap<>(8);
        columns.put("createorg.number", ResManager.loadKDString("人力成本管理组织编码", "CostCfgExportHelper_0", PROJECT));
        columns.put("costadapter.number", ResManager.loadKDString("成本维度方案编码", "CostCfgExportHelper_1", PROJECT));
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            columns.put("creatorobj.number", ResManager.loadKDString("薪资档案编码", "CostCfgExportHelper_2", PROJECT));
        }
        // The second element of the SOURCES pair fills the placeholder, so each form gets its own
        // source label.
        columns.put("source.number", ResManager.loadKDString("{0}编码", "CostCfgExportHelper_3", PROJECT, SOURCES.get(billFormId)[1]));
        return columns;
    }

    /**
     * 分录列：主表列，再加成本设置类型、百分比和维度组合值（"维度编码:值编码;..."）。
     * 引入和引出都只用合并的维度组合值一列，withDimension 与 costStruId 不改变列。
     */
    public static Map<String, String> getEntryExportColumnMap(Map<String, String> mainColumnMap, boolean withDimension, long costStruId) {
        // Copying keeps the caller's main map unchanged, and the entry sheet starts with the same
        // key columns as the main sheet.
        Map<String, String> columns = new LinkedHashMap<>(mainColumnMap);
        columns.put("costtype", ResManager.loadKDString("成本设置类型", "CostCfgExportHelper_4", PROJECT));
        columns.put("proportion", ResManager.loadKDString("百分比(%)", "CostCfgExportHelper_5", PROJECT));
        columns.put("dimension", ResManager.loadKDString("成本维度组合值", "CostCfgExportHelper_6", PROJECT));
        return columns;
    }

    public static String getSourceEntity(String billFormId) {
        return SOURCES.get(billFormId)[0];
    }

    /**
     * 当前成本设置可用的成本设置类型：{分录, 维度成本类型, 类型名称, 百分比字段, 维度值字段, 显示值字段}。
     * 兜底成本设置只在部门成本设置，优先成本设置只在薪酬项目成本设置。
     */
    public static List<String[]> getEntryTypes(String billFormId) {
        List<String[]> types = new ArrayList<>(2);
        // This COST entry is always first, and the validator reads index 0 for the
        // percentage-total check. Array positions: 0 is the entry collection, 1 the cost type code
        // matched in dimension sub-rows, 2 the label matched against the costtype cell, and 3 to 5
        // the percentage, JSON and text field keys.
        types.add(new String[] {"costcfgentryentity", "COST", ResManager.loadKDString("成本设置", "CostCfgExportHelper_7", PROJECT),
            "calcostproportion", "hidekeyandvalue", "coststrucfgvalue"});
        String typeName = null;
        if ("pcs_costdeptcfg".equals(billFormId)) {
            typeName = ResManager.loadKDString("兜底成本设置", "CostCfgExportHelper_8", PROJECT);
        } else if ("pcs_costitemcfg".equals(billFormId)) {
            typeName = ResManager.loadKDString("优先成本设置", "CostCfgExportHelper_9", PROJECT);
        }
        if (typeName != null) {
            // Only the two named forms get a second type, so the list holds one or two entries.
            types.add(new String[] {"costcfgtypeentryentity", "pcs_costdeptcfg".equals(billFormId) ? "DEFAULT" : "PRIORITY", typeName,
                "costcfgtypeproportion", "hidetypekeyandvalue", "coststrutypecfgvalue"});
        }
        return types;
    }

    /**
     * 成本结构的维度行，按 seq 排序
     */
    public static List<DynamicObject> getStruDimensions(long costStruId) {
        DynamicObject costStru = new SWCDataServiceHelper("lcs_coststru").queryOne(costStruId);
        // A missing structure yields an empty list. Copying into a new list lets the sort run
        // without touching the loaded collection.
        List<DynamicObject> dimensions = costStru == null ? new ArrayList<>() : new ArrayList<>(costStru.getDynamicObjectCollection("dimensionentry"));
        dimensions.sort(Comparator.comparingInt(dimension -> dimension.getInt("seq")));
        return dimensions;
    }
}
