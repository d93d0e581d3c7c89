// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.handler;

/** The declaration page that hands a field change to its control listeners. */
public interface IDeclareHandler {

    String getTemplateType();
}
