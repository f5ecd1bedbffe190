package kd.swc.pcs.business.costallot;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 成本分摊明细。
 */
public class CostAllotDetailHelper {

    public static List<Long> getFileIdsByTask(Long calTaskId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void openCostTaskGenerateScheme(IFormView view, String pluginName) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Long queryAllotBillIdByAllotDetailId(Long allotDetailId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static DynamicObject queryCostAllotByPkId(String properties, Long pkId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static DynamicObject querySetUpConstObjById(long costSetupConstId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static String getIdVal(String segmentValue) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramJSONObject) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void setGridScaleField(PackageDataEvent event, String amountKey, String currencyKey, int precision) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static boolean isExistsAdjustment(Long allotDetailId) {
        throw new UnsupportedOperationException("issue #7");
    }
}
