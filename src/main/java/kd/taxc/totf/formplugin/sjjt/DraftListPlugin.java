/*
 * Drives a list of draft bills: the list is limited to draft types taken from TaxTypeEnum, and the
 * "skssqq" column shows a combined start-end period. beforeDoOperation stops "checkjtd" when more
 * than one row is selected. After it runs, afterDoOperation loads the first successful bill and
 * opens the "itp_proviston_taxes" list in a new tab, passing custom parameters built from that
 * bill. The "newjtd" and "deletejtd" operations just refresh the list control.
 */
package kd.taxc.totf.formplugin.sjjt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.common.enums.TaxTypeEnum;

import org.apache.commons.lang3.ObjectUtils;

public class DraftListPlugin extends AbstractListPlugin {

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String DRAFTTYPE = "drafttype";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // The cancel applies only to the "checkjtd" Donothing operation with two or more rows;
        // zero or one selected row passes through.
        if (args.getSource() instanceof Donothing
                && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing) args.getSource()).getOperateKey())
                && ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
            args.setCancel(true);
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。",
                            "DraftListPlugin_0", "taxc-totf", new Object[0]));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // The list control key "billlistap" must match the form layout, or the refresh below has
        // no control to act on.
        BillList billlist = this.getControl("billlistap");
        String operateKey = evt.getOperateKey();

        if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") || StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            billlist.refresh();
        } else if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            // Only the first successful id is used, which matches the single-row limit enforced in
            // beforeDoOperation.
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ObjectUtils.isNotEmpty(ids)) {
                // Only the listed fields are loaded, so any further field read from this object
                // needs to be added to the string.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId, "billno,org.id ,taxsystem.id,drafttype");
                // A bill with no tax system sends "0" instead of null to the opened page.
                String taxsystemId = Optional.ofNullable(dynamicObject.getDynamicObject("taxsystem")).map(s->s.getString("id")).orElseGet(()->"0");
                openProvistonBillPage(dynamicObject.getString("org.id"), taxsystemId,dynamicObject.getString("billno"));
            }
        }
    }

    /**
     * Builds a list page for "itp_proviston_taxes" in the main window's new tab, handing over the
     * draft context as custom parameters.
     */
    private void openProvistonBillPage(String orgId,String taxsystem,String draftBillNo){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String,Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft","true");
        hashMap.put("entitynumber",draftBillNo);
        hashMap.put("orgId",orgId);
        hashMap.put("taxsystem",taxsystem);
        // Every TaxTypeEnum number is joined with commas, so with two types numbered A and B the
        // value is "A,B".
        hashMap.put("taxtype.number", Arrays.stream(TaxTypeEnum.values()).map(s->s.getNumber()).collect(Collectors.joining(",")));

        listShowParameter.setCustomParams(hashMap);
        getView().showForm(listShowParameter);
    }

    // 转换 申报起止日期显示格式
    public void packageData(PackageDataEvent e) {
        // Only the "skssqq" column is rewritten; "skssqz" is read from the same row so one cell
        // shows the whole period.
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if (SKSSQQ.equals(columnDesc.getKey())) {
            // The date format comes from the current user's settings, so each user sees dates in
            // their own format.
            String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), dateFormat);
            String skssqz = DateUtils.format(data.getDate(SKSSQZ), dateFormat);
            // With formatted dates X and Y the cell shows "X-Y"; the stored values are unchanged.
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> customQFilters = Lists.newArrayList();
        // Replaces the custom filters with a single condition, so only rows whose drafttype is in
        // TaxTypeEnum.getDraftTypes() are listed.
        customQFilters.add(new QFilter(DRAFTTYPE, "in", TaxTypeEnum.getDraftTypes()));
        e.setCustomQFilters(customQFilters);
    }


}
