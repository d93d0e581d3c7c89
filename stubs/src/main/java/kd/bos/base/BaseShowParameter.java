// Stand-in for the host platform: written from the project's calls.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    public BaseShowParameter getShowParameter() {
        return this;
    }
}
