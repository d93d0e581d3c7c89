/*
 * Drives the list page of declaration records for one template type: it opens new or existing
 * declaration pages, records manual payments and reports operation results. A click on a row link
 * opens a risk dialog, a history view or a read-only declaration page, depending on the clicked
 * field. A confirmed pay date from a closed dialog marks the selected rows as paid, saves them,
 * calls a remote pay service and sends one message per record. Operation results are turned into
 * either a single error notification or a modal result dialog.
 */
package kd.taxc.totf.formplugin.declare.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

/**
 * The list grid control is looked up by the key "billlistap" in several methods, so that key must
 * match the list control on the form.
 */
public class CjrjybzjMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    /**
     * Taken from the JVM at class load, so multi-line messages are split with the platform
     * separator, for example "\n" on Unix.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Leaves the map unchanged, so a declaration opened from the list gets only the parameters
     * built in the hyperlink handler.
     */
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {

    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // A one-element list, so this list page handles a single declaration template type.
        List<String> types = new ArrayList<>();
        types.add("totf_cjrjybzj");
        return types;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        // The key from the "new" operation decides which declaration page opens, and the page
        // starts with only the query type as its custom parameter.
        if ("new".equals(evt.getOperateKey())) {
            String querytype = getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, custom, null, null);
        }
        // Only the listed operation keys reach the parent handler; any other key skips it and just
        // refreshes the list.
        if ("viewflowchart".equals(evt.getOperateKey()) || "import".equals(evt.getOperateKey()) || "export".equals(evt.getOperateKey())) {
            super.afterDoOperation(evt);
        }

        if ("submit".equals(evt.getOperateKey()) || "unsubmit".equals(evt.getOperateKey()) || "audit".equals(evt.getOperateKey()) || "unaudit".equals(evt.getOperateKey()) || "pay".equals(evt.getOperateKey()) || "apply".equals(evt.getOperateKey()) || "cancelapply".equals(evt.getOperateKey()) || "cancelpay".equals(evt.getOperateKey()) || "rectify".equals(evt.getOperateKey())) {
            super.afterDoOperation(evt);
        }
        // Runs for every operation key, so the grid reloads even when no branch above matched.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink action, so only the branches below decide what opens.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }
        //风险内容
        if ("riskcontent".equals(args.getFieldName())) {
            DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), getView());
        } else if ("historyversion".equals(args.getFieldName())) {
            // The row primary key is passed as the declaration id that the history view loads its
            // versions for.
            Object sbbid = currentSelectedRowInfo.getPrimaryKeyValue();
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("sbbid", sbbid);
            PageShowCommon.showForm(ShowType.Modal, "tpo_history_sbb_view", getView(), customParams, this);
        } else {
            //根据主键加载申报表
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tpo_declare_main_tsc");
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("entryid", object.getString("id"));
            customParams.put("billno", object.getString("billno"));
            customParams.put("orgid", object.getDynamicObject("org").getString("id"));
            customParams.put("orgname", object.getDynamicObject("org").getString("name"));
            //申报起止时间
            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
            // The page opens read-only and marked as coming from history, so a row link views a
            // declaration rather than editing it.
            customParams.put("readonly", Boolean.TRUE);
            customParams.put("from", "history");
            customParams.put("modifytime", object.getDate("modifytime"));
            String dataType = object.getString("datatype");
            customParams.put("datatype", dataType);
            setExtendCustomParams(customParams,object);
            //根据申报表的templatetype打开申报页面
            String type = object.getString("templatetype.number");
            // A missing template type becomes an empty string rather than null before the page is
            // chosen.
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, null, object);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        //支付日期回调
        if (actionId.equals("payDateConfirm")) {
            // A null return means the pay date dialog was closed without a date, so nothing is
            // paid.
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            if (payDate == null) {
                return;
            }
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection list = billList.getSelectedRows();
            // The ids of every currently selected row are reloaded with all their fields, so the
            // whole record can be saved back after the pay fields change.
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tpo_declare_main_tsc",
                    MetadataUtil.getAllFieldToQuery("tpo_declare_main_tsc"),
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            pay(billList, declares, payDate);
        } else if (actionId.equals("import")) {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        // Returns true only when the operation reported no errors or validation infos and carried
        // no message; in every other case the caller gets false.
        OperationResult opResult = evt.getOperationResult();
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
            return false;
        }

        String msg = opResult.getMessage();

        // The list is refreshed before any message is shown, so rows already reflect the operation
        // when the user reads the result.
        getView().invokeOperation("refresh");
        if (msg != null) {
            // A message of one line, for example "Failed", becomes a notification; "Row 1
            // failed\nRow 2 failed" splits into two parts and is shown as a modal result dialog.
            String[] messages = msg.split(SEPARATOR);
            if (messages.length == 1) {
                getView().showErrorNotification(msg);
            } else {
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                getView().showOperationResult(operationResult);
            }

            return false;
        }
        return true;
    }


    /**
     * 支付
     */
    private void pay(BillList billlist, DynamicObject[] declares, Date payDate) {
        // Each declaration gets the same pay date, pay type "0" and the current user as both
        // modifier and payer, then all of them are saved in one batch.
        if (declares == null || declares.length <= 0) {
            return;
        }
        List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
        for (DynamicObject declare : declares) {
            declare.set("paystatus", "paid");
            declare.set("modifytime", new Date());
            declare.set("modifier", RequestContext.get().getUserId());
            declare.set("paytype", "0");
            declare.set("paydate", payDate);
            declare.set("payer", RequestContext.get().getUserId());
            modifyDynamicObjects.add(declare);
        }
        if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
            SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
            // Only the ids go to the remote service, for example two selected rows give a list of
            // two longs passed as the single argument of manualPay.
            List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "MultiDeclarePayApplyService", "manualPay", new Object[]{sbbIds});
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "CjrjybzjMultiQueryListPlugin_1", "taxc-totf", new Object[0]));
            billlist.refresh();
            // Messages are sent last, after the save, the service call and the refresh.
            sendPayMessage(modifyDynamicObjects, "pay");
        }
    }

    // 发送支付消息，取消支付时从页面缓存取支付日期
    private void sendPayMessage(List<DynamicObject> modifyDynamicObjects, String act) {
        for (DynamicObject modifyob:modifyDynamicObjects) {
            if ("cancelpay".equals(act)) {
                Date paydate = DateUtils.stringToDate(getPageCache().get(modifyob.getString("id")));
                DeclareMQSender.sendMQ(modifyob,paydate, DeclareMQType.PAY.name(),act);
            } else {
                DeclareMQSender.sendMQ(modifyob,getPayDate(modifyob), DeclareMQType.PAY.name(),act);
            }
        }
    }

    private static Date getPayDate(DynamicObject modifyob) {
        // Takes the pay date from one pay record whose sbbid equals the declaration id; with no
        // such record the message carries a null date.
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate", new QFilter[]{
                new QFilter("sbbid", "=",modifyob.getString("id"))
        });
        return null == obj ? null : obj.getDate("paydate");
    }


}
