package kd.taxc.totf.common.dto;

public class BaseDto<K, D> {
}
