// Stand-in for the shared library kd.swc.hsbp: calc persons of payroll tasks.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class CalPersonHelper {

    private CalPersonHelper() {
    }

    /** The salary files of the task's calc persons, each once. */
    public static List<Long> getFileIdsByTask(Long calTaskId) {
        Set<Long> fileIds = new LinkedHashSet<>();
        for (DynamicObject calPerson : DataStore.get().query("calperson", new QFilter[] {new QFilter("caltask", "=", calTaskId)})) {
            fileIds.add(calPerson.getLong("salaryfile.id"));
        }
        return new ArrayList<>(fileIds);
    }
}
