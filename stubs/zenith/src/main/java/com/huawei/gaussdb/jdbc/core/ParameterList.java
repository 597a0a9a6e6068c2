package com.huawei.gaussdb.jdbc.core;

/**
 * Stands in for the gaussdbjdbc driver's parameters of a query (com.huawei.gaussdb), which is the maker's and
 * is not used: a plain statement's, which has none.
 */
public class ParameterList {
}
