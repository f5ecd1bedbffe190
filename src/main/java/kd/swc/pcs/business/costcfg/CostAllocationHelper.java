/*
 * Drives generation of cost setup rows (pcs_costsetuprst) for a calculation task, in a fixed order
 * of calls. openCostGenerateScheme shows the scheme form, and setCostInfoToCache stores its
 * returned data in the page cache and asks for confirmation. preGenerateSetUp reads that cache
 * back, saves the allocation and a report record, publishes progress and starts a SetUpGenerator
 * on a background thread. The generator matches approved cost settings for each salary file, first
 * at person level and then per cost-relevant salary item, writing one setup row per settings entry
 * line with a shared dimension combination. AllotDetailHelper later splits amounts over these
 * rows.
 */
package kd.swc.pcs.business.costcfg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;

/**
 * 成本分摊结构生成：核算任务查询、生成方案、确认与后台生成。
 */
public class CostAllocationHelper {

    /**
     * Progress cache key filled with the calculation task id; it differs from the
     * detail-generation key.
     */
    private static final String PROGRESS_KEY = "cache_costallocation_key_%s";
    /**
     * Page cache key for the scheme form's returned data.
     */
    private static final String GENERATE_INFO = "costgenerateinfo";
    private static final String DEPT_CFG = "pcs_costdeptcfg";
    private static final String ITEM_CFG = "pcs_costitemcfg";
    // 人员级匹配顺序：成本设置单据与核算人员上对应来源的属性
    private static final String[][] PERSON_CFGS = {{"pcs_costsalaryfilecfg", "salaryfile"}, {"pcs_costempcfg", "person"},
        {"pcs_costpostcfg", "position"}, {"pcs_costjobcfg", "job"}, {DEPT_CFG, "adminorg"}, {"pcs_costgroupcfg", "payrollgroup"}};
    // 成本设置分录与优先/兜底分录：分录、比例、维度值JSON、维度组合
    private static final String[][] ENTRY_KEYS = {{"costcfgentryentity", "calcostproportion", "hidekeyandvalue", "costsegstore"},
        {"costcfgtypeentryentity", "costcfgtypeproportion", "hidetypekeyandvalue", "costtypesegstore"}};

    public static DynamicObject queryCostAllocationById(Long costAllocationPkId) {
        return new SWCDataServiceHelper("pcs_costallocation").queryOne(costAllocationPkId);
    }

