// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util;

public class DevprotalBizAppUtil {
}
