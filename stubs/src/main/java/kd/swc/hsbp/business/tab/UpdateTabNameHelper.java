// Stand-in for the shared library kd.swc.hsbp: renames a page's tab.
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;

public final class UpdateTabNameHelper {

    private UpdateTabNameHelper() {
    }

    public static void updateTabNameByWholeValue(IFormView view, String tabName) {
        view.getFormShowParameter().setCaption(tabName);
    }
}
