// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rows of one dynamic-row table of a report; each row maps cell keys to values. */
public class DynamicRowModel {
    private String dynRowNo;
    private List<Map<String, String>> rowList = new ArrayList<>();

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
