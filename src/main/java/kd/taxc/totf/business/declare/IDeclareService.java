package kd.taxc.totf.business.declare;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 申报表请求报文构建服务
 */
public interface IDeclareService {

    /**
     * 根据税种卡片行构建申报请求报文
     *
     * @param qtsfEntitys  符合申报的其他税费税种卡片行
     * @param orgId        组织id
     * @param templateType 申报表类型
     * @param declareDate  申报日期
     * @param taxoffice    主管税务机关id
     * @param taxcatetory  税种分类，逗号分隔，可为空
     * @return 申报请求报文
     */
    DeclareRequestModel builderRequestModel(List<DynamicObject> qtsfEntitys, String orgId, String templateType,
                                            Date declareDate, Object taxoffice, String taxcatetory);
}
