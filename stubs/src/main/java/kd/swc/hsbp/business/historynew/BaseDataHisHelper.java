// Stand-in for the shared library kd.swc.hsbp: history versions of base data: a page opened with the custom param isHisPage = true shows history.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    public static boolean isHisPage(IFormView view) {
        return Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("isHisPage"));
    }
}
