package kd.taxc.totf.formplugin.declare.listener;

public class GhjfslisTaxofficeListener {
}
