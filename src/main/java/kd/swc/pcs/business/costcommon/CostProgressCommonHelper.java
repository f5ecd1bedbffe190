package kd.swc.pcs.business.costcommon;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;

/**
 * 生成进度。
 */
public class CostProgressCommonHelper {

    public static void setShowProgressInfo(String cacheKeyFormat, String progressBarKey, IFormView view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void setCostProgressDetail(String cacheKeyFormat, String message, ProgressEvent event, IFormView view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void refreshParentView(IFormView view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void updateTerminationContent(IFormView view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void updateTerminationImage(IFormView view) {
        throw new UnsupportedOperationException("issue #5");
    }
}
