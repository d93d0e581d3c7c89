// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;

/**
 * Templates are rows of the store entity {@value #ENTITY} {type, startdate, enddate (empty = open)};
 * the first one of the type whose dates cover the period is taken.
 */
public class DeclareTemplateServiceImpl implements DeclareTemplateService {
    public static final String ENTITY = "bdtaxr_declare_template";

    @Override
    public Long getTemplateId(String templateType, String orgId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("type", "=", templateType).and(new QFilter("startdate", "<=", startDate))
                .and(new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", endDate)));
        DynamicObject template = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{filter});
        return template == null ? null : template.getLong("id");
    }
}
