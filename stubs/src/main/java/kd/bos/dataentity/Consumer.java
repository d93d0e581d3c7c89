// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T t);
}
