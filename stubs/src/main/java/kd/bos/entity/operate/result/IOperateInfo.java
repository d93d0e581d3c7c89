// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.operate.result;

/** One validation or error message of an operation, for one data entity. */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    /** Position of the data entity in the array the operation was given. */
    int getDataEntityIndex();
}
