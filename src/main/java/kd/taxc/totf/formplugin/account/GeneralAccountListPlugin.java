/*
 * Restricts the list page's filters for these records. The item filter offers only the items from
 * getZspmList, both as combo options and in its lookup. The declaration-status filter drops the
 * "undeclare" option.
 */
package kd.taxc.totf.formplugin.account;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;

public class GeneralAccountListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 征收品目过滤项的下拉选项取自 getZspmList 中的征收品目
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<Long> zspmList = OtherIncomeServiceHelper.getZspmList();
        List<ComboItem> combos = new ArrayList<>(zspmList.size());
        for (Long zspm : zspmList){
            ComboItem item = new ComboItem();
            // Each item id becomes a combo value in string form, captioned with its ZspmEnum name.
            item.setValue(String.valueOf(zspm));
            item.setCaption(new LocaleString(ZspmEnum.getNameByZspmId(zspm)));
            combos.add(item);
        }
        for (FilterColumn column : filterColumnList) {
            // The options are applied only to the common filter column on "zspm.name".
            if ("zspm.name".equals(column.getFieldName())) {
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                typeColumn.setComboItems(combos);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 征收品目只能选择 getZspmList 中的征收品目
        if (args.getFieldName().contains("zspm")) {
            args.getCustomQFilters().add(new QFilter("id", "in", OtherIncomeServiceHelper.getZspmList()));
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        // 申报状态过滤不提供“未申报”选项
        if ("sbbid.declarestatus".equals(listFieldKey)) {
            args.getComboItems().removeIf(s -> "undeclare".equals(s.getValue()));
        }
    }
}
