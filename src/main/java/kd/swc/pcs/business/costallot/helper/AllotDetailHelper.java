package kd.swc.pcs.business.costallot.helper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;

/**
 * 生成成本分摊明细。
 */
public class AllotDetailHelper {

    public static List<Long> getExistSalaryFileNumber(Long calTaskId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public CostAllotValidateResult validateCostAllotDeatail(Long calTaskId, CostAllotValidateResult result) {
        throw new UnsupportedOperationException("issue #7");
    }

    public void dealCostAllotDeatail(IFormView view, String pluginName, String strategy, String salaryFiles) {
        throw new UnsupportedOperationException("issue #7");
    }
}
