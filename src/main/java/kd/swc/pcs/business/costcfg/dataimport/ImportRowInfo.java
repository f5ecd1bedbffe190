package kd.swc.pcs.business.costcfg.dataimport;

import java.util.Map;

/**
 * 引入的一行。
 */
public class ImportRowInfo {

    public Map<String, Object> getData() {
        throw new UnsupportedOperationException("issue #4");
    }
}
