// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util;

/** The stand-in names every app by its number, so an app's id is its number. */
public class DevprotalBizAppUtil {
    public static String getTaxcAppByNumber(String number) {
        return number;
    }
}
