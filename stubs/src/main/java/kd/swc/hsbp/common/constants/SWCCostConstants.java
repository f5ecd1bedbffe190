// Stand-in for the shared library kd.swc.hsbp: payroll cost constants, agreeing with host-data.json.
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {

    /** The costbizobj row of the salary-file item cost setting (pcs_costsalaryitemcfg). */
    public static final Long COST_TYPE_SALARYFILEITEM = 19008L;

    /** The mapobj value of pcs_costadaptionmap rows that map payroll groups. */
    public static final String MAPOBJ_PAYROLLGROUP = "1";

    private SWCCostConstants() {
    }
}
