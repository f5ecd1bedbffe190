package kd.swc.pcs.business.costcfg.service;

import kd.bos.form.IFormView;

/**
 * 成本设置引出。
 */
public class CostCfgExportService {

    public void doExportByType(IFormView view, String operateKey) {
        throw new UnsupportedOperationException("issue #4");
    }
}
