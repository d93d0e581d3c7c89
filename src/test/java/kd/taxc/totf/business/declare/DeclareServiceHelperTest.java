/*
 * Sends declaration requests through RequestValidator and then DeclareServiceHelper.generate. It
 * checks the period, the kept declaration and its stored request model for the general and
 * culture-fee categories. A long chain of rejected requests is run, each step editing the reloaded
 * data so that the next check is reached. The ledger builders are also covered, each on its own
 * data set.
 */
package kd.taxc.totf.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Seed;
import kd.taxc.bdtaxr.business.declare.DeclareService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.common.enums.WhsyjsfTypeEnum;

/** A declaration from a to-do request, checked by RequestValidator and built by the two declare services. */
class DeclareServiceHelperTest {

    @BeforeEach
    void seed() {
        Seed.reset();
        Seed.load("seed/tysb_declare.json");
    }

    /**
     * Every request runs on 2024-05-15 for office 501, so a monthly card yields April, 2024-04-01
     * to 2024-04-30.
     */
    private static DeclareRequest request(String orgId, String category) {
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(orgId);
        request.setExecuteTime(DateUtils.stringToDate("2024-05-15"));
        request.setCategory(category);
        request.setTaxauthority(501L);
        return request;
    }

    /**
     * The validator runs first, so malformed requests fail there before any data is read.
     */
    private static Map<String, Object> validateAndGenerate(DeclareRequest request) {
        RequestValidator.validateDeclareRequest(request);
        return DeclareServiceHelper.generate(request);
    }

    /**
     * Culture-fee declarations are kept in "tcvat_nsrxx", the others in "totf_tysb_declare_main";
     * both are matched by org 1 and an April end date.
     */
    private static DynamicObject kept(String type) {
        return QueryServiceHelper.queryOne("whsyjsf".equals(type) ? "tcvat_nsrxx" : "totf_tysb_declare_main", "id,billno,taxauthority,skssqq",
                new QFilter[]{new QFilter("org", "=", 1L), new QFilter("type", "=", type), new QFilter("skssqz", "=", DateUtils.stringToDate("2024-04-30"))});
    }

    @Test
    void generateFromRequest() {
        // general declaration: the licence is refused, so only the zero-declared union fee is declared, as a blank row of April
        Map<String, Object> period = validateAndGenerate(request("1", "qtsf_tysbb"));
        assertEquals(DateUtils.stringToDate("2024-04-01"), period.get("skssqq"));
        assertEquals(DateUtils.stringToDate("2024-04-30"), period.get("skssqz"));
        DynamicObject tysb = kept("qtsf_tysbb");
        assertEquals(501L, tysb.getLong("taxauthority"));
        DeclareRequestModel sent = DeclareService.keptRequest(tysb.getLong("id"), null);
        assertTrue(sent.getBusinessValue("zspm").contains("\"totf_sjfzsf_dtb#zspm\":\"工会经费\""), sent.getBusinessValue("zspm"));
        // A single item gives its id with no "#" separator.
        assertEquals(String.valueOf(1494965873226779648L), sent.getBusinessValue("zspmIds"));
        // kept where the project reads it: the page lists it, and the declared item is not declared twice
        assertEquals(tysb.getLong("id"), TysbServiceHelper.querySbbIds(1L, 501L, DateUtils.stringToDate("2024-05-15"), "qtsf_tysbb").get(0));
        // A second generate for the same period finds no item left to declare.
        refused("通用申报没有符合的“征收品目”", "1", "qtsf_tysbb", r -> { });

        // culture fee: the card ends within April, so no sub-item is found; the empty list hides every sheet
        period = validateAndGenerate(request("1", "whsyjsf"));
        assertEquals(DateUtils.stringToDate("2024-04-01"), period.get("skssqq"));
        DeclareRequestModel whsyjsf = DeclareService.keptRequest(kept("whsyjsf").getLong("id"), null);
        // An empty "zszmId" means no sub-item was found for April.
        assertEquals("", whsyjsf.getBusinessValue("zszmId"));
        for (WhsyjsfTypeEnum sheet : WhsyjsfTypeEnum.values()) {
            assertTrue(whsyjsf.getSheetName().contains(sheet.getSheetName()), whsyjsf.getSheetName());
        }
    }

