// Stand-in for the host platform: written from the project's calls.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
