// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.Date;

/** Finds the declaration template in force. */
public interface DeclareTemplateService {

    /** The id of the template of this type in force for the org over the period, or null. */
    Long getTemplateId(String templateType, String orgId, Date startDate, Date endDate);
}
