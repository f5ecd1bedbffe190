// Stand-in for the host platform: a page: its show parameter, model, controls, state, child forms and messages.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getMainView();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, OperateOption option);

    void setReturnData(Object returnData);

    Object getReturnData();

    void returnDataToParent(Object returnData);

    void close();

    void cacheFormShowParameter();

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void sendFormAction(IFormView view);

    void download(String url);
}
