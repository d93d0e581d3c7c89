/*
 * Copies legacy draft report data into the shared declaration tables during an upgrade, before the
 * upgrade SQL runs. Header rows of t_tpo_declare_main_tsd with one of seven old template types are
 * read in creation order. Each is duplicated under a new id and a "D"-prefixed bill number, with
 * template fields taken from DraftDataUpgradeEnum, and the copies are batch-inserted. Each entry
 * row in t_totf_sjjt_entry that belongs to a copied header is then spread into one detail cell per
 * field enum constant, chosen by the old template type. Finally, provision tax records that point
 * at the old bill numbers are repointed to the new ones, all inside one new transaction.
 */
package kd.taxc.totf.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.common.enums.CjrDraftFieldEnum;
import kd.taxc.totf.common.enums.DraftDataUpgradeEnum;
import kd.taxc.totf.common.enums.FssrDraftFieldEnum;
import kd.taxc.totf.common.enums.TyDraftFieldEnum;
import kd.taxc.totf.common.enums.WhsyDraftFieldEnum;
import kd.taxc.totf.common.enums.ZspmDataUpgradeEnum;

public class TotfDraftReportDataUpgradeService implements IUpgradeService {

    protected static final Log logger = LogFactory.getLog(TotfDraftReportDataUpgradeService.class);

    /**
     * Key passed to DB.genLongId for new header ids, and also the entity type that UPDATE_JTD_SQL
     * writes.
     */
    private static final String TABLENAME = "totf_jtdg_list";

    /**
     * Selects only the seven legacy template types that the create methods dispatch on; the
     * ascending fcreatetime order fixes the order in which new ids are generated and rows are
     * batched.
     */
    private static final String QUERY_SQL = "SELECT fid,fbillno,fbillstatus,fcreatorid,fauditorid,forgid,ftemplatetype,fskssqq,fskssqz,fnsrsbh,fnsrmc,fmodifierid,fauditdate,fcreatetime,fmodifytime,ftemplateid,ftaxsystem,ftaxtype,fcurrentperiodamount,fcurrentyearamount,fremarks,fgeneratebusinessdoc,fbusinessdocno,faccountorg,faccrualplan,fjtynsesum,ftaxareagroup,fcomparisontype from t_tpo_declare_main_tsd where ftemplatetype in ('sljsjj','dwfhf','whsyjsf','ghjf','ghcbj','czljclf','cjrjybzj') order by fcreatetime ASC;";

    /**
     * Reads every entry row without a filter; rows not owned by a copied header are dropped later
     * by the typeMap check.
     */
    private static final String QUERY_ENTRY_SQL = "SELECT fid, fentryid, fseq, fzsxm, fzspm, fyjfjs, fjcx, fzsbz, fkcs, fzsbl, fjmfe, fyjfe, fjtynfe, fyzsr, fjfxse, ffeerate, fynfe, fysx, fyssdl, fjfyj, fflhdwse, fsskcs, fsnzzzgzze, fsnzzzgrs, fzapcjrjybl, fsnsjapcjrjyrs, fsnzzzgnpjgz, fsnzzzgrsnew, fsnsjapcjrjyrsnew FROM t_totf_sjjt_entry;";

    /**
     * Has 33 placeholders: the 28 queried columns in the same order, then fdatatype, fdrafttype,
     * ftype, fdraftpurpose and fmultitemplateid, matching the array built in doUpgrade.
     */
    private static final String INSERT_MAIN_SQL = "insert into t_tpo_declare_main_tsd (fid,fbillno,fbillstatus,fcreatorid,fauditorid,forgid,ftemplatetype,fskssqq,fskssqz,fnsrsbh,fnsrmc,fmodifierid,fauditdate,fcreatetime,fmodifytime,ftemplateid,ftaxsystem,ftaxtype,fcurrentperiodamount,fcurrentyearamount,fremarks,fgeneratebusinessdoc,fbusinessdocno,faccountorg,faccrualplan,fjtynsesum,ftaxareagroup,fcomparisontype,fdatatype,fdrafttype,ftype,fdraftpurpose,fmultitemplateid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Its ten placeholders are filled by the arrays built in the create methods, in the same
     * column order.
     */
    private static final String INSERT_ENTRY_SQL = "insert into t_tpo_declare_detail_tsd (fid,fcellnumber,findex,fvalue,fvaluetype,frow,fcolumn,fentryid,fseq,fdynrowno) values (?,?,?,?,?,?,?,?,?,?);";

