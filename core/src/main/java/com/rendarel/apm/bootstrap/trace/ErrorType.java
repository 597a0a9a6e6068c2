package com.rendarel.apm.bootstrap.trace;

/**
 * Why a span is marked as an error when no exception was thrown.
 */
public enum ErrorType {
    BIZCODE_ERR,
    LOG_ERR
}
