/*
 * Turns unbilled cost allocation details of one cost adaption scheme into allocation bills.
 * buildAllotBill selects details through getDetailFilters and groups them by the fields of the
 * chosen split-bill rule. It then saves one bill per group and marks that group's details as
 * billed, with the bill id and number. The returned map is empty on success and holds errorMsg
 * when no detail matched.
 */
package kd.swc.pcs.business.costallot.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 由成本分摊明细生成分配单。
 */
public class CostBuildAllotBillService {

    /**
     * Detail status for billed; details with this status are excluded from later runs by
     * getDetailFilters.
     */
    private static final String BILLED = "1";

    public Map<String, Object> buildAllotBill(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject[] details = detailHelper.query("", getDetailFilters(param));
        if (details.length == 0) {
            result.put("errorMsg", ResManager.loadKDString("没有可生成分摊单的分摊明细。",
                    "CostBuildAllotBillService_0", "swc-pcs-business", new Object[] {}));
            return result;
        }
        // 按分单规则的拆单字段分组，没有规则时生成一张分摊单
        DynamicObject rule = new SWCDataServiceHelper("pcs_splitbillrule").queryOne(param.get("splitbillruleid"));
        // Without a rule there are no split fields, so every detail gets the key "" and one bill
        // covers all details.
        String[] splitFields = rule == null ? new String[0] : rule.getString("splitfields").split(",");
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : details) {
            StringBuilder key = new StringBuilder();
            for (String field : splitFields) {
                // The group key joins the trimmed fields' values with '|' in rule order; for
                // fields "personorg, coststru", a detail with values 5 and 7 gets the key "5|7|".
                key.append(detail.getString(field.trim())).append('|');
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>(16)).add(detail);
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("pcs_allotbill");
        // Org and scheme of every bill come from the first detail; the filter already limits all
        // details to one scheme.
        DynamicObject costAdaption = details[0].getDynamicObject("costadapter");
        Date now = new Date();
        String billNoPrefix = "FTD" + new SimpleDateFormat("yyyyMMdd").format(now);
        // Numbering continues after the bills that already carry today's prefix; with 3 such
        // bills, two new groups get the suffixes 0004 and 0005.
        int seq = billHelper.query("id", new QFilter[] {new QFilter("billno", "like", billNoPrefix + "%")}).length;
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject bill = billHelper.generateEmptyDynamicObject();
            String billNo = billNoPrefix + String.format("%04d", ++seq);
            // The bill amount is the sum of calamount over all entry rows of all details in the
            // group.
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject detail : group) {
                for (DynamicObject entry : detail.getDynamicObjectCollection("pcs_allotdetailentry")) {
                    amount = amount.add(entry.getBigDecimal("calamount"));
                }
            }
            bill.set("billno", billNo);
            bill.set("org", costAdaption.getLong("createorg.id"));
            bill.set("costadapter", costAdaption.getLong("id"));
            bill.set("splitbillrule", rule == null ? null : rule.getPkValue());
            bill.set("billstatus", "A");
            bill.set("amount", amount);
            bill.set("createtime", now);
            bill.set("creator", RequestContext.get().getCurrUserId());
            // The id returned by saveOne is written back to each detail of the group.
            Object billId = billHelper.saveOne(bill);
            // 明细标记为已生成分摊单
            for (DynamicObject detail : group) {
                detail.set("allotbill", billId);
                detail.set("allotbillno", billNo);
                detail.set("allotbillstatus", BILLED);
                detail.set("modifytime", now);
            }
            detailHelper.save(group.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * 方案下未生成分摊单的明细，按分摊任务依据过滤：0 全部，1 发薪日期在范围内，2 任务期间在范围内，3 所选任务
     */
    private QFilter[] getDetailFilters(Map<String, Object> param) {
        QFilter filter = new QFilter("costadapter.id", "=", param.get("costadaptionid"));
        filter.and(new QFilter("allotbillstatus", "!=", BILLED));
        Object startDate = param.get("startdate");
        Object endDate = param.get("enddate");
        String calTaskAccord = (String) param.get("caltaskaccord");
        if ("1".equals(calTaskAccord)) {
            // The task's pay date must fall inside the inclusive range.
            filter.and(new QFilter("caltask.paydate", ">=", startDate)).and(new QFilter("caltask.paydate", "<=", endDate));
        } else if ("2".equals(calTaskAccord)) {
            // The task period must lie fully inside the range.
            filter.and(new QFilter("caltask.startdate", ">=", startDate)).and(new QFilter("caltask.enddate", "<=", endDate));
        } else if ("3".equals(calTaskAccord)) {
            // Any other basis, including "0", adds no task filter.
            filter.and(new QFilter("caltask.id", "in", param.get("caltaskidlist")));
        }
        return new QFilter[] {filter};
    }
}
