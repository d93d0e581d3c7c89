// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Host: runs validate() on the given rows and returns the messages it added. */
    public List<IOperateInfo> run(String entityKey, String operateKey, ExtendedDataEntity[] rows) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = rows;
        errors.clear();
        validate();
        return new ArrayList<>(errors);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        errors.add(new IOperateInfo() {
            public String getMessage() {
                return message;
            }

            public Object getPkValue() {
                return row.getBillPkId();
            }

            public int getDataEntityIndex() {
                return row.getDataEntityIndex();
            }
        });
    }

    public void addFatalErrorMessage(ExtendedDataEntity row, String message) {
        addErrorMessage(row, message);
    }
}
