// Stand-in for the host platform: written from the project's calls.
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
