// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * A rule's condition: a JSON array of {"field", "op", "value"} over the fields of the data source entity, each
 * joined to the ones before it by "and", or by "or" when it has "logic": "or". An "in" value is a JSON array.
 */
public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionJson, String entity) {
        JSONArray conditions = JSON.parseArray(conditionJson);
        QFilter filter = null;
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            Object value = condition.get("value");
            QFilter one = new QFilter(condition.getString("field"), condition.getString("op"), value instanceof JSONArray ? ((JSONArray) value).toArray() : value);
            if (filter == null) {
                filter = one;
            } else if ("or".equalsIgnoreCase(condition.getString("logic"))) {
                filter.or(one);
            } else {
                filter.and(one);
            }
        }
        return filter;
    }
}
