// Stand-in for the shared library kd.hr.hbp: gives the log of a log entity.
package kd.hr.hbp.common.log;

public final class HRLogFactory {

    private HRLogFactory() {
    }

    public static HRLog getLog(String logEntity, Class<?> owner) {
        return new HRLog(logEntity);
    }
}
