/*
 * A generic holder for an organization id and a start and end date, whose types are chosen by the
 * subclass or caller, for example Long with Date or String with String.
 */
package kd.taxc.totf.common.dto;

/**
 * Org and period common to the totf DTOs. All fields start null.
 */
public class BaseDto<O, D> {

    private O orgId;

    /**
     * startDate and endDate share the single type parameter D.
     */
    private D startDate;

    private D endDate;

    public O getOrgId() {
        return orgId;
    }

    public void setOrgId(O orgId) {
        this.orgId = orgId;
    }

    public D getStartDate() {
        return startDate;
    }

    public void setStartDate(D startDate) {
        this.startDate = startDate;
    }

    public D getEndDate() {
        return endDate;
    }

    public void setEndDate(D endDate) {
        this.endDate = endDate;
    }
}
