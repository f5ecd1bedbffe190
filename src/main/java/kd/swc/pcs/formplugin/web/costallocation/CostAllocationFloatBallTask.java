/*
 * Runs as a background task that watches one calculation task's progress record in the "pcs"
 * application cache. It polls once a second, turns the record's finished and total counts into a
 * whole percentage, and reports it to the background-task framework. The loop stops when the
 * record is gone, the percentage reaches 100, the status is 2, or the sleep is interrupted. It
 * also stops when the percentage has stayed the same for more than three hours.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 描述：本段代码的作用的：跟踪缓存，在页面中，查询该缓存，更新进度。
 */
public class CostAllocationFloatBallTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(CostAllocationFloatBallTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 后台任务执行时，传入的参数
        String calTaskId = (String)params.get("caltaskid");
        // 进度
        int preProgress = 0;
        // 时间，判断循环中的上一次的时间
        Date preChangeTime = new Date();
        while(true){
            // The key is built from the caltaskid parameter with the same format string the
            // progress dialog plugin uses, so both read the same record.
            CostAllocationProgressInfo progressInfo = SWCAppCache.get("pcs")
                    .get(String.format("cache_costallocation_key_%s", calTaskId), CostAllocationProgressInfo.class);

            // 缓存失效时，不再处理的逻辑
            if(progressInfo == null){
                return;
            }
            int status = progressInfo.getStatus();

            int progress = 0;
            int total = progressInfo.getTotal();// 分母，进行处理的总数。
            int finishCount = progressInfo.getFinish();// 分子，处理过的条数

            if (total != 0){
                // The ratio is rounded HALF_UP to two decimals before scaling. For example, 7 of 9
                // gives 0.78, which becomes 78. A total of 0 leaves progress at 0.
                progress = new BigDecimal(String.valueOf(finishCount))
                        .divide(new BigDecimal(String.valueOf(total)),2, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .intValue();
            }
            // 当进度大于等于 100时，本段 while循环将不再向下执行，结束运行。
            if (progress >= 100){
                String desc = ResManager.loadKDString("生成成本分摊结构已完成", "CostAllocationFloatBallTask_0", "swc-pcs-formplugin");
                // At 100 the completion text replaces the percentage text, and the task returns
                // without checking the status.
                HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, params);
                logger.info(desc);
                return;
            }
            String desc = ResManager.loadKDString("生成成本分摊结构进度为：{0}%%", "CostAllocationFloatBallTask_1", "swc-pcs-formplugin", progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, desc, params);

            // The status check comes after the feedback call, so the last percentage is still
            // reported before the loop exits on status 2.
            if (status == 2){
                return;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                logger.error(ResManager.loadKDString("休眠失败：{0}", "CostAllocationFloatBallTask_2","swc-pcs-formplugin", e.getMessage()));
                // This restores the interrupt flag that catching InterruptedException cleared,
                // then ends the task.
                Thread.currentThread().interrupt();
                return;
            }

            Date now = new Date();
            // The idle timer restarts only when the percentage changes.
            if (progress != preProgress){
                preProgress = progress;
                preChangeTime = now;
            }
            // 3 * 1000 * 60 * 60 is 10,800,000 ms, which is three hours without any change in the
            // percentage.
            if (now.getTime() - preChangeTime.getTime() > 3 * 1000L * 60 * 60){
                break;
            }

        }
    }

}
