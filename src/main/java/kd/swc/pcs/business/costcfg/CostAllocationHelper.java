package kd.swc.pcs.business.costcfg;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 成本分摊结构生成：核算任务查询、生成方案、确认与后台生成。
 */
public class CostAllocationHelper {

    public static DynamicObject getCalTaskId(Long costAllocationPkId) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static DynamicObject queryCostAllocationByCalTaskId(Long calTaskId) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void openCostGenerateScheme(IFormView view, String pluginName) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void setCostInfoToCache(ClosedCallBackEvent event, IFormView view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void preGenerateSetUp(IFormView view, String pluginName, String costAdapterId) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static String getUseTime(Date createTime, Date finishTime) {
        throw new UnsupportedOperationException("issue #6");
    }
}
