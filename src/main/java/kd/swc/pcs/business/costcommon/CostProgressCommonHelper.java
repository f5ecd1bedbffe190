/*
 * Drives a cost generation progress page from a cached progress record. setShowProgressInfo paints
 * the state when the page opens, and setCostProgressDetail runs on every bar tick. Both return
 * silently when no record exists yet. Once the status reaches 2, setCostProgressDetail stops the
 * bar and swaps the buttons. The remaining methods refresh the parent list and show the terminated
 * state.
 */
package kd.swc.pcs.business.costcommon;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 生成进度：进度从应用缓存 pcs 读取，缓存键由页面参数 caltaskid 格式化得到。
 */
public class CostProgressCommonHelper {

    private static final String KEY_PROGRESS_TEXT = "progresstext";

    /**
     * 打开进度页面时显示当前进度
     */
    public static void setShowProgressInfo(String cacheKeyFormat, String progressBarKey, IFormView view) {
        // With no record yet, the bar and the label keep their current display.
        CostAllocationProgressInfo progressInfo = getProgressInfo(cacheKeyFormat, view);
        if (progressInfo == null) {
            return;
        }
        ProgressBar progressBar = view.getControl(progressBarKey);
        progressBar.setPercent(getPercent(progressInfo));
        Label label = view.getControl(KEY_PROGRESS_TEXT);
        label.setText(getProgressText("", progressInfo));
    }

    /**
     * 进度条每次刷新时设置进度；生成结束（状态2）时停止进度条并显示查看结果、查看报告和关闭按钮
     */
    public static void setCostProgressDetail(String cacheKeyFormat, String message, ProgressEvent event, IFormView view) {
        CostAllocationProgressInfo progressInfo = getProgressInfo(cacheKeyFormat, view);
        if (progressInfo == null) {
            return;
        }
        // The percent is computed before the status check and forced to 100 at status 2, even if
        // the counts are behind.
        int percent = getPercent(progressInfo);
        Label label = view.getControl(KEY_PROGRESS_TEXT);
        label.setText(getProgressText(message, progressInfo));
        if (progressInfo.getStatus() == 2) {
            percent = 100;
            // The event source is the bar that fired this tick, and it is the one stopped.
            ProgressBar progressBar = (ProgressBar)event.getSource();
            progressBar.stop();
            view.setVisible(Boolean.TRUE, "btn_viewresult", "btn_viewrecord", "btn_close");
            view.setVisible(Boolean.FALSE, "btn_min", "btn_termination");
        }
        event.setProgress(percent);
    }

    /**
     * 刷新父页面列表
     */
    public static void refreshParentView(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        // The refresh runs on the parent from this page's request, and sendFormAction delivers the
        // parent's update to the client.
        parentView.invokeOperation("refresh");
        view.sendFormAction(parentView);
    }

    public static void updateTerminationContent(IFormView view) {
        Label label = view.getControl("terminationtext");
        label.setText(ResManager.loadKDString("已终止。", "CostProgressCommonHelper_1", "swc-pcs-business"));
    }

    public static void updateTerminationImage(IFormView view) {
        Image image = view.getControl("terminationimage");
        image.setUrl("/images/pc/other/termination.png");
    }

    private static CostAllocationProgressInfo getProgressInfo(String cacheKeyFormat, IFormView view) {
        Object calTaskId = view.getFormShowParameter().getCustomParam("caltaskid");
        // For example, the format "x_%s" with caltaskid 42 gives the key "x_42", and a missing
        // parameter is formatted as "null".
        return SWCAppCache.get("pcs").get(String.format(cacheKeyFormat, calTaskId), CostAllocationProgressInfo.class);
    }

    private static int getPercent(CostAllocationProgressInfo progressInfo) {
        // A zero total avoids dividing by zero: the result is 100 when generation has ended
        // (status 2) and 0 otherwise.
        if (progressInfo.getTotal() == 0) {
            return progressInfo.getStatus() == 2 ? 100 : 0;
        }
        // Integer division rounds down, so 7 of 9 gives 77.
        return progressInfo.getFinish() * 100 / progressInfo.getTotal();
    }

    private static String getProgressText(String message, CostAllocationProgressInfo progressInfo) {
        // Fills the pattern with the message, finished, total, success and fail counts; an empty
        // message with 3 of 10, 2 ok and 1 failed reads "已处理3/10，成功2，失败1。".
        return ResManager.loadKDString("{0}已处理{1}/{2}，成功{3}，失败{4}。", "CostProgressCommonHelper_0", "swc-pcs-business",
            message, progressInfo.getFinish(), progressInfo.getTotal(), progressInfo.getSuccess(), progressInfo.getFail());
    }
}