    /**
     * The first parameter is the new bill number and the second the old one, so each record keyed
     * by an old number is relabelled with the new number and the totf_jtdg_list entity type.
     */
    private static final String UPDATE_JTD_SQL = "UPDATE t_itp_proviston_taxes SET fentitytype = 'totf_jtdg_list',fentitynumber = ? WHERE fentitynumber = ?;";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        String msg = doUpgrade();
        result.setLog(msg);
        return result;
    }


    private String doUpgrade() {
        logger.info("TotfDraftReportDataUpgrageService doUpgrade start");
        // Opens a fresh transaction, so a failure anywhere below can be marked for rollback
        // without touching the caller's transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            int size;
            try (DataSet dataSet = DB.queryDataSet(this.getName(), DBRoute.of("taxc"), QUERY_SQL)) {
                List<Object[]> mainList = new ArrayList<>(64);
                // idMap links each old header id to its new id, and typeMap links it to its old
                // template type; both hold only copied headers, so together they decide which
                // entry rows are migrated.
                Map<Long,Long> idMap = new HashMap<>(16);
                Map<Long,String> typeMap = new HashMap<>(16);
                // 老billno集合
                List<String> billNoList = new ArrayList<>(16);
                // 模板类型 -> 主表行数据
                Map<String, List<Object[]>> entryMap = new HashMap<>(16);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long oldId = row.getLong("fid");
                    long newId = DB.genLongId(TABLENAME);
                    String oldBillNo = row.getString("fbillno");
                    // For example, old bill JT001 becomes DJT001; the provision update repeats the
                    // same prefixing, so the two must stay identical.
                    String newBillNo ="D" + oldBillNo;
                    String templateType = row.getString("ftemplatetype");

                    DraftDataUpgradeEnum draftDataUpgradeEnum = DraftDataUpgradeEnum.getByTemplateType(templateType);

                    // Unknown template types are logged and skipped, which keeps them out of
                    // typeMap so their entries are skipped too.
                    if (draftDataUpgradeEnum == null) {
                        logger.error("TotfDraftReportDataUpgrageService error：模板类型为空，模板类型：{}", templateType);
                        continue;
                    }
                    String newTemplateType = draftDataUpgradeEnum.getNewTemplateType();
                    String fdrafttype = draftDataUpgradeEnum.getDraftType();
                    String ftype = draftDataUpgradeEnum.getNewTemplateType();
                    String fdraftpurpose = draftDataUpgradeEnum.getDraftPurpose();
                    long fmultitemplateid = draftDataUpgradeEnum.getMultiTemplateId();
                    // Copies the old header unchanged except for the new id, the prefixed bill
                    // number and the new template type, then appends fdatatype fixed to "1" and
                    // the four draft fields from the enum; ftype also takes the new template type.
                    Object[] rowObj = new Object[]{newId, newBillNo, row.get("fbillstatus"), row.get("fcreatorid"), row.get("fauditorid"), row.get("forgid"), newTemplateType, row.get("fskssqq"), row.get("fskssqz"), row.get("fnsrsbh"), row.get("fnsrmc"), row.get("fmodifierid"), row.get("fauditdate"), row.get("fcreatetime"), row.get("fmodifytime"), row.get("ftemplateid"), row.get("ftaxsystem"), row.get("ftaxtype"), row.get("fcurrentperiodamount"), row.get("fcurrentyearamount"), row.get("fremarks"), row.get("fgeneratebusinessdoc"), row.get("fbusinessdocno"), row.get("faccountorg"), row.get("faccrualplan"), row.get("fjtynsesum"), row.get("ftaxareagroup"), row.get("fcomparisontype"), "1", fdrafttype, ftype, fdraftpurpose, fmultitemplateid};
                    mainList.add(rowObj);
                    idMap.put(oldId, newId);
                    typeMap.put(oldId, templateType);
                    billNoList.add(oldBillNo);
                    if (entryMap.containsKey(templateType)) {
                        List<Object[]> list = entryMap.get(templateType);
                        list.add(rowObj);
                    }else{
                        List<Object[]> list = new ArrayList<>();
                        list.add(rowObj);
                        entryMap.put(templateType, list);
                    }
                }
                // size counts only copied headers and is the number the returned message reports.
                size = mainList.size();
                if (size > 0) {
                    DBUtils.executeBatch("taxc", INSERT_MAIN_SQL, mainList);
                }

                // 处理分录
                if (!typeMap.isEmpty()) {
                    List<Object[]> entryParams = new ArrayList<>(64);
                    try (DataSet entryds = DB.queryDataSet(this.getName(), DBRoute.of("taxc"), QUERY_ENTRY_SQL)) {
                        while (entryds.hasNext()) {
                            Row row = entryds.next();
                            Long oldId = row.getLong("fid");
                            if (!typeMap.containsKey(oldId)) {
                                continue;
                            }
                            String type = typeMap.get(oldId);
                            // mainId becomes the fentryid of every generated detail cell, tying
                            // the cells to the new header rather than the old one.
                            Long mainId = idMap.get(oldId);

                            // 按模板类型生成明细数据
                            if ("ghjf".equals(type) || "ghcbj".equals(type) || "dwfhf".equals(type)) {
                                List<Object[]> objs = createTyObject(mainId, row, type);
                                entryParams.addAll(objs);
                            } else if ("sljsjj".equals(type) || "czljclf".equals(type)) {
                                List<Object[]> objs = createFssrObject(mainId, row, type);
                                entryParams.addAll(objs);
                            } else if ("whsyjsf".equals(type)) {
                                List<Object[]> objs = createWhsyObject(mainId, row, type);
                                entryParams.addAll(objs);
                            } else if ("cjrjybzj".equals(type)) {
                                List<Object[]> objs = createCjrObject(mainId, row, type);
                                entryParams.addAll(objs);
                            }
                        }
                        if (!entryParams.isEmpty()) {
                            DBUtils.executeBatch("taxc", INSERT_ENTRY_SQL, entryParams);
                        }
                    }
                }
                // Only old bill numbers of copied headers are collected, so provision records of
                // skipped headers keep their old numbers.
                if (!billNoList.isEmpty()) {
                    List<Object[]> parmList = new ArrayList<>(1);
                    for(String oldBill : billNoList){
                        String newBill = "D" + oldBill;
                        Object[] param = new Object[]{newBill,oldBill};
                        parmList.add(param);
                    }
                    DBUtils.executeBatch(UPDATE_JTD_SQL, parmList);
                }
            } catch (Throwable cause) {
                // Any error marks the transaction for rollback and is rethrown, so the success
                // message is never returned after a failure.
                logger.error("TotfDraftReportDataUpgrageService error", cause);
                txHandle.markRollback();
                throw cause;
            }
            // Reached only when nothing was thrown; try-with-resources closes the transaction
            // handle afterwards.
            return String.format("TotfDraftReportDataUpgrageService success：%s", size);
        }
    }

    /**
     * 通用模板明细数据
     * @param mainId
     * @param row
     * @param type
     * @return
     */
    private List<Object[]> createTyObject(Long mainId, Row row, String type) {
        // Produces one detail cell per TyDraftFieldEnum constant; every cell shares findex 1, fseq
        // 0, the dynamic row number below and the source fentryid as its row, so all constants of
        // one entry row land on the same dynamic row.
        List<Object[]> objList = new ArrayList<>(64);
        Long fentryid = mainId;
        String fdynrowno = "qtsfjtdg_dth#1";
        for (TyDraftFieldEnum fieldEnum : TyDraftFieldEnum.values()) {
            // Each cell gets its own id from the detail table's sequence.
            long fid = DB.genLongId("t_tpo_declare_detail_tsd");
            String fieldname = fieldEnum.getFieldName();
            Long rowId = row.getLong("fentryid");
            String fvalue;
            // Constants with no source field name are filled with "0" rather than read from the
            // row.
            if (StringUtils.isEmpty(fieldname)) {
                fvalue = "0";
            } else {
                fvalue = row.getString(fieldname);
            }
            // The collection-item cell ignores the source value and takes a fixed id, one for
            // dwfhf and another for ghjf and ghcbj.
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm".equals(fieldEnum.getCellNumber())) {
                // 征收项目基础数据Id
                if ("dwfhf".equals(type)) {
                    fvalue = "1494907685638999040";
                }else {
                    fvalue = "1494905382647459840";
                }
            }
            // The item cell value is translated through ZspmDataUpgradeEnum, and the original
            // value is kept when the lookup yields a blank.
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm".equals(fieldEnum.getCellNumber())) {
                String zspmId = ZspmDataUpgradeEnum.getById(fvalue);
                if (StringUtils.isNotBlank(zspmId)) {
                    fvalue = zspmId;
                }
            }
            // The array follows INSERT_ENTRY_SQL order: id, cell number, index, value, value type,
            // row, column, entry id, seq, dynamic row number.
            objList.add(new Object[]{fid, fieldEnum.getCellNumber(), 1, fvalue, fieldEnum.getFvalueType(), rowId, fieldEnum.getFcolumn(), fentryid, 0, fdynrowno});
        }
        return objList;
    }

    /**
     * sljsjj、czljclf模板明细数据
     * @param mainId
     * @param row
     * @param type
     * @return
     */
    private List<Object[]> createFssrObject(Long mainId, Row row, String type) {
        // Uses the same cell layout and rules as createTyObject, driven by FssrDraftFieldEnum for
        // sljsjj and czljclf entries.
        List<Object[]> objList = new ArrayList<>(64);
        Long fentryid = mainId;
        String fdynrowno = "qtsfjtdg_dth#1";
        for (FssrDraftFieldEnum fieldEnum : FssrDraftFieldEnum.values()) {
            long fid = DB.genLongId("t_tpo_declare_detail_tsd");
            String fieldname = fieldEnum.getFieldName();
            Long rowId = row.getLong("fentryid");
            String fvalue;
            if (StringUtils.isEmpty(fieldname)) {
                fvalue = "0";
            } else {
                fvalue = row.getString(fieldname);
            }
            // sljsjj shares its fixed collection-item id with dwfhf in createTyObject, while
            // czljclf gets its own.
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm".equals(fieldEnum.getCellNumber())) {
                // 征收项目基础数据Id
                if ("sljsjj".equals(type)) {
                    fvalue = "1494907685638999040";
                }else {
                    fvalue = "1494908195674754048";
                }
            }
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm".equals(fieldEnum.getCellNumber())) {
                String zspmId = ZspmDataUpgradeEnum.getById(fvalue);
                if (StringUtils.isNotBlank(zspmId)) {
                    fvalue = zspmId;
                }
            }
            objList.add(new Object[]{fid, fieldEnum.getCellNumber(), 1, fvalue, fieldEnum.getFvalueType(), rowId, fieldEnum.getFcolumn(), fentryid, 0, fdynrowno});
        }
        return objList;
    }

    /**
     * whsyjsf模板明细数据
     * @param mainId
     * @param row
     * @param type
     * @return
     */
    private List<Object[]> createWhsyObject(Long mainId, Row row, String type) {
        // Uses the same cell layout, driven by WhsyDraftFieldEnum; type is not consulted because
        // only whsyjsf entries reach here.
        List<Object[]> objList = new ArrayList<>(64);
        Long fentryid = mainId;
        String fdynrowno = "qtsfjtdg_dth#1";
        for (WhsyDraftFieldEnum fieldEnum : WhsyDraftFieldEnum.values()) {
            long fid = DB.genLongId("t_tpo_declare_detail_tsd");
            String fieldname = fieldEnum.getFieldName();
            Long rowId = row.getLong("fentryid");
            String fvalue;
            if (StringUtils.isEmpty(fieldname)) {
                fvalue = "0";
            } else {
                fvalue = row.getString(fieldname);
            }
            // A single fixed collection-item id is used regardless of the source value.
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm".equals(fieldEnum.getCellNumber())) {
                // 征收项目基础数据Id
                fvalue = "1457213499691257856";
            }
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm".equals(fieldEnum.getCellNumber())) {
                String zspmId = ZspmDataUpgradeEnum.getById(fvalue);
                if (StringUtils.isNotBlank(zspmId)) {
                    fvalue = zspmId;
                }
            }
            objList.add(new Object[]{fid, fieldEnum.getCellNumber(), 1, fvalue, fieldEnum.getFvalueType(), rowId, fieldEnum.getFcolumn(), fentryid, 0, fdynrowno});
        }
        return objList;
    }

    /**
     * 残疾人就业保障金
     * @param mainId
     * @param row
     * @param type
     * @return
     */
    private List<Object[]> createCjrObject(Long mainId, Row row, String type) {
        // Uses the same cell layout, driven by CjrDraftFieldEnum for cjrjybzj entries; the
        // collection-item cell again takes one fixed id.
        List<Object[]> objList = new ArrayList<>(64);
        Long fentryid = mainId;
        String fdynrowno = "qtsfjtdg_dth#1";
        for (CjrDraftFieldEnum fieldEnum : CjrDraftFieldEnum.values()) {
            long fid = DB.genLongId("t_tpo_declare_detail_tsd");
            String fieldname = fieldEnum.getFieldName();
            Long rowId = row.getLong("fentryid");
            String fvalue;
            if (StringUtils.isEmpty(fieldname)) {
                fvalue = "0";
            } else {
                fvalue = row.getString(fieldname);
            }
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm".equals(fieldEnum.getCellNumber())) {
                // 征收项目基础数据Id
                fvalue = "1494840676213682176";
            }
            // The item cell value is mapped as in the other create methods, keeping the source
            // value when no mapping is found.
            if ("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm".equals(fieldEnum.getCellNumber())) {
                String zspmId = ZspmDataUpgradeEnum.getById(fvalue);
                if (StringUtils.isNotBlank(zspmId)) {
                    fvalue = zspmId;
                }
            }
            objList.add(new Object[]{fid, fieldEnum.getCellNumber(), 1, fvalue, fieldEnum.getFvalueType(), rowId, fieldEnum.getFcolumn(), fentryid, 0, fdynrowno});
        }
        return objList;
    }

    /**
     * The class name serves as the algo key when opening both query data sets.
     */
    private String getName() {
        return TotfDraftReportDataUpgradeService.class.getName();
    }
}
