/*
 * Returns an immutable empty list for every input, without reading its arguments or querying any
 * data.
 */
package kd.taxc.totf.business.compare.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.taxc.totf.business.compare.service.CompareCalService;

/**
 * 分维度核算方式比对明细计算
 */
public class WhsyjsfDimensionCompareCalServiceImpl implements CompareCalService {

    /**
     * Output key prefix, the same as in the other calculators.
     */
    public static final String QTSFRTA_DTH_1 = "qtsfrta_dth_1#";

    @Override
    public List<Map<String, Object>> calcCompareDetails(String orgId, Long baseTaxId, Date startdate, Date enddate) {
        return Collections.emptyList();
    }
}
