/*
 * Generates cost allocation detail rows for a calculation task from its payroll results and the
 * setup rows produced by CostAllocationHelper. validateCostAllotDetail is meant to run first.
 * dealCostAllotDetail then saves the allocation task and a report record, publishes a progress
 * object in the pcs app cache, opens the progress form and hands generate to a background thread.
 * generate walks the chosen salary files one by one, splits each cost-relevant result amount over
 * the setup lines by proportion, and groups the pieces into one detail per dimension combination.
 * The progress and termination cache keys, both suffixed with the task id, are the state shared
 * with code outside this class.
 */
package kd.swc.pcs.business.costallot.helper;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 生成成本分摊明细。
 */
public class AllotDetailHelper {

    /**
     * Proportions are stored as percentages, so each share is divided by this.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /**
     * Date fields copied unchanged from the calculation task onto every new detail.
     */
    private static final String[] DATE_KEYS = {"startdate", "enddate", "paydate", "exratedate"};
    /**
     * Reference fields copied from the setup line onto every new detail.
     */
    private static final String[] SETUP_KEYS = {"person", "costadapter", "coststru", "costsetupconst"};
    /**
     * Cache key patterns filled with the calculation task id; the termination flag holds the
     * string "true" or "false".
     */
    private static final String PROGRESS_KEY = "cache_costallotdetail_key_%s";
    private static final String TERMINATION_KEY = "isdetailtermination_%s";

    /**
     * 核算任务下已生成分摊明细的薪资档案
     */
    public static List<Long> getExistSalaryFileIds(Long calTaskId) {
        return CostAllotDetailHelper.getFileIds("pcs_allotdetail", calTaskId);
    }

    /**
     * 明细生成后分摊结构有变化：code "1"；核算任务没有核算结果：提示信息；否则不拦截
     */
    public CostAllotValidateResult validateCostAllotDetail(Long calTaskId, CostAllotValidateResult result) {
        QFilter taskFilter = new QFilter("caltask", "=", calTaskId);
        // A setup row modified after the allocation task's last modifytime means the setup changed
        // since details were generated, and the result then carries code "1" and an empty message.
        DynamicObject allotTask = CostAllotHelper.queryCostAllotByCalTaskId(calTaskId);
        if (allotTask != null && new SWCDataServiceHelper("pcs_costsetuprst").isExists(
            new QFilter[] {taskFilter, new QFilter("modifytime", ">", allotTask.getDate("modifytime"))})) {
            CostAllotValidateResult changed = new CostAllotValidateResult(true, "");
            changed.setCode("1");
            return changed;
        }
        // A task with no calperson result entry on any salary item is stopped with a message; the
        // salaryitem > 0 filter only tests that some result entry exists.
        if (!new SWCDataServiceHelper("calperson").isExists(new QFilter[] {taskFilter, new QFilter("resultentry.salaryitem", ">", 0L)})) {
            return new CostAllotValidateResult(true, ResManager.loadKDString("核算任务没有核算结果，不能生成分摊明细。",
                "AllotDetailHelper_0", "swc-pcs-business"));
        }
        // When neither check fires, the caller's own result comes back unchanged.
        return result;
    }

