// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

public class AbstractDeclareReportPlugin {
}
