/*
 * Runs the edit form for a cost rule setting attached to a business object. It fills a new record
 * from the add page's parameters, shows the cost dimension combination of each entry row, and
 * guards save and submit. For save and submit, beforeDoOperation runs a split check, a permission
 * check (save only) and a proportion-sum check. A total under 100 cancels the operation, caches
 * its key and variables in the page cache and asks the user to confirm; confirmCallBack then runs
 * it again with a confirm variable. Adding or editing a row opens a dimension form, and the entry
 * key and a new-row flag are cached so closedCallBack can write the chosen values into a new row
 * or the current one.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description 业务对象成本规则设置表单
 */
public class CostCfgEdit extends SWCDataBaseEdit {
	
	private static final Log logger = LogFactory.getLog(CostCfgEdit.class);
	
	/**
	 * Entry field holding the selected dimension values as hidden JSON for the cost entry; the
	 * next constant is the same field for the second entry.
	 */
	private static final String KEY_HIDEKEYANDVALUE = "hidekeyandvalue";
	private static final String KEY_HIDETYPEKEYANDVALUE = "hidetypekeyandvalue";
	/**
	 * Entry fields referencing a stored segment record; it rebuilds the dimension JSON when the
	 * hidden field is empty, and is cleared after a dimension edit.
	 */
	private static final String KEY_COSTSEGSTORE = "costsegstore";
	private static final String KEY_COSTTYPESEGSTORE = "costtypesegstore";
	/**
	 * Page cache keys written when the dimension form opens and read when it closes: which entry
	 * is being edited and whether a new row must be created.
	 */
	private static final String KEY_OPERATEENTRYENTITY = "operateentryentity";
	private static final String KEY_ISNEWENTRY = "isNewEntry";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers item clicks for the toolbars of the two entries.
		this.addItemClickListeners(new String[] {"advcontoolbarap", "advcontoolbaraptype"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs first so that costadapter is already in the model when setCostCfgStruValue reads
		// costadapter.coststru.id.
		setNewCostCfgValue();
		initCostCfgForm();
		// 默认带入成本维度显示值到表单，根据编码或名称
		setCostCfgStruValue();
	}
	
	/**
	 * A new setting opened from the add page takes its org, scheme, structure, type and source from the page's return.
	 */
	private void setNewCostCfgValue() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// Without an orgid parameter, no parameter is copied and the new record keeps its
		// defaults.
		if (parameter.getCustomParam("orgid") == null) {
			return;
		}
		String billName = this.getModel().getDataEntityType().getName();
		this.getModel().setValue("createorg", parameter.getCustomParam("orgid"));
		this.getModel().setValue("costadapter", parameter.getCustomParam("costadaption"));
		this.getModel().setValue("coststru", parameter.getCustomParam("coststruid"));
		// The source type is looked up from this form's entity name, so each form sharing this
		// plugin gets its own type.
		this.getModel().setValue("sourcetype", CostCommonHelper.getCostCfgTypeIdByFormId(billName));
		// The salary item comes before the salary file, which is the file-item form's creator object.
		for (String sourceKey : new String[] {"adminorg", "position", "person", "salaryitem", "payrollgrp", "job", "salaryfile"}) {
			// The first key present wins. For example, a page passing both salaryitem and
			// salaryfile sets source to the salary item, and the salary file then reaches only
			// creatorobj below.
			if (parameter.getCustomParam(sourceKey) != null) {
				this.getModel().setValue("source", parameter.getCustomParam(sourceKey));
				break;
			}
		}
		if ("pcs_costsalaryitemcfg".equals(billName)) {
			this.getModel().setValue("creatorobj", parameter.getCustomParam("salaryfile"));
		}
	}

