// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper.edit;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Loads the declaration report of a page whose form id is the template type; the number comes from
 * the page cache ("billno") and the declaration's id goes back to it ("sbbid"). On a unified declaration-report page
 * (UnifiedDeclareReportEditPlugin) the page loads it, with its own template type.
 */
public class DeclarePageHelper {
    private final IFormView view;

    public DeclarePageHelper(IFormView view) {
        this.view = view;
    }

    /** The page adds no condition of its own to the lookup of a kept declaration. */
    public QFilter getDeclareMainQueryParams() {
        return new QFilter("id", "is not null", null);
    }

    public void loadData(long orgId, Date startDate, Date endDate, boolean needMsg, Boolean refresh) {
        kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin page =
                kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportEditPlugin.of(view);
        if (page != null) {
            page.loadData(orgId, startDate, endDate, needMsg, refresh);
            return;
        }
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(orgId);
        request.setTemplateType(view.getFormShowParameter().getFormId());
        request.setBillNo(view.getPageCache().get("billno"));
        request.setSkssqq(DateUtils.format(startDate));
        request.setSkssqz(DateUtils.format(endDate));
        request.setRefresh(Boolean.TRUE.equals(refresh));
        String sbbid = view.getPageCache().get("sbbid");
        if (sbbid != null) {
            request.setId(Long.valueOf(sbbid));
        }
        DeclareResponseModel response = DeclareService.send(request);
        if (response.getErrorMessage() != null) {
            if (needMsg) {
                view.showErrorNotification(response.getErrorMessage());
            }
            return;
        }
        view.getPageCache().put("sbbid", String.valueOf(response.getId()));
    }
}