    /**
     * 写分摊任务、计算报告和进度，打开进度界面，后台按薪资档案生成分摊明细
     */
    public void dealCostAllotDetail(IFormView view, String pluginName, String strategy, String salaryFiles) {
        // The task id is read as a string from the page cache key "caltaskid", the same key
        // CostAllocationHelper.setCostInfoToCache writes.
        String calTaskId = view.getPageCache().get("caltaskid");
        List<Long> fileIds = getFileIds(Long.valueOf(calTaskId), strategy, salaryFiles);
        Date now = new Date();
        // An existing allocation task for the calculation task is reused, so repeated runs keep
        // one task per calculation task; only a new task gets a createtime.
        DynamicObject allotTask = CostAllotHelper.queryCostAllotByCalTaskId(Long.valueOf(calTaskId));
        if (allotTask == null) {
            allotTask = new SWCDataServiceHelper("pcs_allottask").generateEmptyDynamicObject();
            allotTask.set("createtime", now);
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // The report number is the current time formatted down to milliseconds.
        record.set("recordnumber", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now));
        // Record type "1" marks a detail-generation report; CostAllocationHelper writes "0" for
        // setup generation.
        record.set("recordtype", "1");
        record.set("totalcount", fileIds.size());
        record.set("createtime", now);
        allotTask.set("modifytime", now);
        // The task and the report both get the calculation task, status "2" and the current user,
        // and each is saved through a helper for its own entity type name.
        for (DynamicObject obj : new DynamicObject[] {allotTask, record}) {
            obj.set("caltask", Long.valueOf(calTaskId));
            obj.set("costtaskstatus", "2");
            obj.set("creator", RequestContext.get().getCurrUserId());
            new SWCDataServiceHelper(obj.getDataEntityType().getName()).saveOne(obj);
        }
        // Progress starts with the file total and status 1; generate updates this same object and
        // puts it again after every file.
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(fileIds.size());
        progress.setStatus(1);
        SWCAppCache.get("pcs").put(String.format(PROGRESS_KEY, calTaskId), progress);
        // The termination flag is reset to "false" before the thread starts. Without this, a flag
        // left from an earlier terminated run would stop this run at its first file.
        AppCache.get("pcs").put(String.format(TERMINATION_KEY, calTaskId), "false");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costallotdetailprog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("caltaskid", calTaskId);
        // The report's primary key is passed to the progress form as a string.
        parameter.setCustomParam("costAllotDetailRecordId", String.valueOf(record.getPkValue()));
        parameter.setCustomParam("parentPageId", view.getPageId());
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "pcs_costallotdetailprog"));
        view.showForm(parameter);
        // allotTask is reassigned above, so the lambda cannot capture it; this effectively final
        // copy can be captured.
        DynamicObject task = allotTask;
        // The background task is named after the calculation task id, and generate runs without
        // touching the view.
        ThreadPools.executeOnce("costallotdetail_" + calTaskId, () -> generate(calTaskId, fileIds, task, record, progress));
    }

    /**
     * 策略2：所选薪资档案；策略3：未生成分摊明细的薪资档案；其他：全部有分摊结构的薪资档案
     */
    private static List<Long> getFileIds(Long calTaskId, String strategy, String salaryFiles) {
        // For strategy "2", the caller's JSON array of file ids is used as given; for example,
        // "[11,12]" gives [11, 12], with no duplicate removal.
        if ("2".equals(strategy)) {
            return JSON.parseArray(salaryFiles, Long.class);
        }
        // Other strategies start from every salary file that has setup rows for the task.
        List<Long> fileIds = CostAllotDetailHelper.getFileIdsByTask(calTaskId);
        if ("3".equals(strategy)) {
            // Strategy "3" drops files that already have detail rows, so only missing details are
            // generated.
            fileIds.removeAll(getExistSalaryFileIds(calTaskId));
        }
        return fileIds;
    }

    private void generate(String calTaskId, List<Long> fileIds, DynamicObject allotTask, DynamicObject record,
        CostAllocationProgressInfo progress) {
        // The whole calculation task is loaded because newDetail copies it and its date fields
        // onto each detail.
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(Long.valueOf(calTaskId));
        // Only result entries whose salary item is a key of this map take part in allocation.
        Map<Long, DynamicObject> items = CostAllotHelper.getCostSalaryItemMapByCalTaskId(calTask.getLong("id"));
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        // Holds the display text of each dimension combination, keyed by costsetupconst id and
        // kept across all files of the run, so each combination is resolved once.
        Map<Long, String> constVals = new HashMap<>(16);
        for (Long fileId : fileIds) {
            // 已终止：终止操作已删除本次数据
            if ("true".equals(AppCache.get("pcs").get(String.format(TERMINATION_KEY, calTaskId), String.class))) {
                return;
            }
            QFilter[] filters = {new QFilter("caltask", "=", calTask.getLong("id")), new QFilter("salaryfile", "=", fileId)};
            // Existing details of this file are deleted first, so rerunning a file replaces its
            // details instead of adding to them.
            detailHelper.deleteByFilter(filters);
            DynamicObject[] setups = new SWCDataServiceHelper("pcs_costsetuprst").query("*", filters);
            // Holds one detail per costsetupconst id, in first-seen order; every result entry that
            // falls on the same dimension combination adds an entry row to that detail.
            Map<Long, DynamicObject> details = new LinkedHashMap<>(4);
            for (DynamicObject calPerson : new SWCDataServiceHelper("calperson").query("*", filters)) {
                for (DynamicObject result : calPerson.getDynamicObjectCollection("resultentry")) {
                    long itemId = result.getLong("salaryitem.id");
                    if (!items.containsKey(itemId)) {
                        continue;
                    }
                    // 项目级分摊结构优先，没有时按人员级分摊结构
                    List<DynamicObject> lines = getLines(setups, itemId);
                    // Person-level setup rows carry salary item 0, as written by
                    // CostAllocationHelper's buildRows.
                    if (lines.isEmpty()) {
                        lines = getLines(setups, 0L);
                    }
                    // The amount is split at the precision of the result's currency.
                    List<BigDecimal> parts = split(result.getBigDecimal("calamount"), result.getInt("calcurrency.amtprecision"), lines);
                    for (int i = 0; i < lines.size(); i++) {
                        DynamicObject line = lines.get(i);
                        BigDecimal part = parts.get(i);
                        DynamicObject detail = details.computeIfAbsent(line.getLong("costsetupconst.id"),
                            segId -> newDetail(detailHelper, calTask, calPerson, line, constVals));
                        DynamicObject entry = detail.getDynamicObjectCollection("pcs_allotdetailentry").addNew();
                        entry.set("salaryitem", itemId);
                        entry.set("calamount", part);
                        entry.set("calcurrency", result.getDynamicObject("calcurrency"));
                        // The assumed amount and currency start equal to the calculated ones.
                        entry.set("assuamount", part);
                        entry.set("assucurrency", result.getDynamicObject("calcurrency"));
                    }
                }
            }
            // A file with no cost-relevant result or no setup line yields no detail, so it counts
            // as a failure and gets a log entry instead of an empty save.
            if (details.isEmpty()) {
                progress.setFail(progress.getFail() + 1);
                writeFailLog(record, fileId);
            } else {
                detailHelper.save(details.values().toArray(new DynamicObject[0]));
                progress.setSuccess(progress.getSuccess() + 1);
            }
            // Finish counts every processed file, success or not, and the object is put again so
            // readers of the cache see the new counts.
            progress.setFinish(progress.getFinish() + 1);
            SWCAppCache.get("pcs").put(String.format(PROGRESS_KEY, calTaskId), progress);
        }
        // Status is "3" only when every processed file failed. For example, 2 failures and 1
        // success give "1", and an empty file list also gives "1".
        String status = progress.getFail() > 0 && progress.getSuccess() == 0 ? "3" : "1";
        record.set("finishtime", new Date());
        record.set("successcount", progress.getSuccess());
        record.set("failcount", progress.getFail());
        allotTask.set("modifytime", new Date());
        for (DynamicObject obj : new DynamicObject[] {allotTask, record}) {
            obj.set("costtaskstatus", status);
            new SWCDataServiceHelper(obj.getDataEntityType().getName()).saveOne(obj);
        }
        // Progress status 2 signals that the run is done.
        progress.setStatus(2);
        SWCAppCache.get("pcs").put(String.format(PROGRESS_KEY, calTaskId), progress);
    }

    /**
     * 按比例拆分金额，保留币别精度，最后一行取余数
     */
    private static List<BigDecimal> split(BigDecimal amount, int scale, List<DynamicObject> lines) {
        List<BigDecimal> parts = new ArrayList<>(lines.size());
        // rest starts as the whole amount rounded to the scale, and each share but the last is
        // rounded on its own and subtracted from it. The last share therefore takes the rounding
        // remainder, and the parts add up to the rounded amount. For example, 10.00 over 33.33,
        // 33.33 and 33.34 gives 3.33, 3.33 and 3.34, and the last line's proportion is never read.
        BigDecimal rest = amount.setScale(scale, RoundingMode.HALF_UP);
        // With no lines the loop is skipped, and the one remaining part goes unused because
        // callers iterate over lines.
        for (int i = 0; i < lines.size() - 1; i++) {
            BigDecimal part = amount.multiply(lines.get(i).getBigDecimal("proportion")).divide(HUNDRED, scale, RoundingMode.HALF_UP);
            parts.add(part);
            rest = rest.subtract(part);
        }
        parts.add(rest);
        return parts;
    }

    private static List<DynamicObject> getLines(DynamicObject[] setups, long itemId) {
        List<DynamicObject> lines = new ArrayList<>(setups.length);
        for (DynamicObject setup : setups) {
            // Item id 0 selects the person-level rows; any other id selects rows set up for that
            // salary item.
            if (setup.getLong("salaryitem.id") == itemId) {
                lines.add(setup);
            }
        }
        return lines;
    }

    private static DynamicObject newDetail(SWCDataServiceHelper detailHelper, DynamicObject calTask, DynamicObject calPerson,
        DynamicObject line, Map<Long, String> constVals) {
        DynamicObject detail = detailHelper.generateEmptyDynamicObject();
        // The calculation task fills both caltask and caltable.
        detail.set("caltask", calTask);
        detail.set("caltable", calTask);
        // Salary file and admin org come from the calperson row that first reached this
        // combination.
        detail.set("salaryfile", calPerson.getDynamicObject("salaryfile"));
        detail.set("personorg", calPerson.getDynamicObject("adminorg"));
        for (String key : SETUP_KEYS) {
            detail.set(key, line.getDynamicObject(key));
        }
        for (String key : DATE_KEYS) {
            detail.set(key, calTask.getDate(key));
        }
        // The display text is shared through constVals, keyed by the same costsetupconst id as the
        // detail map.
        detail.set("costsetupconstval", constVals.computeIfAbsent(line.getLong("costsetupconst.id"), segId -> getConstVal(line)));
        // Status "0" marks the detail as unbilled; CostBuildAllotBillService selects details whose
        // status is not "1".
        detail.set("allotbillstatus", "0");
        detail.set("modifytime", new Date());
        return detail;
    }

    /**
     * 维度组合值显示文本，与维度组合值界面相同
     */
    private static String getConstVal(DynamicObject line) {
        DynamicObject segStore = line.getDynamicObject("costsetupconst");
        DynamicObjectCollection dims = line.getDynamicObjectCollection("coststru.dimensionentry");
        Map<String, String> valueIdMap = new HashMap<>(4);
        // Maps each dimension id to the value id stored in the segment column named by that
        // dimension's storage number; for example, storage number 3 reads segment3.
        dims.forEach(dim -> valueIdMap.put(dim.getString("costdimension.id"), segStore.getString("segment" + dim.getString("storageset.number"))));
        // Base data for these value ids is then fetched, and CostCfgHelper builds the text from
        // it.
        Map<String, List<Long>> queryMap = CostCommonHelper.getConstNeedQueryDbMap(Collections.singletonMap(segStore.getLong("id"), segStore), dims);
        return CostCfgHelper.getDimensionValueText(dims, valueIdMap, CostCommonHelper.getBaseDataValueMap(queryMap));
    }

    private static void writeFailLog(DynamicObject record, Long fileId) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("pcs_costlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        // The log is tied to the report through processid, the report's primary key as a string.
        log.set("processid", String.valueOf(record.getPkValue()));
        log.set("opdate", new Date());
        // The message names the salary file by its number.
        String number = new SWCDataServiceHelper("salaryfile").queryOne(fileId).getString("number");
        log.set("logmessage_tag", ResManager.loadKDString("{0}: 没有可分摊的核算结果或分摊结构。", "AllotDetailHelper_1", "swc-pcs-business", number));
        logHelper.saveOne(log);
    }
}
