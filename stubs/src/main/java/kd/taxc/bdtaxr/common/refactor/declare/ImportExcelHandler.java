// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.Map;

import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/** Hook of a declaration's Excel import: fills and checks the imported cells, and numbers the declaration. */
public interface ImportExcelHandler {

    void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap);

    String getBillNo(String id, String skssqz);
}
