package kd.taxc.totf.business.declare.tysb;

public class TysbServiceHelper {
}
