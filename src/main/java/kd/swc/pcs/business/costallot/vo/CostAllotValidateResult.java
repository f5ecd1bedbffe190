/*
 * Carries the outcome of AllotDetailHelper.validateCostAllotDetail: a stop flag, an optional code
 * and a message.
 */
package kd.swc.pcs.business.costallot.vo;

/**
 * 生成成本分摊明细前的校验结果：flag 为 true 时不生成，code "1" 表示分摊结构已变化。
 */
public class CostAllotValidateResult {

    private boolean flag;
    /**
     * Defaults to empty; only the setup-changed case sets "1".
     */
    private String code = "";
    private String message;

    public CostAllotValidateResult(boolean flag, String message) {
        this.flag = flag;
        this.message = message;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }
}
