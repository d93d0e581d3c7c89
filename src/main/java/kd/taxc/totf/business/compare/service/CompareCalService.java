package kd.taxc.totf.business.compare.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 口径比对计算类
 */
public interface CompareCalService {

    /**
     * 计算简表核算数据和申报缴款数据的比对明细
     * @param orgId   组织id
     * @param baseTaxId  税种id
     * @param startdate  开始时间
     * @param enddate  结束时间
     */
    List<Map<String,Object>> calcCompareDetails(String orgId, Long baseTaxId, Date startdate, Date enddate);
}
