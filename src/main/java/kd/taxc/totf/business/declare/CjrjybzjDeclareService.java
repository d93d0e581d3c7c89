/*
 * Prefills the edit and remark maps of a declaration form from tax-bureau data.
 * getUpdateMapRemarkMap queries the bureau service for the fixed template type over the given
 * period. It parses the first record's "declaredata_tag" JSON into a string map and hands it to
 * setMap. setMap copies each entry whose key contains one of the INITKEY fragments into the
 * caller's updateMap, and records a localized reason and modify type "3" for it in remarkMap. Both
 * maps belong to the caller and are changed in place. queryTaxBureau and queryCjrjybzjSbb are
 * separate read-only lookups.
 */
package kd.taxc.totf.business.declare;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TaxBureauServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

/**
 * @Description 残疾人就业保障金申报服务类
 * @Package kd.taxc.totf.business.declare
 */
public class CjrjybzjDeclareService {
    /**
     *
     *  初始化时要加载的key
     */
    private static final List<String> INITKEY = Lists.newArrayList(
            "snzzzggzze",
            "snzzzgrs",
            "yapcjrjybl",
            "snsjapcjrjyrs",
            "snzzzgnpjgz",
            "cjrbqjmse",
            "cjrbqyjse"
            );
    /** 
    * @Description 税务局数据查询
    * @param orgId 申报组织
    * @param templateType 申报表类型 
    * @param skssqq 税款所属期起 
    * @param skssqz 税款所属期止
    * @return: java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
    */
    public static List<Map<String,Object>> queryTaxBureau(Long orgId,String templateType,Date skssqq, Date skssqz){
        // Passes the arguments straight to TaxBureauServiceHelper.queryData; getUpdateMapRemarkMap
        // makes the same call with its template type fixed.
        List<Map<String, Object>> dataList = TaxBureauServiceHelper.queryData(orgId,templateType, skssqq, skssqz);
        return dataList;
    }

    /**
    * @Description 根据组织信息查询 申报表
    * @param orgIds 组织集合
    * @return: DynamicObjectCollection
    */
    public static DynamicObjectCollection queryCjrjybzjSbb(List<Object> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Returns only id, org and the two period bounds for each row whose org is in orgIds.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("totf_jybz_declare_query", "id,org,skssqq,skssqz", new QFilter[]{orgFilter});
        return dynamicObjectCollection;
    }

    /**
    *  根据组织、所属期查询税务局数据申报表的数据，填入修改值与修改原因、修改类型
    * @param orgId
    * @param skssqq
    * @param skssqz
    * @param updateMap
    * @param remarkMap
    */
    public static void getUpdateMapRemarkMap(Long orgId,Date skssqq,Date skssqz,Map<String, String> updateMap,
                                                   Map<String, String> remarkMap) {
        //初始化原因
        String initreason = ResManager.loadKDString("初始化", "CjrjybzjDeclareService_0", "taxc-totf", new Object[0]);
        String templateType = "totf_cjrjybzj";
        List<Map<String, Object>> dataList = TaxBureauServiceHelper.queryData(orgId,templateType, skssqq, skssqz);
        if(EmptyCheckUtils.isNotEmpty(dataList)){
            // Only the first record is read, and its tag is cast to String, so any later records
            // in dataList have no effect.
            String tag = (String) dataList.get(0).get("declaredata_tag");
            // The JSON is read into a raw Map, so setMap works on whatever value types the tag
            // holds.
            Map<String,String> dataMap = JsonUtil.fromJson(tag, Map.class);
            //将要取的 key 对应的值 赋值
            setMap(dataMap,initreason,updateMap,remarkMap);
        }
    }
    /**
     * Does nothing when dataMap is empty, so the caller's maps stay as they were.
     */
    public static void setMap(Map<String,String> dataMap,String initreason,Map<String, String> updateMap,
                              Map<String, String> remarkMap) {
        if (EmptyCheckUtils.isNotEmpty(dataMap)) {
            HashMap< String, String> updateKeyMap = new HashMap<>(16);
            HashMap< String, String> remarkKeyMap = new HashMap<>(16);
            /**
             * 循环map
             * 判断key 是否包含在需要初始化的 key中
             * 1.是： 将 key 对应的 值 放到 updateMap中 ； 同时将 key 对应的加载原因放入 remarkMap中，并且将 key_modifytype 的修改类型 放到 remarkMap中，自动加载的修改类型给 3 默认自动加载
             * 2.否：key值保持不变
             */
            for (Map.Entry<String, String> map : dataMap.entrySet()) {
                String key = map.getKey();
                for (String initKey : INITKEY) {
                    // Matching is by substring, not equality. For example, key "row1_cjrbqjmse"
                    // matches "cjrbqjmse" and gives updateMap "row1_cjrbqjmse" plus remarkMap
                    // entries "row1_cjrbqjmse" (the reason) and "row1_cjrbqjmse_modifytype" = "3".
                    if (key != null && key.contains(initKey)) {
                        updateKeyMap.put(key, dataMap.get(key));
                        remarkKeyMap.put(key,initreason);
                        remarkKeyMap.put(key + "_" + "modifytype", "3");
                    }
                }
            }
            // Entries are staged first and merged at the end; a key already in the caller's maps
            // is overwritten by the new value.
            updateMap.putAll(updateKeyMap);
            remarkMap.putAll(remarkKeyMap);
        }
    }
}
