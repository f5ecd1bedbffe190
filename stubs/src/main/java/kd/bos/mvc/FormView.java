// Stand-in for the host platform: a form or bill page. It opens in the host's event order, runs the standard operations, shows child forms,
// closes with callbacks, and keeps every effect readable; its public non-interface methods are host actions.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    protected final FormShowParameter showParameter;
    protected final String entityName;
    protected final FormView parent;
    protected final AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>(4);
    private final Map<String, Control> controls = new HashMap<>(16);
    private final Map<String, Boolean> visible = new HashMap<>(16);
    private final Map<String, Boolean> enable = new HashMap<>(16);
    private final Set<String> clickKeys = new HashSet<>(8);
    private final List<String[]> notifications = new ArrayList<>(4);
    private final List<FormView> shownForms = new ArrayList<>(4);
    private final List<String> downloads = new ArrayList<>(2);
    private Object returnData;
    private Object parentReturnData;
    private String[] confirm;
    private boolean closed;

    public FormView(FormShowParameter showParameter, FormView parent) {
        this(showParameter, parent, showParameter.getFormId(), "plugins");
    }

    protected FormView(FormShowParameter showParameter, FormView parent, String entityName, String pluginKey) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.entityName = entityName;
        if (showParameter.getCaption() == null) {
            showParameter.setCaption(DataStore.get().getForm(entityName).getString("caption"));
        }
        Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs> listener =
            args -> new ArrayList<>(plugins).forEach(plugin -> plugin.propertyChanged(args));
        this.model = new AbstractFormDataModel(DataStore.get().newObject(entityName), listener);
        List<String> classNames = DataStore.get().getForm(entityName).getJSONArray(pluginKey) == null ? new ArrayList<>()
            : DataStore.get().getForm(entityName).getJSONArray(pluginKey).toJavaList(String.class);
        for (String className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin)Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className, e);
            }
        }
    }

    /** Fires the open events: initialize, registerListener, new or loaded data, beforeBindData, afterBindData. */
    public void open() {
        SessionManager.getCurrent().register(this);
        EventObject event = new EventObject(this);
        each(AbstractFormPlugin::initialize);
        each(plugin -> plugin.registerListener(event));
        Object pkId = showParameter instanceof BaseShowParameter ? ((BaseShowParameter)showParameter).getPkId() : null;
        DynamicObject loaded = pkId == null ? null : DataStore.get().load(entityName, pkId);
        if (loaded != null) {
            model.setDataEntity(loaded);
            each(plugin -> plugin.afterLoadData(event));
        } else {
            each(plugin -> plugin.createNewData(new BizDataEventArgs(this)));
            each(plugin -> plugin.afterCreateNewData(event));
        }
        each(plugin -> plugin.beforeBindData(event));
        bindData();
        each(plugin -> plugin.afterBindData(event));
    }

    /** A list loads its rows here. */
    protected void bindData() {
    }

    protected void each(Consumer<AbstractFormPlugin> call) {
        new ArrayList<>(plugins).forEach(call);
    }

    public void addClickKeys(String... keys) {
        clickKeys.addAll(java.util.Arrays.asList(keys));
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T)showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T)controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        JSONObject declared = DataStore.get().getForm(entityName).getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        if (kind != null && kind.startsWith("daterange:")) {
            String[] keys = kind.substring("daterange:".length()).split(",");
            return new DateRangeEdit(key, this, keys[0], keys[1]);
        }
        if ("label".equals(kind)) {
            return new Label(key, this);
        }
        if ("image".equals(kind)) {
            return new Image(key, this);
        }
        if ("progressbar".equals(kind)) {
            return new ProgressBar(key, this);
        }
        DynamicSimpleProperty property = model.getDataEntityType().getProperty(key);
        if (kind == null && property != null) {
            return "ref".equals(property.getKind()) || "multi".equals(property.getKind()) ? new BasedataEdit(key, this)
                : new FieldEdit(key, this);
        }
        return new Control(key, this);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IPageCache getPageCache() {
        return SessionManager.getCurrent().getPageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only IClientViewProxy is served here; any other service type gives null, unlike the
        // platform, which supplies many view services.
        if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = entryKey -> new IClientViewProxy.EntryState(model.getEntryCurrentRowIndex(entryKey));
            return (T)proxy;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key, int rowIndex) {
        return enable.getOrDefault(key + "#" + rowIndex, Boolean.TRUE);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(SessionManager.newPageId());
        }
        parameter.setParentPageId(getPageId());
        FormView child = parameter instanceof ListShowParameter ? new ListView((ListShowParameter)parameter, this)
            : new FormView(parameter, this);
        shownForms.add(child);
        child.open();
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The last form this page showed, or null. */
    public FormView getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    private void notify(String kind, String message) {
        notifications.add(new String[] {kind, message});
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    /** Every notification as {kind, text}: error, tip, success or message. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirm = new String[] {message, null};
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new String[] {message, listener.getCallBackId()};
    }

    /** The text of the confirm box waiting for an answer, or null. */
    public String getConfirmText() {
        return confirm == null ? null : confirm[0];
    }

    /** Host action: the user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        String[] answered = confirm;
        confirm = null;
        if (answered != null && answered[1] != null) {
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, answered[1], result);
            each(plugin -> plugin.confirmCallBack(event));
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        runOperation(operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
        each(plugin -> plugin.afterDoOperation(after));
    }

    /** The standard operations: save, submit (status B), audit (status C), delete, refresh, close. */
    protected void runOperation(String operateKey) {
        DynamicObject data = model.getDataEntity();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
                boolean hasStatus = data.getDataEntityType().getProperties().containsKey("status");
                if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                    data.set("status", "submit".equals(operateKey) ? "B" : "C");
                } else if (hasStatus && data.getString("status").isEmpty()) {
                    data.set("status", "A");
                }
                // The data goes straight to the store, with no validators or operation result; the
                // platform saves through its configured operation service.
                DataStore.get().save(data);
                model.setDataChanged(false);
                break;
            case "delete":
                DataStore.get().delete(entityName, new QFilter[] {new QFilter("id", "=", data.getPkValue())});
                break;
            case "refresh":
                DynamicObject loaded = DataStore.get().load(entityName, data.getPkValue());
                if (loaded != null) {
                    model.setDataEntity(loaded);
                }
                break;
            case "close":
                close();
                break;
            // Any other operation key does nothing here, yet afterDoOperation still fires; the
            // platform runs whatever operation the form's metadata configures.
            default:
                break;
        }
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.parentReturnData = returnData;
    }

    /** What this page handed to its parent when it closed. */
    public Object getParentReturnData() {
        return parentReturnData;
    }

    /** Fires beforeClosed, calls back the plug-in that the close callback names, then pageRelease. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        each(plugin -> plugin.beforeClosed(event));
        // Closing goes ahead whatever the beforeClosed handlers do; the platform lets a handler
        // cancel the close.
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(this, callBack.getActionId(), parentReturnData);
            Object controller = callBack.getController();
            if (controller instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin)controller).closedCallBack(closedEvent);
            } else if (parent != null) {
                parent.each(plugin -> {
                    if (plugin.getClass().getName().equals(controller)) {
                        plugin.closedCallBack(closedEvent);
                    }
                });
            }
        }
        EventObject release = new EventObject(this);
        each(plugin -> plugin.pageRelease(release));
        SessionManager.getCurrent().remove(getPageId());
    }

    public boolean isClosed() {
        return closed;
    }

    /** The show parameter lives in this process, so there is nothing to cache. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** Controls read the model directly, so there is nothing to push to a client. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    /** Actions of other pages take effect at once in this process, so there is nothing to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /**
     * Host action: the user clicks a control; plug-ins hear it when they listen to that key. OK (btnok) is refused with
     * a tip while a visible must-input field is empty.
     */
    public void click(String key) {
        if ("btnok".equals(key)) {
            List<String> empty = new ArrayList<>(2);
            for (String field : model.getDataEntityType().getProperties().keySet()) {
                Control control = controls.get(field);
                Object value = model.getValue(field);
                if (control instanceof FieldEdit && ((FieldEdit)control).isMustInput() && isVisible(field)
                    && (value == null || "".equals(value) || value instanceof Collection && ((Collection<?>)value).isEmpty())) {
                    empty.add("“" + field + "”");
                }
            }
            if (!empty.isEmpty()) {
                showTipNotification("请填写" + String.join("、", empty) + "。");
                return;
            }
        }
        if (clickKeys.contains(key)) {
            EventObject event = new EventObject(getControl(key));
            each(plugin -> plugin.click(event));
        }
    }

    /** Host action: the user sets a field (raises propertyChanged). */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }
}
