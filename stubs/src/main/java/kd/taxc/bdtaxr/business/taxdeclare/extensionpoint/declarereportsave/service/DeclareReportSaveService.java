// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/** Extension point called when a declaration report is saved. */
public interface DeclareReportSaveService {

    BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData);

    BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData);
}
