package kd.taxc.totf.business.declare;

public class OrgHelperService {
}
