// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** The fetched amount of one report cell, with the rule cards it came from. */
public class RuleFetchCellSummaryDto {
    private String ruleEntity;
    private String ruleId;
    private String reportItem;
    private String reportItemName;
    private BigDecimal fetchAmount;
    private BigDecimal amount;
    private BigDecimal adjustAmount;
    private BigDecimal lastAmount;
    private String dynamicUniqueValue;
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto() {
    }

    public RuleFetchCellSummaryDto(String ruleEntity, String ruleId, String reportItem, String reportItemName, BigDecimal fetchAmount, BigDecimal amount, BigDecimal adjustAmount, BigDecimal lastAmount) {
        this.ruleEntity = ruleEntity;
        this.ruleId = ruleId;
        this.reportItem = reportItem;
        this.reportItemName = reportItemName;
        this.fetchAmount = fetchAmount;
        this.amount = amount;
        this.adjustAmount = adjustAmount;
        this.lastAmount = lastAmount;
    }

    public String getRuleEntity() {
        return ruleEntity;
    }

    public void setRuleEntity(String ruleEntity) {
        this.ruleEntity = ruleEntity;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public String getReportItemName() {
        return reportItemName;
    }

    public void setReportItemName(String reportItemName) {
        this.reportItemName = reportItemName;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public void setFetchAmount(BigDecimal fetchAmount) {
        this.fetchAmount = fetchAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(BigDecimal lastAmount) {
        this.lastAmount = lastAmount;
    }

    public String getDynamicUniqueValue() {
        return dynamicUniqueValue;
    }

    public void setDynamicUniqueValue(String dynamicUniqueValue) {
        this.dynamicUniqueValue = dynamicUniqueValue;
    }

    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }

    public void setRuleFetchCardList(List<RuleFetchCardDto> ruleFetchCardList) {
        this.ruleFetchCardList = ruleFetchCardList;
    }
}
