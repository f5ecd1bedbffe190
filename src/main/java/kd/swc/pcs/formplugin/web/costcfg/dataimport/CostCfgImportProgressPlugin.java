/*
 * Shows the progress of an import that runs from another page, then its outcome. Each bar tick
 * reads progress and issuccess from the start page's cache, which CostCfgImportService.flushAll
 * fills for a failed import. When progress reaches 100 and a result is present, the bar stops and
 * the text reports success, partial success with an error file, or failure. The close and download
 * buttons then appear. The result is copied into this page's cache so beforeClosed can return it
 * to the start page.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

/**
 * 成本设置引入进度：进度、是否成功和错误文件从引入起始页（参数 pageId）的页面缓存读取
 */
public class CostCfgImportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_PROGRESSBAR = "progressbar";

    private static final String KEY_ISSUCCESS = "issuccess";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_close", "btn_downloaderror");
        // Registering this plugin as the listener routes every bar tick to onProgress.
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label title = this.getControl("title");
        title.setText((String)this.getView().getFormShowParameter().getCustomParam("title"));
        setProgressText(ResManager.loadKDString("正在引入数据，请稍候。", "CostCfgImportProgressPlugin_0", "swc-pcs-formplugin"));
        // Both buttons stay hidden until onProgress sees the end of the import.
        this.getView().setVisible(Boolean.FALSE, "btn_close", "btn_downloaderror");
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        SWCPageCache importPageCache = getImportPageCache();
        // Progress is stored as a Double, matching DOUBLE_HUNDRED, and intValue truncates, so 99.9
        // shows 99 and does not end the import.
        Double progress = importPageCache.get("progress", Double.class);
        String isSuccess = importPageCache.get(KEY_ISSUCCESS, String.class);
        int percent = progress == null ? 0 : progress.intValue();
        progressEvent.setProgress(percent);
        // 进度到100且已写入结果时引入结束
        if (percent < 100 || isSuccess == null) {
            // Neither condition alone is enough: progress 100 without a result keeps polling.
            return;
        }
        ((ProgressBar)progressEvent.getSource()).stop();
        // Kept in this page's own cache so beforeClosed can return it without reading the start
        // page's cache again.
        this.getView().getPageCache().put(KEY_ISSUCCESS, isSuccess);
        // An error file counts only when the import did not succeed and a URL was stored.
        boolean hasErrorFile = !"true".equals(isSuccess) && importPageCache.get(CostCfgImportConstants.ERROR_FILE_URL, String.class) != null;
        if ("true".equals(isSuccess)) {
            setProgressText(ResManager.loadKDString("引入成功。", "CostCfgImportProgressPlugin_1", "swc-pcs-formplugin"));
        } else if (hasErrorFile) {
            setProgressText(
                ResManager.loadKDString("引入完成，有错误的数据未引入，请下载错误信息。", "CostCfgImportProgressPlugin_2", "swc-pcs-formplugin"));
        } else {
            setProgressText(ResManager.loadKDString("引入失败。", "CostCfgImportProgressPlugin_3", "swc-pcs-formplugin"));
        }
        this.getView().setVisible(Boolean.TRUE, "btn_close");
        // The download button follows hasErrorFile, so a plain failure offers only Close.
        this.getView().setVisible(hasErrorFile, "btn_downloaderror");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btn_close".equals(key)) {
            this.getView().close();
        } else if ("btn_downloaderror".equals(key)) {
            // The URL is read from the start page's cache at click time.
            this.getView().download(getImportPageCache().get(CostCfgImportConstants.ERROR_FILE_URL, String.class));
        }
    }

    /**
     * 引入结束后关闭时把是否成功返回引入起始页
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // This stays null until onProgress has seen the end, so closing during the import returns
        // nothing.
        String isSuccess = this.getView().getPageCache().get(KEY_ISSUCCESS);
        if (isSuccess != null) {
            Map<String, String> returnData = new HashMap<>(1);
            returnData.put(KEY_ISSUCCESS, isSuccess);
            this.getView().returnDataToParent(returnData);
        }
    }

    private SWCPageCache getImportPageCache() {
        String pageId = (String)this.getView().getFormShowParameter().getCustomParam("pageId");
        // Finds the start page's view in the current session by pageId, so the cache wrapper reads
        // that page's entries.
        return new SWCPageCache(SessionManager.getCurrent().getView(pageId));
    }

    private void setProgressText(String text) {
        Label label = this.getControl("progresstext");
        label.setText(text);
    }
}
