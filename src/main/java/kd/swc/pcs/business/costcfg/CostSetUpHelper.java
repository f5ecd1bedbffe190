/*
 * Reads cost allocation result records and user names for the cost-setting module. Each lookup
 * builds its own SWCDataServiceHelper and keeps no state between calls.
 */
package kd.swc.pcs.business.costcfg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 成本分摊结构结果查询。
 */
public class CostSetUpHelper {

    /**
     * 核算任务下已生成分摊结构的薪资档案；personLevelOnly 为 true 时只取有人员级（无薪酬项目）结构的档案
     */
    public static List<Long> getExistSalaryFileIds(long calTaskId, boolean personLevelOnly) {
        DynamicObject[] rows = new SWCDataServiceHelper("pcs_costsetuprst").query("salaryfile,salaryitem",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        // A salaryitem id of 0 marks a person-level row. Rows for file 5 with items 0 and 7 keep
        // file 5 either way, while rows only with item 7 drop it when personLevelOnly is true.
        // distinct keeps first-seen order.
        return Arrays.stream(rows).filter(row -> !personLevelOnly || row.getLong("salaryitem.id") == 0L)
            .map(row -> row.getLong("salaryfile.id")).distinct().collect(Collectors.toList());
    }

    public static String getUserNameById(String userId) {
        // StringUtils.isNumeric is false for null and empty strings, so these return "" without a
        // query.
        if (!StringUtils.isNumeric(userId)) {
            return "";
        }
        DynamicObject user = new SWCDataServiceHelper("user").queryOne(Long.valueOf(userId));
        return user == null ? "" : user.getString("name");
    }
}
