// Stand-in for the host platform: written from the project's calls.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
}