    /**
     * The change runs before the call, so it can edit the request or store data first; only the
     * message's substring is checked.
     */
    private static void refused(String message, String orgId, String category, Consumer<DeclareRequest> change) {
        DeclareRequest request = request(orgId, category);
        change.accept(request);
        KDBizException e = assertThrows(KDBizException.class, () -> validateAndGenerate(request));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    /**
     * Load, change, save: each call leaves its edit for all later steps of the test.
     */
    private static void update(String entity, long id, Consumer<DynamicObject> change) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
        change.accept(o);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Order matters: every deletion and update below stays in place for the following requests.
     */
    @Test
    void refusedRequests() {
        refused("orgId为空", "", "qtsf_tysbb", r -> { });
        refused("executeTime为空", "1", "qtsf_tysbb", r -> r.setExecuteTime(null));
        // "1a" is not empty, so it passes the first check and fails on its digits.
        refused("组织ID包含非数字字符", "1a", "qtsf_tysbb", r -> { });
        refused("税务组织未审核或不可用", "2", "qtsf_tysbb", r -> { });
        refused("税种卡片中不存在符合申报的税种类型", "1", "qtsf_unknown", r -> { });
        // The change generates the culture-fee declaration once, so the checked call meets an
        // existing one for the period.
        refused("已存在对应属期的文化事业建设费申报数据", "1", "whsyjsf", r -> DeclareServiceHelper.generate(request("1", "whsyjsf")));
        // An execution time in 2019 puts the period before the enterprise's registration.
        refused("当前确认申报的所属税期不得早于“企业登记时间”", "1", "qtsf_tysbb", r -> r.setExecuteTime(DateUtils.stringToDate("2019-05-15")));
        DeleteServiceHelper.delete("bdtaxr_declare_template", new QFilter[]{new QFilter("id", "=", 601L)});
        // Template 601 is gone, so the general category finds no template.
        refused("未查询到对应的通用申报模板", "1", "qtsf_tysbb", r -> { });
        DeleteServiceHelper.delete("totf_whsyjsf_account", new QFilter[]{new QFilter("id", "=", 321L)});
        // The change removes all "tcvat_nsrxx" rows as well, and ledger 321 is gone, so no ledger
        // covers April.
        refused("该组织不存在符合当前属期的台账数据", "1", "whsyjsf", r -> DeleteServiceHelper.delete("tcvat_nsrxx", new QFilter[0]));
        DeleteServiceHelper.delete("bdtaxr_declare_template", new QFilter[]{new QFilter("id", "=", 602L)});
        refused("未查询到对应的文化事业建设费申报模板", "1", "whsyjsf", r -> { });
        // The month rows become season rows; April then ends no quarter, so neither category finds
        // a due item.
        update("tctb_tax_main", 11L, m -> m.getDynamicObjectCollection("qtsfentity").stream()
                .filter(row -> "month".equals(row.getString("taxperiod"))).forEach(row -> row.set("taxperiod", "season")));
        refused("文化事业建设费申报没有符合的“征收品目”", "1", "whsyjsf", r -> { });
        refused("通用申报没有符合的“征收品目”", "1", "qtsf_tysbb", r -> { });
        update("tctb_tax_main", 11L, m -> m.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", "0"));
        refused("其他税费税种尚未启用", "1", "qtsf_tysbb", r -> { });
        // generate alone gives a different message than with the validator in front.
        assertEquals("该组织不存在其他税费税种卡片。", assertThrows(KDBizException.class,
                () -> DeclareServiceHelper.generate(request("1", "qtsf_tysbb"))).getMessage());
        update("tctb_taxorg", 1L, o -> o.set("istaxpayer", false));
        refused("税务组织不是纳税人", "1", "qtsf_tysbb", r -> { });
        update("tctb_tax_main", 11L, m -> m.set("enable", "0"));
        // With the tax main disabled, generate reports that the org is absent from the taxpayer
        // table.
        assertTrue(assertThrows(KDBizException.class, () -> DeclareServiceHelper.generate(request("1", "qtsf_tysbb")))
                .getMessage().contains("纳税主体信息表中不存在该“组织id：1”"));
    }

    /**
     * Loads another data set and builds a request without a category. It then returns the org's
     * only ledger as the builder stored it.
     */
    private static DynamicObject ledger(String entity, String seed, String org, String executeTime, Consumer<DeclareRequest> build) {
        Seed.reset();
        Seed.load(seed);
        DeclareRequest request = request(org, null);
        request.setExecuteTime(DateUtils.stringToDate(executeTime));
        build.accept(request);
        return QueryServiceHelper.queryOne(entity, "startdate,enddate,taxableitem,rate,bqybtse", new QFilter[]{new QFilter("org", "=", Long.valueOf(org))});
    }

    @Test
    void ledgersBeforeDeclaration() {
        // each builder runs its engine on the stored rules for the period before the execution month (orgs not zero-declared)
        DynamicObject water = ledger("totf_water_fund", "seed/waterfund-autocollect.json", "1001", "2024-02-15", DeclareServiceHelper::createWaterStandingBook);
        assertEquals(0, new BigDecimal("200000").compareTo(water.getBigDecimal("taxableitem")));
        assertEquals(DateUtils.stringToDate("2024-01-01"), water.getDate("startdate"));
        DynamicObject ghjf = ledger("totf_otherincome_account", "seed/otherincome.json", "1101", "2024-02-15", DeclareServiceHelper::createGhjfAccount);
        assertEquals(0, new BigDecimal("50000").compareTo(ghjf.getBigDecimal("taxableitem")));
        assertEquals(DateUtils.stringToDate("2024-01-31"), ghjf.getDate("enddate"));
        // the card's rate is handed on: 50000 at 0.02
        assertEquals(0, new BigDecimal("0.02").compareTo(ghjf.getBigDecimal("rate")));
        // 50000 × 0.02 = 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(ghjf.getBigDecimal("bqybtse")));
        DynamicObject czljclf = ledger("totf_jsxzsyxsf_account", "seed/otherincome.json", "1101", "2024-02-15", DeclareServiceHelper::createCzljclfAccount);
        assertEquals(0, new BigDecimal("50000").compareTo(czljclf.getBigDecimal("taxableitem")));
        // (the culture-fee seed's own ledgers of the org are removed first, so the one stored is the builder's)
        DynamicObject whsyjsf = ledger("totf_whsyjsf_account", "seed/whsyjsf.json", "1001", "2024-04-15", r -> {
            // Ledgers 11 and 12 of the org are removed so that the single row queried is the
            // builder's.
            DeleteServiceHelper.delete("totf_whsyjsf_account", new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(11L, 12L))});
            DeclareServiceHelper.createWhsyjsfAccount(r);
        });
        assertEquals(0, new BigDecimal("12500.50").compareTo(whsyjsf.getBigDecimal("taxableitem")));
        // Executing on 2024-04-15 gives a March ledger starting 2024-03-01.
        assertEquals(DateUtils.stringToDate("2024-03-01"), whsyjsf.getDate("startdate"));
    }
}
