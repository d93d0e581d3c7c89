/*
 * Scheduled initialisation for declarations of template totf_cjrjybzj. It reads bureau data rows
 * of data type "0" and loads the existing declaration reports for their orgs. Those reports are
 * grouped under an org_start_end key. For each row whose key has no report, it builds a declare
 * request from the row's org, period, tax authority and tag JSON, then calls overrideDeclareReport
 * with update and remark maps. Rows that already have a report are left untouched, so a rerun
 * creates nothing new for them. The keys it handled are logged at the end.
 */
package kd.taxc.totf.business.task;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.declare.helper.TaxBureauServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.declare.CjrjybzjDeclareService;

public class CjrjybzjDeclareInitTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CjrjybzjDeclareInitTask.class);
    private static final String SPLIT = "_";

    private static final List<String> INITKEY = Lists.newArrayList("snzzzggzze","snzzzgrs","yapcjrjybl","snsjapcjrjyrs","snzzzgnpjgz", "cjrbqjmse","cjrbqyjse");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> cusData) throws KDException {
        StringBuilder stringBuilder = new StringBuilder();
        String templateType = "totf_cjrjybzj";
        String declaredatatype = "0";
        // Rows without an org are left out of the report lookup below and skipped by the loop.
        List<Map<String, Object>> dataList = TaxBureauServiceHelper.queryData(Collections.singletonList(templateType), declaredatatype);
        // Null orgs are dropped here so the report query gets only real ids.
        List<Object> orgIds = dataList.stream().filter(s -> s.get("org") != null).map(s -> s.get("org")).collect(Collectors.toList());
        DynamicObjectCollection sbbs = CjrjybzjDeclareService.queryCjrjybzjSbb(orgIds);
        // The key must match the one built in the loop, and both use the same DateUtils.format.
        // For example, org 100 gives "100_" followed by the formatted start and end dates.
        Map<String, List<DynamicObject>> sbbListMaps = sbbs.stream().collect(Collectors.groupingBy(s -> {
            return s.getString("org") + SPLIT + DateUtils.format(s.getDate("skssqq")) + SPLIT + DateUtils.format(s.getDate("skssqz"));
        }));
        // This localised reason is passed to setMap along with the row's tag data.
        String initreason = ResManager.loadKDString("初始化","CjrjybzjDeclareInitTask_0","taxc-totf", new Object[0]);
        for (Map<String, Object> dataMap : dataList) {
            if (dataMap.get("org") == null) {
                continue;
            }
            String orgId = String.valueOf(dataMap.get("org"));
            Date skssqq = (Date) dataMap.get("skssqq");
            Date skssqz = (Date) dataMap.get("skssqz");
            // String.valueOf turns a missing tax authority into the text "null" instead of
            // failing.
            String taxauthority = String.valueOf(dataMap.get("taxauthority"));
            String tag = (String) dataMap.get("declaredata_tag");
            Map<String, String> newData = JsonUtil.fromJson(tag, Map.class);
            //判断是否有系统初始化申报表
            String key = orgId + SPLIT + DateUtils.format(skssqq) + SPLIT + DateUtils.format(skssqz);
            // A report is generated only when no existing report shares this org and period.
            if (sbbListMaps.get(key) == null) {
                Map<String, String> updateMap = new HashMap<>(16);
                Map<String, String> remarkMap = new HashMap<>(16);
                stringBuilder.append(key).append("\n");
                Long modelId = MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
                DeclareRequestModel requestModel = new DeclareRequestModel();
                String id = newData.get("tpo_declare_main_tsc#id");
                // With an id from the tag, the request points at that main declaration record.
                // Without one, no id is set.
                if (StringUtil.isNotBlank(id)) {
                    requestModel.setId(Long.parseLong(id));
                }
                // A non-numeric org makes parseLong throw, which stops the task for all remaining
                // rows.
                requestModel.setOrgId(Long.parseLong(orgId));
                requestModel.setTemplateType(templateType);
                requestModel.setSkssqq(DateUtils.format(skssqq));
                requestModel.setSkssqz(DateUtils.format(skssqz));
                requestModel.setModelId(modelId);
                requestModel.setExtendParams(new HashMap<>(16));
                Map<String,String> bizParamsMap = new HashMap<>(16);
                bizParamsMap.put("taxauthority",taxauthority);
                // The declaration date is today's date passed through getDayFirst, formatted down
                // to seconds.
                bizParamsMap.put("declaredate",DateUtils.format(DateUtils.getDayFirst(new Date()),"yyyy-MM-dd HH:mm:ss"));
                requestModel.getExtendParams().putAll(bizParamsMap);
                // The empty update and remark maps go to setMap with the tag data and reason, then
                // to overrideDeclareReport.
                CjrjybzjDeclareService.setMap(newData,initreason,updateMap,remarkMap);
                MultiDeclareReportDataServiceHelper.overrideDeclareReport(SerializationUtils.toJsonString(requestModel),updateMap,remarkMap);
            }
        }
        logger.info("残保金初始化申报表生成:{}",stringBuilder.toString());
    }
}
