// Stand-in for the shared library kd.swc.hsbp: the payroll cost switch (on unless the host action turns it off).
package kd.swc.hsbp.business.cost;

public final class CostHelper {

    private static volatile boolean enableCost = true;

    private CostHelper() {
    }

    public static boolean isEnableCost() {
        return enableCost;
    }

    /** Host action: an administrator turns the cost switch on or off. */
    public static void setEnableCost(boolean enable) {
        enableCost = enable;
    }
}