	public void afterLoadData(EventObject e) {
		// A loaded record has a non-zero id, so initCostCfgForm takes the structure from the saved
		// coststru field, not from the show parameter.
		initCostCfgForm();
        // 默认带入成本维度显示值到表单，根据编码或名称
		setCostCfgStruValue();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
		switch (opKey) {
		// 保存/提交
        case "save":
        case "submit":
        case "confirmchange":
        case "donothing_confirmchange":
        	if("save".equals(opKey)) {
        		// 如果数据权限发生变化则不保存
        		FormShowParameter currentFormParameter = SessionManager.getCurrent().getFormShowParameter(this.getView().getFormShowParameter().getParentPageId());
        		if (!args.isCancel() && currentFormParameter != null && currentFormParameter.isCancelDataRight()) {
        			this.getView().showConfirm(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "CostCfgEdit_19","swc-pcs-formplugin",new Object[0]), MessageBoxOptions.OK);
        			args.setCancel(true);
        		}
        		// Runs even after the data-right check cancels. A false result has already shown
        		// its own error, and the return skips the proportion checks.
        		if(!checkPerm(opKey)) {
        			args.setCancel(true);
        			return;
                }
        	}
        	// checkProportion cancels the operation and shows its own tip when it fails; false
        	// here skips checkData.
        	boolean flag = checkProportion(args);
        	if(flag) {
        		// 是否已经确认
        		boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        		// Skipped once anything above cancelled, so only one message is shown per attempt.
        		if(!(args.isCancel()) && !isConfirm) {
        			checkData(args,opKey);
        		}
        	}
			break;
        // The new-row operations open the dimension form; the row itself is created in the close
        // callback.
        case "newcalcostentry":
            addCostCfgEntryTool(args);
            break;
        case "newcosttypeentry":
            addCostTypeEntryTool(args);
            break;
		default:
			break;
		}
	}

    /**
     * Returns true unless the source type disallows splitting and the cost entry breaks that rule.
     * For example, one row at 60 cancels with the must-be-100 tip, and two rows cancel whatever
     * their values. An empty entry passes here and is left to checkData.
     */
    private boolean checkProportion(BeforeDoOperationEventArgs args) {
    	boolean flag = true;
        DynamicObject costCfgDy = this.getModel().getDataEntity();
        boolean isAllowedSplit = costCfgDy.getBoolean("sourcetype.isallowedsplit");
        DynamicObjectCollection costCfgEntryColl = this.getModel().getEntryEntity("costcfgentryentity");
        if (!isAllowedSplit) {
            if (costCfgEntryColl.size() == 1) {
                DynamicObject dynamicObject = costCfgEntryColl.get(0);
                BigDecimal costCfgBigDecimal = dynamicObject.getBigDecimal("calcostproportion");
                BigDecimal hundred = new BigDecimal(100);
                // Only values below 100 are rejected here; a single row above 100 passes and is
                // caught by the total check in checkData.
                if (costCfgBigDecimal.compareTo(hundred) < 0) {
                    String sourceTypeName = costCfgDy.getString("sourcetype.name");
                    this.getView().showTipNotification(
                        ResManager.loadKDString("{0}不支持成本分拆，百分比必须为100%。", "CostCfgEdit_18", "swc-pcs-formplugin", new Object[] {sourceTypeName}));
                    args.setCancel(true);
                    flag = false;
                }
            } else if (costCfgEntryColl.size() > 1) {
                String sourceTypeName = costCfgDy.getString("sourcetype.name");
                this.getView()
                    .showTipNotification(ResManager.loadKDString("{0}不支持成本分拆，请调整设置后重新保存。", "CostCfgEdit_1", "swc-pcs-formplugin", new Object[] {sourceTypeName}));
                args.setCancel(true);
                flag = false;
            }
        }
        return flag;
    }

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
        // 保存/提交
        case "save":
        case "submit":
            // After save or submit the parent list is refreshed so it shows the stored record.
            updateList();
            break;
        // Both edit keys act on the focused row, so the flag is true and the dimension form opens
        // pre-filled with that row's values.
        case "cost_edit":
            editCostStruCfg("costcfgentryentity", KEY_HIDEKEYANDVALUE, KEY_COSTSEGSTORE, true);
            break;
        case "costtype_edit":
            editCostStruCfg("costcfgtypeentryentity", KEY_HIDETYPEKEYANDVALUE, KEY_COSTTYPESEGSTORE, true);
            break;
        default:
            break;
        }
        // Runs after every operation to reapply the proportion lock and the hidden buttons.
        initCostCfgForm();
    }
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            // This action id is set by editCostStruCfg on the dimension form it opens.
            case "pcs_showdimension":
                dealDimensionCallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
	    // Only a Yes result resumes the operation; any other result leaves it cancelled as
	    // checkData left it.
	    if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
	        String callBackId = messageBoxClosedEvent.getCallBackId();
	        switch (callBackId) {
	            case "costcfgproportionconfirm":
	                final SWCPageCache swcPageCache = new SWCPageCache(this.getView());
	                // The operation key and variables were cached by checkData when it asked for
	                // confirmation.
	                String operaKey = swcPageCache.get("operakey", String.class);
	                // Permission is checked before the re-run; a false result has shown its error
	                // and nothing is invoked.
	                if(!checkPerm(operaKey)) {
	        			return;
	                }
	                @SuppressWarnings("unchecked")
					Map<String, String> variables = (Map<String, String>) swcPageCache.get("variables", Map.class);
	                // Marks the cached variables as confirmed; invokeSaveOperation sets the same
	                // flag on the new option as well.
	                variables.put("confirm", "true");
                    if (SWCStringUtils.isNotEmpty(operaKey)) {
                    	this.invokeSaveOperation(operaKey, variables);
                    }
	                break;
	            default:
	                break;
	        }
	    }
	}
	
	/**
	 * Returns whether the user may run the operation on this record. Save uses one permission item
	 * for a new record (id 0) and another for a saved one, and submit uses a third. Any other key
	 * leaves permItemId null, so the method returns true without checks. With an item, it needs a
	 * data-rule filter list, needs a saved record to match those filters, and needs createorg to
	 * be among the permitted orgs unless the user has all-org permission.
	 */
	private boolean checkPerm(String operaKey) {
		String permItemId = null;
		switch (operaKey) {
        // 保存
        case "save":
            long id = this.getView().getModel().getDataEntity().getLong("id");
            if (id == 0L) {
                permItemId = "47156aff000000ac";
            } else {
                permItemId = "4715a0df000000ac";
            }
            break;
        // 提交
        case "submit":
            permItemId = "804f6478000000ac";
            break;
        default:
            break;
		}
		String entityId = this.getView().getEntityId();
		// 新增编辑权限校验
        if (SWCStringUtils.isNotEmpty(permItemId)) {
        	long id = this.getModel().getDataEntity().getLong("id");
            // 数据权限规则过滤
        	List<QFilter> qFilters = SWCPermissionServiceHelper
					.getAuthorizedDataRuleQFilter("1ANC8T4UC434", entityId, permItemId);
        	logger.info("CostCfgEdit checkPerm qFilters:"+qFilters);
        	logger.info("CostCfgEdit getAuthorizedDataRuleQFilter entityId:"+entityId+"; permItemId:"+permItemId);
            // A null filter list is treated as having no permission for this item.
            if(qFilters == null) {
            	logger.info("CostCfgEdit checkPerm qFiltersResult1 is null ");
            	this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CostCfgEdit_12","swc-pcs-formplugin",new Object[0]));
    			return false;
            }
            // An unsaved record (id 0) skips the existence query and goes straight to the org
            // check.
            if (id != 0L) {
				QFilter idFilter = new QFilter("id", "=", id);
				// Adding the record id to the rule filters makes the existence query answer
				// whether this record is visible under the user's data rules.
				qFilters.add(idFilter);
				SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
				boolean exists = helper.isExists(qFilters.toArray(new QFilter[qFilters.size()]));
				logger.info("CostCfgEdit checkPerm qFiltersResult2:"+qFilters);
				if(!exists) {
					this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CostCfgEdit_12","swc-pcs-formplugin",new Object[0]));
	    			return false;
				}
			}
        	HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("38", "1ANC8T4UC434", entityId, permItemId);
			// 新增编辑的权限还需要判断是否有当前组织的权限
			if(permOrgs != null && !permOrgs.hasAllOrgPerm()) {
				List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
				logger.info("CostCfgEdit checkPerm getPermOrgs :"+hasPermOrgs);
				long orgId = this.getModel().getDataEntity().getLong("createorg.id");
				// 没有操作权限
				if(!hasPermOrgs.contains(orgId)) {
					this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CostCfgEdit_12","swc-pcs-formplugin",new Object[0]));
					return false;
				}
			}
        }
        return true;
	}
	
	/**
	 * 校验成本设置分录信息，按单据类型分别校验
	 * @param costCfgDy 成本设置单据
	 * @return  验证结果
	 */
	private boolean validateCostCfgEntryInfo(DynamicObject costCfgDy) {
		String name = costCfgDy.getDataEntityType().getName();
		// Item and department forms accept either entry being filled and check the rows of both.
		// Other forms only need a cost row, and their row values are not checked here.
		if ("pcs_costitemcfg".equals(name)) {
			return validateCostItemCfgEntryInfo();
		} else if ("pcs_costdeptcfg".equals(name)) {
			return validateCostDeptCfgEntryInfo();
		}
		DynamicObjectCollection costCfgEntryDy = this.getModel().getEntryEntity("costcfgentryentity");
		if (costCfgEntryDy.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本设置”。", "CostCfgEdit_11", "swc-pcs-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * Needs at least one row across both entries, then checks cost rows with label type 1 and
	 * priority rows with label type 2. The first failing row stops with a tip.
	 */
	private boolean validateCostItemCfgEntryInfo() {
		DynamicObjectCollection costCfgEntryDy = this.getModel().getEntryEntity("costcfgentryentity");
		DynamicObjectCollection costCfgTypeEntryDy = this.getModel().getEntryEntity("costcfgtypeentryentity");
		if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本设置”或“优先成本设置”。", "CostCfgEdit_3", "swc-pcs-formplugin", new Object[0]));
			return false;
		}
		boolean costCfgFlag = this.validatorEntryInfo(costCfgEntryDy, "calcostproportion", "coststrucfgvalue", "1");
		if (!costCfgFlag) {
			return false;
		}
		return this.validatorEntryInfo(costCfgTypeEntryDy, "costcfgtypeproportion", "coststrutypecfgvalue", "2");
	}
	
	/**
	 * Same as the item form, but the second entry is labelled as the default setting (type 3).
	 */
	private boolean validateCostDeptCfgEntryInfo() {
		DynamicObjectCollection costCfgEntryDy = this.getModel().getEntryEntity("costcfgentryentity");
		DynamicObjectCollection costCfgTypeEntryDy = this.getModel().getEntryEntity("costcfgtypeentryentity");
		if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本设置”或“兜底成本设置”。", "CostCfgEdit_4", "swc-pcs-formplugin", new Object[0]));
			return false;
		}
		if (!this.validatorEntryInfo(costCfgEntryDy, "calcostproportion", "coststrucfgvalue", "1")) {
			return false;
		}
		return this.validatorEntryInfo(costCfgTypeEntryDy, "costcfgtypeproportion", "coststrutypecfgvalue", "3");
	}
	
	/**
	 * entryEntityType only picks the label used in tips, and an unknown value leaves it empty.
	 * Rows are checked in order, and the first row with an empty dimension value or a zero
	 * proportion stops. The tip gives a 1-based row number, so index 2 is reported as row 3.
	 */
	private boolean validatorEntryInfo(DynamicObjectCollection entryColl, String proportionKey, String valueKey, String entryEntityType) {
		String entryEntityName = "";
		switch (entryEntityType) {
		case "1":
			entryEntityName = ResManager.loadKDString("“成本设置”", "CostCfgEdit_5", "swc-pcs-formplugin", new Object[0]);
			break;
		case "2":
			entryEntityName = ResManager.loadKDString("“优先成本设置”", "CostCfgEdit_6", "swc-pcs-formplugin", new Object[0]);
			break;
		case "3":
			entryEntityName = ResManager.loadKDString("“兜底成本设置”", "CostCfgEdit_7", "swc-pcs-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		
		for (int i = 0; i < entryColl.size(); i++) {
			DynamicObject entryDy = entryColl.get(i);
			int proportion = entryDy.getInt(proportionKey);
			String costStruCfgValue = entryDy.getString(valueKey);
			// The dimension value is checked before the proportion, so a row missing both reports
			// only the dimension.
			if (costStruCfgValue.isEmpty()) {
				String errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“成本维度组合值”。", "CostCfgEdit_8", "swc-pcs-formplugin", new Object[] {entryEntityName, i + 1});
				this.getView().showTipNotification(errorInfo);
				return false;
			}
			if (proportion == 0) {
				String errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“百分比(%)”。", "CostCfgEdit_10", "swc-pcs-formplugin", new Object[] {entryEntityName, i + 1});
				this.getView().showTipNotification(errorInfo);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reapplies view state: the proportion lock, the revise button hidden on history pages, and
	 * the advanced cost button hidden when the structure has no COST dimensions for this form's
	 * type.
	 */
	private void initCostCfgForm() {
		this.setCostCfgEntryEnable();
		boolean hisPage = BaseDataHisHelper.isHisPage(this.getView());
		if (hisPage) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_revise"});
		}
		String billName = this.getModel().getDataEntityType().getName();
		// 根据单据标识获取成本设置类型ID
		Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
		long id = this.getView().getModel().getDataEntity().getLong("id");
		long costStruId = 0;
		// A new record has no saved structure yet, so the id comes from the show parameter. It
		// stays 0 when the parameter is absent, and then the button is left as is.
		if (id == 0) {
			Object costStruIdObj = this.getView().getFormShowParameter().getCustomParam("coststruid");
			if (costStruIdObj != null) {
				costStruId = Long.parseLong(String.valueOf(costStruIdObj));
			}
		} else {
			costStruId = this.getView().getModel().getDataEntity().getLong("coststru.id");
		}
		if (costStruId != 0) {
			List<DynamicObject> sortedDimensionList = CostCfgHelper.getSortedDimensionList(costStruId, costTypeId, "COST");
			if (SWCListUtils.isEmpty(sortedDimensionList)) {
				this.getView().setVisible(Boolean.FALSE, "advcalcostcfg");
			}
		}
	}
	
	/**
	 * Validates the entries, then adds up the cost proportions as ints. For example, rows of 30
	 * and 50 total 80: the operation is cancelled, its key and variables are cached and a confirm
	 * box is shown. Rows of 60 and 50 total 110: it is cancelled with an error. Exactly 100
	 * passes. A zero row cancels at once.
	 */
	private void checkData(BeforeDoOperationEventArgs args, String opKey) {
		int costCfgTotal = 0;
		boolean validateFlag = this.validateCostCfgEntryInfo(getModel().getDataEntity());
		if (validateFlag) {
			DynamicObjectCollection costCfgEntryColl = this.getModel().getEntryEntity("costcfgentryentity");
			for (int i = 0; i < costCfgEntryColl.size(); i++) {
				int calCostProportion = costCfgEntryColl.get(i).getInt("calcostproportion");
				// validatorEntryInfo checks zeros only on item and department forms; this loop
				// also covers other forms.
				if (calCostProportion == 0) {
					args.setCancel(true);
					String errorInfo = ResManager.loadKDString("请填写“成本设置”第{0}行:“百分比(%)”。", "CostCfgEdit_16","swc-pcs-formplugin", new Object[] {i + 1});
					this.getView().showTipNotification(errorInfo);
					return;
				}
				costCfgTotal += calCostProportion;
			}
			if (costCfgTotal < 100) {
				args.setCancel(true);
				FormOperate formOperate = (FormOperate) args.getSource();
				// The operation's variables are cached so the confirmed re-run carries the same
				// options.
				Map<String, String> variables = formOperate.getOption().getVariables();
				final SWCPageCache swcPageCache = new SWCPageCache(this.getView());
				swcPageCache.put("operakey", opKey);
				swcPageCache.put("variables", variables);
				this.getView().showConfirm(
						ResManager.loadKDString("您输入的成本设置百分比总和小于100%，请确认是否继续？", "CostCfgEdit_2", "swc-pcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("costcfgproportionconfirm"));
			} else if (costCfgTotal > 100) {
				args.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("您输入的成本设置百分比大于100%，请更正后重新保存。", "CostCfgEdit_17","swc-pcs-formplugin", new Object[0]));
			}
		} else {
			args.setCancel(true);
		}
	}
	
	/**
	 * Called only from confirmCallBack, with the operation key that checkData cached.
	 */
	private void invokeSaveOperation(String operaKey, Map<String, String> variables) {
		// A new option carrying the original variables and confirm=true is built, so the re-run
		// operation passes the proportion check in beforeDoOperation without prompting again.
		OperateOption option = OperateOption.create();
		variables.forEach(option::setVariableValue);
		option.setVariableValue("confirm", "true");
		this.getView().getPageCache().put("confirmShow", "1");
		this.getView().invokeOperation(operaKey, option);
	}
	
    /**
     * Refreshes the parent list and sends the parent's pending actions with this response; without
     * a parent view nothing happens.
     */
    private void updateList() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        parentView.invokeOperation("refresh");
        this.getView().sendFormAction(parentView);
    }
    
    /**
     * Locks row 0's proportion when splitting is disallowed, the entry has exactly one row and
     * that row equals 100. compareTo ignores scale, so 100.00 locks too, while 80 stays editable
     * so it can be corrected.
     */
    private void setCostCfgEntryEnable() {
        DynamicObject costCfgDy = this.getModel().getDataEntity();
        boolean isAllowedSplit = costCfgDy.getBoolean("sourcetype.isallowedsplit"); // 是否允许成本分拆
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("costcfgentryentity");
        if (!isAllowedSplit && entryEntity.size() == 1) {
            // 不允许成本分拆的成本设置百分比必须为100%
            DynamicObject dynamicObject = entryEntity.get(0);
            BigDecimal costCfgBigDecimal = dynamicObject.getBigDecimal("calcostproportion");
            BigDecimal hundred = new BigDecimal(100);
            if (costCfgBigDecimal.compareTo(hundred) == 0) {
                this.getView().setEnable(Boolean.FALSE, 0, new String[] {"calcostproportion"});
            }
        }
    }
    
    /**
     * Opens the dimension form for one entry. The structure comes from costadapter.coststru and
     * the cost type from getCostType. With no dimensions for that type, only a tip is shown and
     * nothing is cached. When isNeedQueryFlag is true (edit), the focused row's values are sent;
     * when it is false (new row), null is sent.
     */
    private void editCostStruCfg(String operateEntryEntity, String keyAndValue, String costSegStoreKey, boolean isNeedQueryFlag) {
        long costStruId = this.getModel().getDataEntity().getLong("costadapter.coststru.id");
        String billName = this.getModel().getDataEntityType().getName();
        // 成本类型：成本、优先成本、兜底成本
        String costType = getCostType(operateEntryEntity, billName);
        // 根据单据标识获取成本设置类型ID
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, costTypeId, costType);
        if (CollectionUtils.isEmpty(dimensionObjList)) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用维度。", "CostCfgEdit_9", "swc-pcs-formplugin", new Object[0]));
            return;
        }

        JSONObject pageCacheData = null;
        if (isNeedQueryFlag) {
            pageCacheData = this.getSegStoreInfo(costStruId, operateEntryEntity, keyAndValue, costSegStoreKey);
        }

        // 维度设置界面所需变量
        JSONObject paramJSONObject = new JSONObject();
        // Null when adding a row, when no row has focus, or when the row has neither hidden JSON
        // nor a segment store.
        paramJSONObject.put("returnData", pageCacheData);
        paramJSONObject.put("costStruId", costStruId);
        paramJSONObject.put("costBizObjId", costTypeId);
        paramJSONObject.put("costType", costType);
        DynamicObject source = this.getModel().getDataEntity().getDynamicObject("source");
        // An empty entity name is sent when no source is set.
        paramJSONObject.put("entityName", source == null ? "" : source.getDataEntityType().getName());
        paramJSONObject.put("sourceId", this.getModel().getDataEntity().getLong("source.id"));
        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        getView().showForm(parameter);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        //将维度页面关闭之后需要获取的分录并储存，用以变更value
        pageCache.put(KEY_OPERATEENTRYENTITY, operateEntryEntity);
        // Stored inverted: an edit (query true) means no new row is created.
        pageCache.put(KEY_ISNEWENTRY, !isNeedQueryFlag);
    }
    
    /**
     * The cost entry is always COST. The second entry is PRIORITY on the item form, DEFAULT on the
     * department form and COST on any other form.
     */
    private String getCostType(String operateEntryEntity, String billName) {
        String costType;
        if ("costcfgentryentity".equals(operateEntryEntity)) {
            costType = "COST";
        } else if ("pcs_costitemcfg".equals(billName)) {
            costType = "PRIORITY";
        } else if ("pcs_costdeptcfg".equals(billName)) {
            costType = "DEFAULT";
        } else {
            costType = "COST";
        }
        return costType;
    }
    
    /**
     * Builds the focused row's current selection. Non-empty hidden JSON wins; otherwise the
     * selection is rebuilt from the row's segment store. No focus (-1), or neither source, gives
     * null. A non-null result is also cached as returnData.
     */
    private JSONObject getSegStoreInfo(long costStruId, String operateEntryEntity, String keyAndValue, String costSegStoreKey) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        int focusRow = proxy.getEntryState(operateEntryEntity).getFocusRow();
        if (focusRow == -1) {
            return null;
        }

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        DynamicObject costCfgEntry = this.getModel().getEntryEntity(operateEntryEntity).get(focusRow);

        String jsonStr = costCfgEntry.getString(keyAndValue);
        if (!jsonStr.isEmpty()) {
            JSONObject parseObject = JSONObject.parseObject(jsonStr);
            pageCache.put("returnData", parseObject);
            return parseObject;
        }

        DynamicObject costSegStoreDy = costCfgEntry.getDynamicObject(costSegStoreKey);
        if (costSegStoreDy == null) {
            return null;
        }
        Map<String, Long> baseDataPropMap = this.getBaseDatapropMap(costStruId);
        Map<String, Object> returnDataMap = setReturnDataMap(costSegStoreDy, baseDataPropMap);
        JSONObject returnDataJson = new JSONObject(returnDataMap);
        pageCache.put("returnData", returnDataJson);
        return returnDataJson;
    }

    /**
     * Maps segment1 to segment30 of the store to dimension ids, with the ids as string keys. For
     * example, segment3 holding a value, with storage set number "3" mapped to dimension 1001,
     * gives the entry "1001" to that value. Null segments, and indexes without a storage set, are
     * dropped.
     */
    private Map<String, Object> setReturnDataMap(DynamicObject costSegStoreDy, Map<String, Long> baseDataPropMap) {
        Map<String, Object> returnDataMap = new HashMap<String, Object>(16);
        for (int i = 1; i <= 30; i++) {
            String propertyName = "segment" + i;
            String segmentValue = costSegStoreDy.getString(propertyName);
            if (segmentValue != null) {
                Long costDimensionId = baseDataPropMap.get(Integer.toString(i));
                if (costDimensionId != null) {
                    returnDataMap.put(String.valueOf(costDimensionId), segmentValue);
                }
            }
        }
        return returnDataMap;
    }
    
    /**
     * Maps each storage set number of the structure's dimension entries to its dimension id; a
     * repeated number keeps the last one. The query result is used directly, so the structure must
     * exist.
     */
    private Map<String, Long> getBaseDatapropMap(long costStruId) {
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter filter = new QFilter("id", "=", costStruId);
        DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension,storageset", new QFilter[] {filter});
        DynamicObjectCollection dimensionEntrys = queryResult.getDynamicObjectCollection("dimensionentry");
        Map<String, Long> baseDataPropMap = new HashMap<String, Long>(16);
        for (DynamicObject dimensionDy : dimensionEntrys) {
            long costDimensionId = dimensionDy.getLong("costdimension.id");
            String storageSetNumber = dimensionDy.getString("storageset.number");
            baseDataPropMap.put(storageSetNumber, costDimensionId);
        }
        return baseDataPropMap;
    }
    
    @SuppressWarnings("unchecked")
    private void dealDimensionCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Only a Map return is handled; any other return, null included, leaves the entries
        // unchanged.
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            JSONObject returnDataJson = new JSONObject(returnMap);
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // Replaces any returnData cached by getSegStoreInfo with the values just chosen.
            pageCache.put("returnData", returnDataJson);

            String entryEntityKey = pageCache.get(KEY_OPERATEENTRYENTITY, String.class);
            setCostEntryInfo(returnDataJson, pageCache, entryEntityKey);
            setCostEntryEnable(entryEntityKey);
        }
    }
    
    /**
     * Applies only when splitting is disallowed. After a cost entry edit, row 0 is forced to 100.
     * Row 0's proportion cell is locked for either entry, and the edited entry is then refreshed,
     * so the entry must have at least one row.
     */
    private void setCostEntryEnable(String entryEntity) {
        boolean isAllowedSplit = this.getModel().getDataEntity().getBoolean("sourcetype.isallowedsplit"); // 是否允许成本分拆
        if (!isAllowedSplit) {
            DynamicObjectCollection entryCollection = this.getView().getModel().getEntryEntity(entryEntity);
            if (SWCStringUtils.equals(entryEntity, "costcfgentryentity")) {
                // 不允许成本分拆的成本设置百分比必须为100%
                DynamicObject entryObj = entryCollection.get(0);
                entryObj.set("calcostproportion", 100);
            }
            this.getView().setEnable(Boolean.FALSE, 0, new String[] {"calcostproportion"});
            this.getView().updateView(entryEntity);
        }
    }
    
    private void setCostEntryInfo(JSONObject returnDataJson, SWCPageCache pageCache, String entryEntity) {
        boolean isCostEntry = SWCStringUtils.equals(entryEntity, "costcfgentryentity");
        String valueKey = isCostEntry ? "coststrucfgvalue" : "coststrutypecfgvalue";
        String hideValueKey = isCostEntry ? KEY_HIDEKEYANDVALUE : KEY_HIDETYPEKEYANDVALUE;

        // The current row index is used only when an existing row is edited.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entryEntity);
        DynamicObjectCollection entryEntityDy = this.getModel().getEntryEntity(entryEntity);
        // The display text comes from dimensionNameValCache in the page cache; nothing in this
        // class writes that key.
        String dimensionNameVal = pageCache.get("dimensionNameValCache", String.class);
        Boolean isNewEntryFlag = pageCache.get(KEY_ISNEWENTRY, Boolean.class);

        // A new row is created through a TableValueSetter inside the model's beginInit/endInit,
        // and the view is refreshed afterwards. An edit overwrites the display value and hidden
        // JSON of the current row only, and drops its segment store, which holds the old values.
        if (isNewEntryFlag) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField(valueKey);
            vs.addField(hideValueKey);
            vs.addRow(new Object[] {dimensionNameVal, returnDataJson});
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            model.beginInit();
            model.batchCreateNewEntryRow(entryEntity, vs);
            model.endInit();
            this.getView().updateView(entryEntity);
        } else {
            entryEntityDy.get(currentRowIndex).set(valueKey, dimensionNameVal);
            entryEntityDy.get(currentRowIndex).set(hideValueKey, returnDataJson);
            entryEntityDy.get(currentRowIndex).set(isCostEntry ? KEY_COSTSEGSTORE : KEY_COSTTYPESEGSTORE, null);
            this.getView().updateView(entryEntity, currentRowIndex);
        }
    }
    
    /**
     * Item and department forms allow at most one row in the second entry, so a second add is
     * cancelled with a tip. Other forms have no limit here.
     */
    private void addCostTypeEntryTool(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection costCfgTypeEntryColl = this.getModel().getEntryEntity("costcfgtypeentryentity");
        String name = this.getModel().getDataEntity().getDataEntityType().getName();
        if ("pcs_costdeptcfg".equals(name)) {
            if (costCfgTypeEntryColl.size() >= 1) {
                getView().showTipNotification(
                    ResManager.loadKDString("只允许设置一个兜底成本设置。", "CostCfgEdit_20", "swc-pcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        } else if ("pcs_costitemcfg".equals(name)) {
            if (costCfgTypeEntryColl.size() >= 1) {
                getView().showTipNotification(
                    ResManager.loadKDString("只允许设置一个优先成本设置。", "CostCfgEdit_21", "swc-pcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        // False marks a new row: the form opens empty and the close callback creates the row.
        editCostStruCfg("costcfgtypeentryentity", KEY_HIDETYPEKEYANDVALUE, KEY_COSTTYPESEGSTORE, false);
    }
    
    private void addCostCfgEntryTool(BeforeDoOperationEventArgs e) {
        DynamicObject costCfgDy = getModel().getDataEntity();
        boolean isAllowedSplit = costCfgDy.getBoolean("sourcetype.isallowedsplit"); // 是否允许成本分拆
        DynamicObjectCollection costCfgEntryColl = this.getModel().getEntryEntity("costcfgentryentity");
        // With splitting disallowed and a row already present, only a tip is shown and the
        // dimension form is not opened.
        if (!isAllowedSplit) {
            // 不允许分拆时只能有一行成本设置
            if (costCfgEntryColl.size() >= 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("{0}不支持成本分拆，请调整设置后重新保存。", "CostCfgEdit_1", "swc-pcs-formplugin",
                        new Object[] {costCfgDy.getString("sourcetype.name")}));
                return;
            }
        }
        editCostStruCfg("costcfgentryentity", KEY_HIDEKEYANDVALUE, KEY_COSTSEGSTORE, false);
    }

	/**
     * 设置成本设置分录成本维度组合值信息
     */
    private void setCostCfgStruValue() {
        setCostCfgValueByType("costcfgentryentity"); // 默认带入成本维度显示值到表单，根据编码或名称
        String billName = this.getModel().getDataEntityType().getName();
        // The second entry is shown only on item and department forms, the only ones getCostType
        // gives a non-COST type for it.
        if ("pcs_costitemcfg".equals(billName) || "pcs_costdeptcfg".equals(billName)) {
            setCostCfgValueByType("costcfgtypeentryentity");
        }
    }

    /**
     * Fills each row's display value from its segment store, in batches. It loads the structure's
     * dimensions and keeps those shown for this type and cost type. It then loads every row's
     * segment store at once, works out which base data each dimension needs, queries that data and
     * formats each row. An empty entry returns before any query.
     */
    private void setCostCfgValueByType(String entityKey) {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(entityKey);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        String billName = this.getModel().getDataEntityType().getName();
        // 根据单据标识获取成本设置类型ID
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billName);
        String costType = getCostType(entityKey, billName);
        long costStruId = this.getModel().getDataEntity().getLong("costadapter.coststru.id");
        DynamicObjectCollection dimensionEntryColl = CostCommonHelper.getCostStruDimById(costStruId);
        DynamicObjectCollection needShowDimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costTypeId, costType, dimensionEntryColl);
        
        List<Long> segmentStoreIds = CostCfgHelper.getSegmentStoreIds(entityKey, this.getView());
        Map<Long, DynamicObject> constEntryIdMap = CostCommonHelper.getCostSegStoreIdMap(segmentStoreIds);
        Map<String, List<Long>> constQueryResultMap = CostCommonHelper.getConstNeedQueryDbMap(constEntryIdMap, needShowDimensionEntryColl);
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = CostCommonHelper.getBaseDataValueMap(constQueryResultMap);
        // Both keys follow the entry: the cost entry uses its own store and value fields, and any
        // other key uses the second entry's fields.
        String segmentKey = "costcfgentryentity".equals(entityKey) ? KEY_COSTSEGSTORE : KEY_COSTTYPESEGSTORE;
        String costStruCfgValueKey = "costcfgentryentity".equals(entityKey) ? "coststrucfgvalue" : "coststrutypecfgvalue";
        for (DynamicObject costCfgEntry : entryEntity) {
            DynamicObject costSegStoreDy = costCfgEntry.getDynamicObject(segmentKey);
            // A row without a segment store keeps its current text.
            if(costSegStoreDy==null) {
            	continue;
            }
            CostCfgHelper.setCostCfgValue(needShowDimensionEntryColl, baseDataValueMap, costCfgEntry, costSegStoreDy, costStruCfgValueKey);
        }
    }
}
