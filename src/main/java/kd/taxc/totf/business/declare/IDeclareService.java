package kd.taxc.totf.business.declare;

public interface IDeclareService {
}
