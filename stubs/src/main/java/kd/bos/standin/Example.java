// Stand-in for the host platform: written from the project's calls.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The README example: the host's part for one of the project's forms, the embankment-fee ledger
 * (totf_embankment_account, plug-ins DikeProtectionFeeEditPlugin and DikeProtectionFeeOpPlugin). It loads a small
 * seed, opens the form (the licence stand-in refuses it, so it goes on behind that check), sets values as a user
 * would, runs the save and prints what the user sees and what was stored.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Seed.reset();
        Seed.load("example/seed.json");
        RequestContext.get().setOrgId(101L);
        RequestContext.get().setCurrUserId(1L);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("totf_embankment_account");
        parameter.setStatus(OperationStatus.ADDNEW);
        // Opening through View.open is refused by the licence check, so the lines below run the
        // host's opening steps by hand, in this order, on a fresh view.
        View refused = View.open(parameter, null);
        System.out.println("Open totf_embankment_account: refused by the licence check: " + refused.openRefusal);

        System.out.println("Behind the licence check (the host's steps after preOpenForm):");
        View view = new View(parameter, null);
        view.setView();
        view.initialize();
        view.registerListener();
        view.loadData();
        view.afterBindData();
        IDataModel model = view.getModel();
        System.out.println("  new ledger: " + describe(model.getDataEntity()));

        model.setValue("startdate", date("2024-05-17"));
        // The end date entered lies before the start date. The printout after this shows what the
        // form's plug-ins made of that pair.
        model.setValue("enddate", date("2024-05-09"));
        System.out.println("  user enters 2024-05-17 .. 2024-05-09, the form shows " + day(model.getValue("startdate"))
                + " .. " + day(model.getValue("enddate")));
        model.setValue("taxableitem", new BigDecimal("1200000"));
        model.setValue("taxrate", new BigDecimal("0.001"));
        model.setValue("bqyjse", new BigDecimal("1200"));

        OperationResult result = view.doOperation("save");
        System.out.println("  save: " + (result.isSuccess() ? "saved" : "refused"));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("    " + info.getMessage());
        }
        for (String error : view.errors) {
            System.out.println("  error shown: " + error);
        }
        for (Object pk : result.getSuccessPkIds()) {
            System.out.println("Stored, id " + pk + ": " + describe(Store.load("totf_embankment_account", pk)));
        }
    }

    private static String describe(DynamicObject o) {
        return "org=" + o.getString("org.name")
                + " taxoffice=" + o.getString("taxoffice.name") + " zspm=" + o.getString("zspm.name")
                + " payperiod=" + o.getString("payperiod") + " period=" + day(o.getDate("startdate")) + ".."
                + day(o.getDate("enddate")) + " taxableitem=" + o.getBigDecimal("taxableitem").toPlainString()
                + " taxrate=" + o.getBigDecimal("taxrate").toPlainString() + " bqyjse="
                + o.getBigDecimal("bqyjse").toPlainString() + " datasource=" + o.getString("datasource");
    }

    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    private static String day(Object date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }
}
