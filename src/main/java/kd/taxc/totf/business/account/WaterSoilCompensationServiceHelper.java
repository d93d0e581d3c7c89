package kd.taxc.totf.business.account;

public class WaterSoilCompensationServiceHelper {
}
