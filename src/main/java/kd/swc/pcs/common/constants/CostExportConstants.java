package kd.swc.pcs.common.constants;

/**
 * 成本引出常量
 */
public final class CostExportConstants {

    /** SXSSF keeps this many rows in memory while writing. */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;

    private CostExportConstants() {
    }
}
