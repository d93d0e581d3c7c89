/*
 * Builds the declaration request model for the Whsyjsf fee from a declaration date and the first
 * tax-fee entity's tax period. It rejects the request if no period can be resolved, if a
 * declaration already exists for that period, if no template matches, or if there is no ledger
 * data for the period. Only then does it generate the declaration id and bill number and fill the
 * model. The same id is passed to getZszmIds, whose comma-joined collection-subitem ids feed
 * getHideSheetName and the model's business values. The template service is a static field shared
 * by every instance.
 */
package kd.taxc.totf.business.declare.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.declare.IDeclareService;
import kd.taxc.totf.common.enums.WhsyjsfTypeEnum;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class WhsyjsfDeclareServiceImpl implements IDeclareService {

    /**
     * One static instance, shared by all instances of this service and by every call to
     * builderRequestModel.
     */
    private static DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();

    // 申报表对应的模板类型，org、skssqq、skssqz、zszmId、（businessValueMap）
    @Override
    public DeclareRequestModel builderRequestModel(List<DynamicObject> qtsfEntitys, String orgId, String templateType,
        Date declareDate, Object taxoffice,String taxcatetory) {
        // The period is worked out from the first day of the declaration date's month, not from
        // the date itself.
        Date monthStart = DateUtils.getFirstDateOfMonth(declareDate);
        //构造参数
        DeclareRequestModel requestModel = new DeclareRequestModel();

        // 属期起止时间
        DynamicObject qtsfEntity = qtsfEntitys.get(0);
        // Only the first entity's taxperiod is read, so an empty list throws
        // IndexOutOfBoundsException here. The result is read under the keys "startdate" and
        // "enddate".
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(monthStart,qtsfEntity.getString("taxperiod"));

        // An empty map means the tax period resolved to no period, which is reported as no
        // matching collection item.
        if (map.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("文化事业建设费申报没有符合的“征收品目”。", "WhsyjsfDeclareServiceImpl_0", "taxc-totf", new Object[0]));
        }
        Date startdate=map.get("startdate");
        Date enddate=map.get("enddate");
        //1、是否存在对应属期的文化事业建设费申报数据
        DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, DateUtils.format(startdate), DateUtils.format(enddate), null);
        // Stops a second declaration for the same org, template type and period.
        if(dyo != null) {
        	throw new KDBizException(ResManager.loadKDString("该组织已存在对应属期的文化事业建设费申报数据。", "WhsyjsfDeclareServiceImpl_1", "taxc-totf", new Object[0]));
        }
        //查询模板id
        Long templateId = declareTemplateService.getTemplateId(templateType, orgId, startdate, enddate);
        // The checks run before any id or bill number is generated, so a rejected request consumes
        // neither.
        if (templateId == null) {
        	throw new KDBizException(ResManager.loadKDString("未查询到对应的文化事业建设费申报模板。", "WhsyjsfDeclareServiceImpl_2", "taxc-totf", new Object[0]));
        }
      //2、是否存在对应属期的文化事业建设费台账数据
        boolean existWhsyjsAccount = WhsyjsfAccountServiceHelper.existWhsyjsfAccount(orgId, taxoffice, startdate, enddate);
		if (!existWhsyjsAccount) {
			throw new KDBizException(ResManager.loadKDString("该组织不存在符合当前属期的台账数据。", "WhsyjsfDeclareServiceImpl_3", "taxc-totf", new Object[0]));
		}
        //生成申报表id
        Long sbbid = DeclareServiceHelper.generateSBBId("totf_whsyjs_declare_query");
        //生成申报表编号
        String sbbbillno = DeclareServiceHelper.generateSBBNo("totf_whsyjs_declare_query");
        //赋值
        requestModel.setOrgId(Long.valueOf(orgId));
        // This id is also the sbbid that getZszmIds looks up below.
        requestModel.setId(sbbid);
        requestModel.setSkssqq(DateUtils.format(startdate));
        requestModel.setSkssqz(DateUtils.format(enddate));
        requestModel.setBillNo(sbbbillno);
        requestModel.setTemplateId(templateId);
        requestModel.setTemplateType(templateType);
        // Always marks the request as a refresh.
        requestModel.setRefresh(Boolean.TRUE);

        //返回征收子目id，逗号分隔
        String zszmId = getZszmIds(sbbid, Long.valueOf(orgId), DateUtils.format(startdate), DateUtils.format(enddate), false);
        //返回不存在当前征收子目中的隐藏sheet表的名称
        requestModel.setSheetName(getHideSheetName(zszmId));
        // Because refresh is passed as false, getZszmIds first reads saved rows for this sbbid and
        // queries the ledger cards only when there are none.
        requestModel.addBusinessValue("zszmId",zszmId);

        requestModel.addBusinessValue("declaredate", DateUtils.format(declareDate));
        requestModel.addBusinessValue("billno", sbbbillno);
        // taxoffice must be non-null, or toString throws a NullPointerException. The business
        // value holds its string form, while extendParams below keeps the raw object under the key
        // "taxauthority".
        requestModel.addBusinessValue("taxoffice", taxoffice.toString());

        Map<String,Object> extendParams = new HashMap<>();
        extendParams.put("declaredate", DateUtils.format(declareDate));
        extendParams.put("billno", sbbbillno);
        extendParams.put("taxauthority", taxoffice);
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    /**
     * @param sbbid   申报表id
     * @param orgId   组织
     * @param refresh 是否重新填报
     * @return 征收子目id
     */
    public static String getZszmIds(Long sbbid, Long orgId, String skssqq, String skssqz, boolean refresh) {
        // The declaration rows are matched on sbbid compared as a string.
        DynamicObjectCollection whsyjsfMessage = QueryServiceHelper.query("totf_whsyjsf_zb", "id,sbbid,ewblxh,isshow", new QFilter[]{new QFilter("sbbid", "=", String.valueOf(sbbid))});
        // A set, so repeated subitems collapse to one. Because it is a HashSet, the order of ids
        // in the joined string is not fixed.
        Set<String> zszmIds = new HashSet<>();

        //重新填报或之前没有申报表数据,根据orgId、属期起止日期,得到征收子目id
        if (refresh || EmptyCheckUtils.isEmpty(whsyjsfMessage)) {
            // Fills the set in place from the ledger cards.
            queryZszmIds(zszmIds, orgId, skssqq, skssqz);
        } else {
            // Only rows whose isshow is "1" count. An ewblxh of "1" adds the GGFW subitem and "3"
            // adds YLFW. For example, rows (ewblxh 1, isshow 1) and (ewblxh 3, isshow 0) yield
            // only the GGFW id.
            for (DynamicObject dynamicObject : whsyjsfMessage) {
                if ("1".equals(dynamicObject.getString("ewblxh")) && "1".equals(dynamicObject.getString("isshow"))) {
                    zszmIds.add(WhsyjsfTypeEnum.GGFW.getZszm().toString());
                }
                if ("3".equals(dynamicObject.getString("ewblxh")) && "1".equals(dynamicObject.getString("isshow"))) {
                    zszmIds.add(WhsyjsfTypeEnum.YLFW.getZszm().toString());
                }
            }
        }
        // An empty set yields an empty string.
        return String.join(",", zszmIds);
    }

    /**
     * Adds to the caller's set rather than returning a new one. The period strings are parsed back
     * into dates for the card query.
     */
    private static void queryZszmIds(Set<String> zszmIds, Long orgId, String skssqq, String skssqz) {
        //根据orgId、属期起止日期，得到征收子目id
        DynamicObjectCollection cards = OtherIncomeService.getCardRows(orgId, Collections.singletonList(ZspmEnum.WHSYJSF.getId()),
                DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz));

        if (EmptyCheckUtils.isNotEmpty(cards)) {
            for (DynamicObject card : cards) {
                // Each card contributes the id of its collectitem reference. Cards that share a
                // subitem add it only once.
                String zszmId = card.getString("collectitem.id");
                zszmIds.add(zszmId);
            }
        }
    }

    /**
     * 征收编码对应的隐藏sheet表
     */
    public static String getHideSheetName(String zszmId) {
        // Expects comma-separated numeric ids, e.g. "12,34" becomes [12, 34]; an empty list gives no id.
        String[] zszmIds = zszmId.split(",");
        if (EmptyCheckUtils.isNotEmpty(zszmIds)) {
            // Blank segments are dropped before parsing, so an input of "" yields no ids. A
            // non-numeric segment makes Long.parseLong throw NumberFormatException.
            List<Long> longZszmIds = Arrays.stream(zszmIds).filter(e -> !e.isEmpty()).map(e -> Long.parseLong(e)).collect(Collectors.toList());
            //返回不存在当前征收子目中的隐藏sheet表的名称
            List<String> withoutSheetNames = WhsyjsfTypeEnum.getWithoutSheetNameByZszmId(longZszmIds);
            // The returned sheet names are joined with commas, in the order the enum helper
            // returns them.
            return String.join(",", withoutSheetNames);
        }
        return "";
    }
}
