// Stand-in for the shared library kd.hr.hbp: what a background task was created with.
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Map;

public class JobFormInfo {

    private final Map<String, Object> params;

    public JobFormInfo(Map<String, Object> params) {
        this.params = params == null ? null : new HashMap<>(params);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
