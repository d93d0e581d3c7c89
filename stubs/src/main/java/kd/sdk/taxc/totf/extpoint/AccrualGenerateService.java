// Stand-in for the tax base module: written from the project's calls.
package kd.sdk.taxc.totf.extpoint;

import java.util.Map;

/** Extension point: generate accrual drafts for orgs, a date and tax types. */
public interface AccrualGenerateService {

    Map<String, Object> generateAccrual(Map<String, Object> params);
}
