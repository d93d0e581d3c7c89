/*
 * Static helpers for the tax-fee rule fetch: they expand a date range into monthly dates, fold a
 * DataSet of fetched amounts into one TotfRuleFetchDetailDto configured from a rule entry row, and
 * total the fetch amounts of such DTOs. createRuleFetchDetailDto reads the DataSet to the end and
 * then closes it, so a caller cannot iterate it again. It passes the summed amount through the
 * bdtaxr RuleEnginService "getAmount" call before storing it.
 */
package kd.taxc.totf.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.common.dto.TotfRuleFetchDetailDto;

public class CommonUtils {
	
	/**
	 * The list holds startDate shifted by 0, 1, ..., monthDiff-1 months. If getMonthDiff returns
	 * 3, the result has three dates and the first is startDate itself. A difference of zero or
	 * less gives an empty list.
	 */
	public static ArrayList<Date> getDatesOfRange(Date startDate, Date endDate) {
		ArrayList<Date> dates = new ArrayList<>();
		int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
		for (int i = 0; i < monthDiff; i++) {
			dates.add(DateUtils.addMonth(startDate, i));
		}
		return dates;
	}
	
	public static TotfRuleFetchDetailDto createRuleFetchDetailDto(DataSet amountMaps, Date skssqq, Date skssqz, DynamicObject ruleSetting, Long dimensionId, String orgkey, Long dimensionplan, String fieldKey, Long taxorg, Map<String, String> bizDimensionFilterMap) {
        TotfRuleFetchDetailDto totfRuleFetchDetailDto = new TotfRuleFetchDetailDto();
        // The account org starts as 0L, so a DataSet that is non-null but empty yields account org
        // "0" and an amount of zero.
        Object accountorg = 0L;
        BigDecimal fetchamount = BigDecimal.ZERO;
        int count = 0;
        if (amountMaps != null) {
            while (amountMaps.hasNext()) {
                Row row = amountMaps.next();
                // Only the first row supplies the account org; later rows are summed even if their
                // orgkey column holds a different value.
                if (count == 0) {
                    accountorg = row.get(orgkey);
                }
                BigDecimal amount = row.getBigDecimal("fetchamount");
                // Rows whose fetchamount is null are skipped, so they do not stop the sum.
                if (amount != null) {
                    fetchamount = fetchamount.add(amount);
                }
                count++;
            }
            amountMaps.close();

        } else {
        	accountorg = taxorg;
        }

        // Every rule field is read as a base name plus this suffix. An entity type named
        // "entryentity1" gives suffix "1", so the code reads "absolute1", "datatype1" and so on.
        String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity", "");
        boolean absolute = ruleSetting.getBoolean("absolute" + suffix);
        totfRuleFetchDetailDto.setAbsolute(String.valueOf(absolute));
        // The origin amount is stored before the absolute flag is applied, so it keeps its sign
        // while the fetch amount may not.
        totfRuleFetchDetailDto.setOriginAmount(fetchamount);
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        String datatype = ruleSetting.getString("datatype" + suffix);
        String fetchDirection = ruleSetting.getString("datadirection" + suffix);
        // The rate fields are optional on the rule entity; when the property is missing, null is
        // passed on or ignored.
        BigDecimal vatRate = ruleSetting.containsProperty("vatrate" + suffix) ? ruleSetting.getBigDecimal("vatrate" + suffix) : null;
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl" + suffix) ? ruleSetting.getBigDecimal("jsbl" + suffix) : null;
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount", new Object[]{fetchamount, fetchDirection, datatype, vatRate});
		// The extra factor applies only to datatype "gjqs" with a jsbl value; for example, a
		// service result of 200 and a jsbl of 0.5 give 100.
		if ("gjqs".equals(datatype) && jsbl != null) {
			amount = amount.multiply(jsbl);
		}
	    totfRuleFetchDetailDto.setFetchAmount(amount);
        totfRuleFetchDetailDto.setFetchType(datatype);
        totfRuleFetchDetailDto.setAdvancedconfjson(ruleSetting.getString("advancedconfjson" + suffix));
        totfRuleFetchDetailDto.setBizName(ruleSetting.getString("bizname" + suffix));
        totfRuleFetchDetailDto.setDataSource(ruleSetting.getLong("table" + suffix + ".id"));
        totfRuleFetchDetailDto.setAmountField(ruleSetting.getLong("amountfield" + suffix + ".id"));
        totfRuleFetchDetailDto.setFetchDirection(fetchDirection);
        totfRuleFetchDetailDto.setConditionJson(ruleSetting.getString("conditionjson" + suffix));
        totfRuleFetchDetailDto.setFilterCondition(ruleSetting.getString("filtercondition" + suffix));
        totfRuleFetchDetailDto.setAmountType("tctb_datasource_entry");
        totfRuleFetchDetailDto.setSkssqq(skssqq);
        totfRuleFetchDetailDto.setSkssqz(skssqz);
        totfRuleFetchDetailDto.setTaxorg(String.valueOf(taxorg));
        totfRuleFetchDetailDto.setAccountOrg(String.valueOf(accountorg));
        // A null dimension is stored as "0". The filter lookup below instead uses the key "null"
        // in that case, and bizDimensionFilterMap must not be null.
        totfRuleFetchDetailDto.setDemension(dimensionId == null ? "0" : String.valueOf(dimensionId));
        totfRuleFetchDetailDto.setFieldKey(fieldKey);
        totfRuleFetchDetailDto.setDimensionplan(dimensionplan);
        totfRuleFetchDetailDto.setBizdimensionfilter(bizDimensionFilterMap.getOrDefault(String.valueOf(dimensionId), ""));

        return totfRuleFetchDetailDto;
    }


    /**
     * Adds each DTO's fetch amount and returns the total at scale 2. An empty list gives zero at
     * scale 2.
     */
    public static BigDecimal sumFetchAmount(List<TotfRuleFetchDetailDto> amountDetails) {
    	BigDecimal amount = BigDecimal.ZERO;
        if(EmptyCheckUtils.isNotEmpty(amountDetails)){
            for (TotfRuleFetchDetailDto object : amountDetails) {
            	amount = BigDecimalUtil.addObject(amount, object.getFetchAmount());
            }
        }
        return BigDecimalUtil.setScale(amount, 2);
    }
}
