// Stand-in for the host platform: written from the project's calls.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
