// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.model.request;

public class DeclareRequestModel {
}
