// Stand-in for the tax base module: written from the project's calls.
package kd.sdk.taxc.totf.extpoint;

public interface AccrualGenerateService {
}