    public static DynamicObject queryCostAllocationByCalTaskId(Long calTaskId) {
        // Returns null when the task has no allocation yet, and preGenerateSetUp then creates one.
        return new SWCDataServiceHelper("pcs_costallocation").queryOne(
            "id,caltask,hrorg,costadapter,costtaskstatus,creator,createtime,modifytime",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)});
    }

    public static void openCostGenerateScheme(IFormView view, String pluginName) {
        view.showForm(modalParameter("pcs_costgeneratescheme", pluginName));
    }

    @SuppressWarnings("unchecked")
    public static void setCostInfoToCache(ClosedCallBackEvent event, IFormView view) {
        // The scheme form must return calTaskId and salaryFileIdList.
        Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        view.getPageCache().put("caltaskid", String.valueOf(returnData.get("calTaskId")));
        // The whole return map is kept so that preGenerateSetUp can read the file list and
        // generatesStrategy after confirmation.
        new SWCPageCache(view).put(GENERATE_INFO, returnData);
        int fileCount = ((List<Object>)returnData.get("salaryFileIdList")).size();
        // The confirmation shows the number of files and replies under the callback id
        // pcs_generateschemeconfirm.
        view.showConfirm(ResManager.loadKDString("当前操作将处理{0}条薪资档案，是否确认？", "CostAllocationHelper_0",
            "swc-pcs-business", fileCount), MessageBoxOptions.YesNo, new ConfirmCallBackListener("pcs_generateschemeconfirm"));
    }

    /**
     * 创建或复用成本分摊与计算报告，写入进度，打开进度页面后在后台线程逐个薪资档案生成分摊结构
     */
    public static void preGenerateSetUp(IFormView view, String pluginName, String costAdapterId) {
        // Both values come from the page cache that setCostInfoToCache wrote, so that call must
        // come first.
        Long calTaskId = Long.valueOf(view.getPageCache().get("caltaskid"));
        JSONObject info = new SWCPageCache(view).get(GENERATE_INFO, JSONObject.class);
        List<Long> fileIds = info.getJSONArray("salaryFileIdList").toJavaList(Long.class);
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        SWCDataServiceHelper allocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject allocation = queryCostAllocationByCalTaskId(calTaskId);
        // An existing allocation for the task is reused; only a new one gets its task, org,
        // creator and createtime.
        if (allocation == null) {
            allocation = allocationHelper.generateEmptyDynamicObject();
            allocation.set("caltask", calTaskId);
            allocation.set("hrorg", allocation.getLong("caltask.org.id"));
            allocation.set("creator", userId);
            allocation.set("createtime", now);
        }
        // Scheme, status "2" and modifytime are overwritten on every run.
        allocation.set("costadapter", Long.valueOf(costAdapterId));
        allocation.set("costtaskstatus", "2");
        allocation.set("modifytime", now);
        allocationHelper.saveOne(allocation);

        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        String recordNumber = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now);
        record.set("recordnumber", recordNumber);
        // Record type "0" marks a setup-generation report; detail generation writes "1".
        record.set("recordtype", "0");
        record.set("caltask", calTaskId);
        record.set("costtaskstatus", "2");
        record.set("creator", userId);
        record.set("createtime", now);
        // The file name embeds the report number, which is the current time down to milliseconds.
        record.set("filename", ResManager.loadKDString("分摊结构生成日志_{0}", "CostAllocationHelper_1", "swc-pcs-business", recordNumber));
        record.set("totalcount", fileIds.size());
        recordHelper.saveOne(record);

        // Progress starts at the file total with status 1, and the generator updates this object
        // and puts it again.
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(fileIds.size());
        progress.setStatus(1);
        SWCAppCache.get("pcs").put(String.format(PROGRESS_KEY, calTaskId), progress);

        FormShowParameter parameter = modalParameter("pcs_costallocationprog", pluginName);
        parameter.setCustomParam("caltaskid", String.valueOf(calTaskId));
        parameter.setCustomParam("costallocationid", String.valueOf(allocation.getPkValue()));
        parameter.setCustomParam("costallocationrecordid", String.valueOf(record.getPkValue()));
        parameter.setCustomParam("parentPageId", view.getPageId());
        view.showForm(parameter);
        // The generator keeps the saved allocation and record objects and updates them when the
        // run ends.
        SetUpGenerator generator = new SetUpGenerator(calTaskId, Long.valueOf(costAdapterId), info.getString("generatesStrategy"),
            allocation, record, progress);
        // Runs once under a name built from the task id, while preGenerateSetUp returns after
        // showing the progress form.
        ThreadPools.executeOnce("pcs_costallocation_" + calTaskId, () -> generator.generate(fileIds));
    }

    private static FormShowParameter modalParameter(String formId, String pluginName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form id doubles as the action id of the close callback.
        parameter.setCloseCallBack(new CloseCallBack(pluginName, formId));
        return parameter;
    }

    public static String getUseTime(Date createTime, Date finishTime) {
        if (createTime == null || finishTime == null) {
            return "";
        }
        // Milliseconds are truncated to whole seconds. For example, 3725 s gives 1 h 2 min 5 s,
        // 125 s gives 2 min 5 s and 45 s gives 45 s.
        long seconds = (finishTime.getTime() - createTime.getTime()) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return ResManager.loadKDString("{0}小时{1}分{2}秒", "CostAllocationHelper_3", "swc-pcs-business", hours, minutes, seconds % 60);
        }
        if (minutes > 0) {
            return ResManager.loadKDString("{0}分{1}秒", "CostAllocationHelper_4", "swc-pcs-business", minutes, seconds % 60);
        }
        return ResManager.loadKDString("{0}秒", "CostAllocationHelper_5", "swc-pcs-business", seconds);
    }

    /**
     * 后台生成一个核算任务的分摊结构
     */
    private static class SetUpGenerator {
        private final long calTaskId;
        private final long costAdapterId;
        private final String strategy;
        private final DynamicObject allocation;
        private final DynamicObject record;
        private final CostAllocationProgressInfo progress;
        /**
         * One helper for the setup-result entity serves deletes, saves and empty-row creation.
         */
        private final SWCDataServiceHelper rstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        // 维度id -> 存储位置（segment 序号）
        private final Map<String, String> segmentNumbers = new HashMap<>(8);
        // 维度组合 -> 维度组合id，相同组合共用
        private final Map<String, Long> segStoreIds = new HashMap<>(16);
        /**
         * Set from the adaption in generate before any row is built; addRows writes it onto each
         * row.
         */
        private long costStruId;

        SetUpGenerator(long calTaskId, long costAdapterId, String strategy, DynamicObject allocation, DynamicObject record,
            CostAllocationProgressInfo progress) {
            this.calTaskId = calTaskId;
            this.costAdapterId = costAdapterId;
            this.strategy = strategy;
            this.allocation = allocation;
            this.record = record;
            this.progress = progress;
        }

        void generate(List<Long> fileIds) {
            // Scheme and structure must both exist, since their query results are dereferenced at
            // once.
            costStruId = new SWCDataServiceHelper("lcs_costadaption").queryOne(costAdapterId).getLong("coststru.id");
            for (DynamicObject dim : new SWCDataServiceHelper("lcs_coststru").queryOne(costStruId)
                .getDynamicObjectCollection("dimensionentry")) {
                // Fills the dimension-to-storage-position map that getSegStoreId relies on.
                segmentNumbers.put(String.valueOf(dim.getLong("costdimension.id")), dim.getString("storageset.number"));
            }
            // The same cost item map as detail generation, so both steps treat the same salary
            // items.
            Map<Long, DynamicObject> items = CostAllotHelper.getCostSalaryItemMapByCalTaskId(calTaskId);
            for (Long fileId : fileIds) {
                // Rows are built before the termination check, so on termination the current
                // file's rows are dropped unsaved.
                List<DynamicObject> rows = buildRows(fileId, items);
                if (isTerminated()) {
                    return;
                }
                // 覆盖生成时先删除该档案已有的分摊结构
                if (!"3".equals(strategy)) {
                    // With strategy "3" nothing is deleted before saving.
                    rstHelper.deleteByFilter(new QFilter[] {new QFilter("caltask", "=", calTaskId).and(new QFilter("salaryfile", "=", fileId))});
                }
                if (rows.isEmpty()) {
                    // No calperson row or no matching settings yields no rows, counted as a
                    // failure with a log entry.
                    progress.setFail(progress.getFail() + 1);
                    writeFailLog(fileId);
                } else {
                    rstHelper.save(rows.toArray(new DynamicObject[0]));
                    progress.setSuccess(progress.getSuccess() + 1);
                }
                progress.setFinish(progress.getFinish() + 1);
                putProgress();
            }
            // A flag set after the last file's check is still honoured here, leaving the report
            // and allocation as last saved.
            if (isTerminated()) {
                return;
            }
            // Status is "3" only when no file succeeded, which includes an empty file list; any
            // success gives "1".
            String status = progress.getSuccess() == 0 ? "3" : "1";
            Date now = new Date();
            record.set("finishtime", now);
            record.set("successcount", progress.getSuccess());
            record.set("failcount", progress.getFail());
            record.set("costtaskstatus", status);
            new SWCDataServiceHelper("pcs_costrecord").saveOne(record);
            allocation.set("costtaskstatus", status);
            allocation.set("modifytime", now);
            new SWCDataServiceHelper("pcs_costallocation").saveOne(allocation);
            // Progress status 2 marks the run done.
            progress.setStatus(2);
            putProgress();
        }

        private void putProgress() {
            SWCAppCache.get("pcs").put(String.format(PROGRESS_KEY, calTaskId), progress);
        }

        /**
         * 已终止时不再生成，并移除进度（悬浮球随之结束）；分摊、结构和报告由终止方删除
         */
        private boolean isTerminated() {
            // Reads a flag keyed istermination_ plus the task id, separate from the
            // detail-generation flag.
            boolean terminated = "true".equals(AppCache.get("pcs").get("istermination_" + calTaskId, String.class));
            if (terminated) {
                SWCAppCache.get("pcs").remove(String.format(PROGRESS_KEY, calTaskId));
            }
            return terminated;
        }

        private void writeFailLog(Long fileId) {
            SWCDataServiceHelper logHelper = new SWCDataServiceHelper("pcs_costlog");
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            // processid links the log to the report's primary key.
            log.set("processid", String.valueOf(record.getPkValue()));
            log.set("opdate", new Date());
            log.set("logmessage_tag", ResManager.loadKDString("{0}: 没有匹配的成本设置，无法生成分摊结构。", "CostAllocationHelper_2",
                "swc-pcs-business", new SWCDataServiceHelper("salaryfile").queryOne(fileId).getString("number")));
            logHelper.saveOne(log);
        }

        /**
         * 人员级：薪资档案、员工、岗位、职位、部门、薪资核算组成本设置取第一个匹配的，否则部门兜底设置；
         * 项目级（每个参与成本分摊的薪酬项目）：档案薪酬项目成本设置，否则薪酬项目优先设置，否则薪酬项目成本设置
         */
        private List<DynamicObject> buildRows(Long fileId, Map<Long, DynamicObject> items) {
            List<DynamicObject> rows = new ArrayList<>(4);
            DynamicObject calPerson = new SWCDataServiceHelper("calperson").queryOne("id", new QFilter[] {
                new QFilter("caltask", "=", calTaskId).and(new QFilter("salaryfile", "=", fileId))});
            // A file with no calperson in this task returns no rows.
            if (calPerson == null) {
                return rows;
            }
            boolean matched = false;
            // Sources are tried in PERSON_CFGS order and stop at the first settings that produce a
            // row; creator 0 means no creator filter, and item 0 marks person-level rows.
            for (int i = 0; i < PERSON_CFGS.length && !matched; i++) {
                matched = addRows(rows, calPerson, PERSON_CFGS[i][0], calPerson.getLong(PERSON_CFGS[i][1] + ".id"), 0L, 0, 0L);
            }
            if (!matched) {
                // The department fallback reads the same department settings but takes their
                // priority or fallback entries (type 1).
                addRows(rows, calPerson, DEPT_CFG, calPerson.getLong("adminorg.id"), 0L, 1, 0L);
            }
            for (Long itemId : items.keySet()) {
                // For each cost item, the first of these that adds rows is used: a file-specific
                // item setting whose creatorobj is this file id, then the priority entries of the
                // item settings, then their ordinary entries. A file can thus get both
                // person-level and item-level rows.
                if (!addRows(rows, calPerson, "pcs_costsalaryitemcfg", itemId, fileId, 0, itemId)
                    && !addRows(rows, calPerson, ITEM_CFG, itemId, 0L, 1, itemId)) {
                    addRows(rows, calPerson, ITEM_CFG, itemId, 0L, 0, itemId);
                }
            }
            return rows;
        }

        /**
         * 按来源匹配已审核的成本设置，把其分录（entryType 0 成本设置，1 优先/兜底设置）的每一行加为分摊结构
         */
        private boolean addRows(List<DynamicObject> rows, DynamicObject calPerson, String formId, long sourceId, long creatorId,
            int entryType, long itemId) {
            // Only approved settings (status "C") of this scheme whose source is sourceId match; a
            // non-zero creatorId further filters on creatorobj.
            QFilter filter = new QFilter("costadapter", "=", costAdapterId).and(new QFilter("status", "=", "C"))
                .and(new QFilter("source", "=", sourceId));
            if (creatorId != 0L) {
                filter.and(new QFilter("creatorobj", "=", creatorId));
            }
            DynamicObject costCfg = new SWCDataServiceHelper(formId).queryOne("id", new QFilter[] {filter});
            if (costCfg == null) {
                return false;
            }
            String[] keys = ENTRY_KEYS[entryType];
            Date now = new Date();
            DynamicObjectCollection lines = costCfg.getDynamicObjectCollection(keys[0]);
            for (DynamicObject line : lines) {
                DynamicObject row = rstHelper.generateEmptyDynamicObject();
                row.set("caltask", calTaskId);
                row.set("salaryfile", calPerson.getLong("salaryfile.id"));
                row.set("person", calPerson.getLong("person.id"));
                row.set("costadapter", costAdapterId);
                row.set("coststru", costStruId);
                row.set("salaryitem", itemId);
                row.set("costsetupconst", getSegStoreId(line, keys));
                // The proportion is copied as stored; AllotDetailHelper later divides it by 100.
                row.set("proportion", line.getBigDecimal(keys[1]));
                // cfgsource records which settings entity supplied the row.
                row.set("cfgsource", formId);
                row.set("createtime", now);
                row.set("modifytime", now);
                rows.add(row);
            }
            // Settings found without entry lines count as no match, so the caller moves on to its
            // next source.
            return !lines.isEmpty();
        }

        /**
         * 维度值JSON（维度id -> 值id）转为维度组合：segmentN = 值id，N 为维度的存储位置；相同组合共用一条
         */
        private long getSegStoreId(DynamicObject line, String[] keys) {
            String keyAndValue = line.getString(keys[2]);
            // Without a value JSON, the line's own dimension combination id is used as is.
            if (SWCStringUtils.isEmpty(keyAndValue)) {
                return line.getLong(keys[3] + ".id");
            }
            // A TreeMap sorts the segment names, so equal combinations give the same cache key
            // whatever the JSON order.
            Map<String, String> segments = new TreeMap<>();
            JSONObject values = JSON.parseObject(keyAndValue);
            for (String dimensionId : values.keySet()) {
                // Dimensions outside the scheme's cost structure are ignored; {"101":"9001"} with
                // dimension 101 stored at position 3 becomes segment3=9001.
                if (segmentNumbers.containsKey(dimensionId)) {
                    segments.put("segment" + segmentNumbers.get(dimensionId), values.getString(dimensionId));
                }
            }
            // segStoreIds caches the id of each combination for the whole run, so each combination
            // is looked up or saved once.
            return segStoreIds.computeIfAbsent(segments.toString(), key -> findOrSaveSegStore(segments));
        }

        private Long findOrSaveSegStore(Map<String, String> segments) {
            SWCDataServiceHelper segStoreHelper = new SWCDataServiceHelper("costsegstore");
            // The query asks for equality on the set segments only, so it can return rows that
            // have extra segments filled.
            QFilter[] filters = segments.entrySet().stream().map(segment -> new QFilter(segment.getKey(), "=", segment.getValue()))
                .toArray(QFilter[]::new);
            for (DynamicObject segStore : segStoreHelper.query("id", filters)) {
                // A candidate is accepted only if all segments 1 to 30 match, with unset ones
                // counting as empty; for {segment1=9001}, a row that also has segment2 filled is
                // skipped.
                if (IntStream.rangeClosed(1, 30).allMatch(i -> segStore.getString("segment" + i)
                    .equals(segments.getOrDefault("segment" + i, "")))) {
                    return (Long)segStore.getPkValue();
                }
            }
            // With no exact match, a new combination is saved with only the given segments set,
            // and its new id is returned.
            DynamicObject segStore = segStoreHelper.generateEmptyDynamicObject();
            segments.forEach(segStore::set);
            return (Long)segStoreHelper.saveOne(segStore);
        }
    }
}
