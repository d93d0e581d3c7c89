/*
 * Prepares header values for importing a culture construction fee declaration and checks the
 * imported period. initImportData writes the declaration date and row visibility flags into
 * resultMap, using the organisation and period carried by ImportDataVo to look up levy item ids.
 * It then calls cheackDate, which reads the organisation and period already in resultMap and works
 * out the tax period that the organisation's tax limit sets. It throws a KDBizException unless the
 * imported period matches that period exactly. getBillNo supplies a new declaration number.
 */
package kd.taxc.totf.business.dynamicrow;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.totf.business.declare.impl.WhsyjsfDeclareServiceImpl;
import kd.taxc.totf.common.enums.WhsyjsfTypeEnum;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

/**
 * @Description：文化事业建设费导入处理对象
 */
public class WhsyjsfImportExcelHandler implements ImportExcelHandler {
    private static final String TOTF_WHSYJS_DECLARE_QUERY = "totf_whsyjs_declare_query";

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String,String> resultMap) {

        Date declaredate = new Date();
        resultMap.put("tcvat_nsrxx#1#declaredate",DateUtils.format(DateUtils.getDayFirst(declaredate)));

        String orgid = importDataVo.getOrgId();
        Date startDate = importDataVo.getStartDate();
        Date endDate = importDataVo.getEndDate();
        // A blank org id falls back to 0 instead of failing to parse.
        long orgId = StringUtils.isNotBlank(orgid) ? Long.parseLong(orgid) : 0l;
        String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        // The returned id string is searched as text for each fee type's levy item id; a blank
        // result leaves both rows hidden.
        String zszmId = WhsyjsfDeclareServiceImpl.getZszmIds(0L,orgId,skssqq,skssqz,false);
        if (StringUtils.isNotBlank(zszmId)) {
            if (zszmId.contains(String.valueOf(WhsyjsfTypeEnum.GGFW.getZszm()))) {
                // Keys follow table#row#field, so advertising services are row 1 and entertainment
                // services row 3 of the main table.
                resultMap.put("totf_whsyjsf_zb#1#isshow", "1");//广告服务对象
            }
            if (zszmId.contains(String.valueOf(WhsyjsfTypeEnum.YLFW.getZszm()))) {
                resultMap.put("totf_whsyjsf_zb#3#isshow", "1");//娱乐服务对象
            }
        }
        // Validation uses the org and period keys already present in resultMap, not the
        // importDataVo values used above.
        cheackDate(resultMap);
    }

    /*
        校验申报周期
     */
    public void cheackDate(Map<String, String> resultMap) {
        // If org, period start or period end is blank, the check is skipped without error.
        if (!StringUtils.isNotBlank(resultMap.get("tcvat_nsrxx#1#org")) ||
                !StringUtils.isNotBlank(resultMap.get("tcvat_nsrxx#1#skssqq")) ||
                    !StringUtils.isNotBlank(resultMap.get("tcvat_nsrxx#1#skssqz"))){
            return;
        }
        Long orgid = Long.valueOf(resultMap.get("tcvat_nsrxx#1#org"));
        // A value containing the localised day character is parsed with
        // DateUtils.YYYYMMDD_CHINESE, otherwise as yyyy-MM-dd; the end date below follows the same
        // rule.
        Date skssqq = DateUtils.stringToDate(resultMap.get("tcvat_nsrxx#1#skssqq"),
                resultMap.get("tcvat_nsrxx#1#skssqq").contains(ResManager.loadKDString("日","WhsyjsfImportExcelHandler_0",
                        "taxc-totf",new Object[0])) ? DateUtils.YYYYMMDD_CHINESE : "yyyy-MM-dd");
        Date skssqz = DateUtils.stringToDate(resultMap.get("tcvat_nsrxx#1#skssqz"),
                resultMap.get("tcvat_nsrxx#1#skssqz").contains(ResManager.loadKDString("日","WhsyjsfImportExcelHandler_0",
                        "taxc-totf",new Object[0])) ? DateUtils.YYYYMMDD_CHINESE : "yyyy-MM-dd");
        // The tax limit is looked up for the date one month after period start; null means no levy
        // item fits, and the import is rejected.
        String taxlimit = WhsyjsfUtils.getTaxlimit(orgid, DateUtils.addMonth(skssqq, 1));
        if (null == taxlimit) {
            throw new KDBizException(ResManager.loadKDString("没有符合纳税期限的“征收品目”。","WhsyjsfImportExcelHandler_1",
                    "taxc-totf",new Object[0]));
        }

        Date startdate = null ;
        Date enddate = null;

            // Each known limit widens the period start to the month, season, half-year or year
            // that contains it; with season, a start in a quarter's second month gives a startdate
            // on the quarter's first day, which then fails the comparison below.
            switch (taxlimit) {
                case "month":
                    startdate = DateUtils.getFirstDateOfMonth(skssqq);
                    enddate = DateUtils.getLastDateOfMonth(skssqq);
                    break;
                case "season":
                    startdate = DateUtils.getFirstDateOfSeason(skssqq);
                    enddate = DateUtils.getLastDateOfSeason(skssqq);
                    break;
                case "halfyear":
                    startdate = DateUtils.getFirstDateOfHalfYear(skssqq);
                    enddate = DateUtils.getLastDateOfHalfYear(skssqq);
                    break;
                case "year":
                    startdate = DateUtils.getFirstDateOfYear(skssqq);
                    enddate = DateUtils.getLastDateOfYear(skssqq);
                    break;
                default:
                    // Any other limit value gets fixed dates with the start after the end, so the
                    // check below throws unless the imported period equals them.
                    startdate = DateUtils.stringToDate("1900-01-31");
                    enddate = DateUtils.stringToDate("1900-01-01");
            }

        // Times are compared to the millisecond, and only the derived end goes through
        // getDayFirst, so skssqz must equal that normalised value of the period's last day.
        if (startdate.getTime() != skssqq.getTime() || DateUtils.getDayFirst(enddate).getTime() != skssqz.getTime()) {
            throw new KDBizException(ResManager.loadKDString("没有符合纳税期限的“征收品目”。","WhsyjsfImportExcelHandler_1",
                    "taxc-totf",new Object[0]));
        }
    }

    @Override
    public String getBillNo(String id, String skssqz) {
        // Both arguments are ignored; the number depends only on the declaration query entity key.
        return DeclareServiceHelper.generateSBBNo(TOTF_WHSYJS_DECLARE_QUERY);
    }
}
