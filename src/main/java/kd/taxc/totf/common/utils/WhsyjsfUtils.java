package kd.taxc.totf.common.utils;

public class WhsyjsfUtils {
}
