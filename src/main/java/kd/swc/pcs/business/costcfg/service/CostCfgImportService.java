/*
 * Backs the import page: the empty template reuses the export service against the parent list.
 * flushAll publishes a failed import's error workbook through the import page cache, where the
 * progress page reads it.
 */
package kd.swc.pcs.business.costcfg.service;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 成本设置引入。
 */
public class CostCfgImportService {

    /**
     * 下载引入页面父列表对应成本设置的空模板
     */
    public void downLoadTemplate(IFormView view) {
        new CostCfgExportService().exportTemplate(view, (IListView)view.getParentView());
    }

    /**
     * 上传错误文件，地址记入引入页面缓存，引入结束且不成功
     */
    public void flushAll(SXSSFWorkbook workbook, String fileName, IFormView view) {
        // Progress 100 together with issuccess false is what makes the progress page stop and
        // offer the error download.
        String url = CostExportCommonHelper.upload(workbook, fileName);
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put(CostCfgImportConstants.ERROR_FILE_URL, url);
        pageCache.put("issuccess", "false");
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.saveChanges();
    }
}
