/*
 * List plugin that shows the start date column as one "start~end" range, with both dates formatted
 * in the current user's date format.
 */
package kd.taxc.totf.formplugin.account;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxableDeductItemAccountListPlugin extends AbstractListPlugin{
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        // Only the start date column is rewritten, and it also reads the row's end date; the end
        // date column keeps its normal display.
        if(STARTDATE.equals(columnDesc.getKey())){
            String startdate = DateUtils.format(data.getDate(STARTDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String enddate = DateUtils.format(data.getDate(ENDDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(startdate + "~" + enddate);
        }
    }
}
