/*
 * Extends the draft descriptors with what a dynamic-row draft fetch needs: a template id, a data
 * status, per-cell fetch summaries, and two maps keyed by string, one to name lists for model
 * sources and one to lists of fetch rule records. The collections start empty rather than null, so
 * callers can add to them without setting them first. Setters replace them wholesale, and setting
 * null makes the getter return null.
 */
package kd.taxc.totf.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;

public class DraftDynamicRowDto extends DraftDto {

    /**
     * TEMPORARY and FINAL are the candidate dataStatus strings; setDataStatus stores any string
     * and does not check it against them.
     */
    public static String TEMPORARY = "0";
    public static String FINAL = "1";

    /**
     * 模板ID
     */
    private Long templateId;

    /**
     * 数据状态
     */
    private String dataStatus;

    private List<RuleFetchCellSummaryDto> fetchCellSummaryList = new ArrayList<>(0);

    /**
     * 模型来源
     */
    private Map<String, List<String>> collNameMap = new HashMap<>(16);

    /**
     * 抓取规则
     */
    private  Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(16);

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public Map<String, List<String>> getCollNameMap() {
        return collNameMap;
    }

    public void setCollNameMap(Map<String, List<String>> collNameMap) {
        this.collNameMap = collNameMap;
    }

    public Map<String, List<DynamicObject>> getRuleFetchMap() {
        return ruleFetchMap;
    }

    public void setRuleFetchMap(Map<String, List<DynamicObject>> ruleFetchMap) {
        this.ruleFetchMap = ruleFetchMap;
    }

    public List<RuleFetchCellSummaryDto> getFetchCellSummaryList() {
        return fetchCellSummaryList;
    }

    public void setFetchCellSummaryList(List<RuleFetchCellSummaryDto> fetchCellSummaryList) {
        this.fetchCellSummaryList = fetchCellSummaryList;
    }
}
