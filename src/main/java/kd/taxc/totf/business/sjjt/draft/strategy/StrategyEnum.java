/*
 * Maps a template type to the strategy that fetches its draft data. Each constant holds one
 * strategy instance, built with the enum and shared by every caller.
 */
package kd.taxc.totf.business.sjjt.draft.strategy;

import java.util.Arrays;
import java.util.Optional;

public enum StrategyEnum {

	QTSF_JTDG("QTSF_JTDG",new JtdgStrategy());

	private String templateType;
	private TotfStrategy strategy;

	StrategyEnum(String templateType, TotfStrategy strategy) {
		this.templateType = templateType;
		this.strategy = strategy;
	}

	public static StrategyEnum getByTemplateType(String templateType) {
		// A null argument finds no match, because equals is called on the stored type.
		Optional<StrategyEnum> first = Arrays.stream(StrategyEnum.values()).filter(strategyEnum -> strategyEnum.getTemplateType().equals(templateType)).findFirst();
		// Returns null rather than throwing when no constant matches.
		return first.isPresent()?first.get():null;
	}

	public String getTemplateType() {
		return templateType;
	}

	public TotfStrategy getStrategy() {
		return strategy;
	}
}
