// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.mq;

/** Kinds of declaration message. */
public enum DeclareMQType {
    PAY
}
