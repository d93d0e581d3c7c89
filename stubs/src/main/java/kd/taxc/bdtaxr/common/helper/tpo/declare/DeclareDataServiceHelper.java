// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** Reads the data of a kept declaration report (DeclareService). */
public class DeclareDataServiceHelper {

    /**
     * The kept report as a DeclareResponseModel: id, number, and one dynamic row table per table
     * of cells keyed "table#row#field" (rows in order, each row keeping its full cell keys).
     */
    @SuppressWarnings("unchecked")
    public static TaxResult<DeclareResponseModel> queryDeclareData(Long modelId, Long sbbid) {
        DynamicObject declare = QueryServiceHelper.queryOne(DeclareService.getMainEntity(modelId), "id,billno,data",
                new QFilter[]{new QFilter("id", "=", sbbid)});
        if (declare == null) {
            return TaxResult.fail("申报表不存在。", null);
        }
        DeclareResponseModel response = new DeclareResponseModel();
        response.setId(declare.getLong("id"));
        response.setBillNo(declare.getString("billno"));
        String data = declare.getString("data");
        Map<String, String> cells = data == null || data.isEmpty() ? new LinkedHashMap<>()
                : SerializationUtils.fromJsonString(data, Map.class);
        Map<String, TreeMap<Integer, Map<String, String>>> tables = new TreeMap<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] parts = cell.getKey().split("#");
            if (parts.length == 3 && parts[1].matches("\\d+")) {
                tables.computeIfAbsent(parts[0], k -> new TreeMap<>())
                        .computeIfAbsent(Integer.valueOf(parts[1]), k -> new LinkedHashMap<>())
                        .put(cell.getKey(), cell.getValue());
            }
        }
        List<DynamicRowModel> rows = new ArrayList<>();
        for (Map.Entry<String, TreeMap<Integer, Map<String, String>>> table : tables.entrySet()) {
            DynamicRowModel model = new DynamicRowModel();
            model.setDynRowNo(table.getKey() + "#1");
            model.setRowList(new ArrayList<>(table.getValue().values()));
            rows.add(model);
        }
        response.setDynRowList(rows);
        return TaxResult.success(response);
    }
}
