// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tax bureau's copy of declarations, read from the store entity {@value #ENTITY}
 * {org, templatetype, skssqq, skssqz, taxauthority, declaredatatype, declaredata_tag (JSON)}.
 */
public class TaxBureauServiceHelper {
    public static final String ENTITY = "bdtaxr_taxbureau_data";
    private static final String FIELDS = "org,skssqq,skssqz,taxauthority,declaredata_tag";

    public static List<Map<String, Object>> queryData(Long orgId, String templateType, Date skssqq, Date skssqz) {
        return query(new QFilter("org", "=", orgId).and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("skssqq", "=", skssqq)).and(new QFilter("skssqz", "=", skssqz)));
    }

    public static List<Map<String, Object>> queryData(List<String> templateTypes, String declaredatatype) {
        return query(new QFilter("templatetype", "in", templateTypes)
                .and(new QFilter("declaredatatype", "=", declaredatatype)));
    }

    private static List<Map<String, Object>> query(QFilter filter) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter})) {
            Map<String, Object> map = new HashMap<>();
            for (String field : FIELDS.split(",")) {
                map.put(field, row.get(field));
            }
            list.add(map);
        }
        return list;
    }
}
