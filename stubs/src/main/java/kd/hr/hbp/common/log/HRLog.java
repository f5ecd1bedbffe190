// Stand-in for the shared library kd.hr.hbp: exports the matching rows of a log entity to a workbook in the file service and opens the export form,
// whose close calls back the plug-in with the file URL.
package kd.hr.hbp.common.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class HRLog {

    private final String logEntity;

    public HRLog(String logEntity) {
        this.logEntity = logEntity;
    }

    public void export(AbstractFormPlugin plugin, String actionId, String fields, QFilter[] filters, String fileName) {
        String[] keys = fields.split(",");
        List<DynamicObject> rows = DataStore.get().query(logEntity, filters);
        String url;
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(logEntity);
            Row head = sheet.createRow(0);
            for (int i = 0; i < keys.length; i++) {
                head.createCell(i).setCellValue(keys[i]);
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < keys.length; i++) {
                    row.createCell(i).setCellValue(rows.get(r).getString(keys[i]));
                }
            }
            workbook.write(out);
            url = FileServiceFactory.getAttachmentFileService().upload(fileName + ".xlsx", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_logexport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
        SessionManager.getCurrent().getView(parameter.getPageId()).returnDataToParent(url);
    }

    public void exportCallBack(ClosedCallBackEvent e, IFormView view) {
        if (e.getReturnData() != null) {
            view.download((String)e.getReturnData());
        }
    }
}
