/*
 * Keys and values for the import page cache, written by the import service and read by the
 * progress page.
 */
package kd.swc.pcs.common.constants;

/**
 * 成本设置引入常量
 */
public final class CostCfgImportConstants {

    public static final Double DOUBLE_HUNDRED = 100.0D;

    public static final Double DOUBLE_ZERO = 0.0D;

    /** 引入起始页页面缓存：错误文件地址 */
    public static final String ERROR_FILE_URL = "errorfileurl";

    private CostCfgImportConstants() {
    }
}
