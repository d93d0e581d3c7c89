package kd.taxc.totf.business.account;

public class WaterFundServiceHelper {
}
