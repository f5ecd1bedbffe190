/*
 * Read-only queries shared by the allocation helpers. They cover the salary items marked for cost
 * allocation in a task's calculation rule, the allocation task of a calculation task, setup rows
 * of chosen files, and a data-permission check on calperson. AllotDetailHelper and
 * CostAllocationHelper both take their cost item map from here.
 */
package kd.swc.pcs.business.costallot.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 成本分摊查询。
 */
public class CostAllotHelper {

    public static Map<Long, DynamicObject> getCostSalaryItemMapByCalTaskId(long calTaskId) {
        // 核算任务计算规则中参与成本分摊的薪酬项目
        Map<Long, DynamicObject> items = new LinkedHashMap<>(8);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // A missing calculation task yields an empty map instead of an error.
        for (DynamicObject entry : task == null ? new ArrayList<DynamicObject>() : task.getDynamicObjectCollection("calrule.itementry")) {
            if (entry.getBoolean("iscostallocation")) {
                // Keyed by salary item id in rule order; a salary item listed twice keeps its last
                // entry.
                items.put(entry.getLong("salaryitem.id"), entry.getDynamicObject("salaryitem"));
            }
        }
        return items;
    }

    /**
     * 核算任务的分摊任务，没有时为 null
     */
    public static DynamicObject queryCostAllotByCalTaskId(Long calTaskId) {
        // Only id, status and modifytime are loaded; validateCostAllotDetail compares this
        // modifytime with the setup rows.
        return new SWCDataServiceHelper("pcs_allottask").queryOne("id,costtaskstatus,modifytime",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)});
    }

    /**
     * 核算任务下这些薪资档案的分摊结构
     */
    public static DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryFileIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId).and(new QFilter("salaryfile", "in", salaryFileIds));
        return new SWCDataServiceHelper("pcs_costsetuprst").query("id,salaryfile", new QFilter[] {filter});
    }

    /**
     * 分摊任务（含核算任务），已删除时为 null
     */
    public static DynamicObject queryCostAllotById(Long costAllotPkId) {
        return new SWCDataServiceHelper("pcs_allottask").queryOne(costAllotPkId);
    }

    /**
     * 数据权限内是否有该核算任务的核算人员
     */
    public static boolean checkGenerateAllotPerm(long calTaskId) {
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", "calperson", "47150e89000000ac");
        // When no rule list is returned, the check answers false.
        if (rules == null) {
            return false;
        }
        // The task filter is appended to the returned rules, so the check looks for a calperson of
        // this task within the permitted data.
        rules.add(new QFilter("caltask", "=", calTaskId));
        return new SWCDataServiceHelper("calperson").isExists(rules.toArray(new QFilter[0]));
    }
}
