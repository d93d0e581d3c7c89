// Stand-in for the host platform: written from the project's calls.
package kd.bos.form;

public enum MessageTypes {
    Default
}
