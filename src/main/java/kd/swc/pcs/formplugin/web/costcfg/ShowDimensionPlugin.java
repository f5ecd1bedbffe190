/*
 * A dialog for setting dimension values. afterCreateNewData builds one entry row per dimension and
 * clickOk validates every row. beforeClosed passes the result to the parent. The id map goes back
 * as return data, while the display text goes into the parent page cache, so the parent reads the
 * two from different places.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本维度组合值设置页面：每个维度一行，确定时校验维度值并返回维度ID -> 维度值ID
 */
public class ShowDimensionPlugin extends AbstractFormPlugin {

    private static final String KEY_ENTRY = "dimensionentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * 只给出核算体系时显示体系的全部维度；已有的值（returnData）带入各行；isShow 时只读
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // costStruId is required, and its string form must parse as a long, so a missing parameter
        // fails here.
        long costStruId = Long.parseLong(String.valueOf(parameter.getCustomParam("costStruId")));
        Object costBizObjId = parameter.getCustomParam("costBizObjId");
        // With a business object, CostCfgHelper supplies the dimensions for that object and
        // costType. Without one, the structure's own entries are copied into a new list so they
        // can be sorted.
        List<DynamicObject> dimensionList = costBizObjId == null ? new ArrayList<>(CostCommonHelper.getCostStruDimById(costStruId))
            : CostCfgHelper.getSortedDimensionList(costStruId, Long.valueOf(String.valueOf(costBizObjId)), (String)parameter.getCustomParam("costType"));
        // Rows follow each dimension's seq, whichever source built the list.
        dimensionList.sort(Comparator.comparingInt(dimension -> dimension.getInt("seq")));
        Map<String, Object> returnData = (Map<String, Object>)parameter.getCustomParam("returnData");
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
        for (DynamicObject dimension : dimensionList) {
            DynamicObject row = rows.addNew();
            row.set("costdimension", dimension.getLong("costdimension.id"));
            // Earlier values are keyed by dimension id as text, the same shape clickOk returns, so
            // reopening shows the saved choice; unmatched dimensions get an empty value.
            Object valueId = returnData == null ? null : returnData.get(dimension.getString("costdimension.id"));
            row.set("value", valueId == null ? "" : valueId.toString());
        }
        // Only the Boolean TRUE makes the page read-only; any other value leaves it editable.
        if (Boolean.TRUE.equals(parameter.getCustomParam("isShow"))) {
            this.getView().setEnable(Boolean.FALSE, KEY_ENTRY);
            this.getView().setVisible(Boolean.FALSE, "btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control)evt.getSource()).getKey())) {
            this.clickOk();
        }
    }

    /**
     * 每行的维度值须存在于维度的值实体中；显示文本放入父页面缓存 dimensionNameValCache
     */
    private void clickOk() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY);
        Map<String, String> valueIdMap = new HashMap<>(16);
        Map<String, List<Long>> queryMap = new HashMap<>(16);
        // i + 1 gives the 1-based row number in the message, so the third row is reported as row
        // 3.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String valueEntity = row.getString("costdimension.valueentity");
            String valueId = row.getString("value");
            // An empty value fails without a query; otherwise one existence query runs per row
            // against the dimension's value entity.
            if (valueId.isEmpty() || !new SWCDataServiceHelper(valueEntity).isExists(new QFilter[] {new QFilter("id", "=", valueId)})) {
                this.getView().showTipNotification(ResManager.loadKDString("第{0}行：“{1}”的维度值不存在。", "ShowDimensionPlugin_0",
                    "swc-pcs-formplugin", i + 1, row.getString("costdimension.name")));
                // The first invalid row stops the check, and nothing is returned or cached.
                return;
            }
            valueIdMap.put(row.getString("costdimension.id"), valueId);
            // Ids are grouped by value entity, so getBaseDataValueMap queries each entity only
            // once for the display text.
            queryMap.computeIfAbsent(valueEntity, key -> new ArrayList<>(4)).add(Long.valueOf(valueId));
        }
        String text = CostCfgHelper.getDimensionValueText(rows, valueIdMap, CostCommonHelper.getBaseDataValueMap(queryMap));
        new SWCPageCache(this.getView().getParentView()).put("dimensionNameValCache", text);
        this.getView().setReturnData(valueIdMap);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Return data is set only after a successful OK, so any other way of closing sends nothing
        // to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }
}
