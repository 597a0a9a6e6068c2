package com.huawei.gauss200.jdbc.core;

/**
 * Stands in for the gsjdbc200 driver's parameters of a query (com.huawei.gauss200), which is the maker's and
 * is not used: a plain statement's, which has none.
 */
public class ParameterList {
}
