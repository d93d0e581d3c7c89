package kd.taxc.totf.business.engine.task;

public class RuleSettingTask {
}
