// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.ArrayList;
import java.util.List;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** The report service's answer: an error message, or the declaration's id, number and dynamic rows. */
public class DeclareResponseModel {
    private String errorMessage;
    private Long id;
    private String billNo;
    private List<DynamicRowModel> dynRowList = new ArrayList<>();

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
