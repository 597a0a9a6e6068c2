/*
 * Constants whose names act as string keys; the provider sample filter looks up its aggregator by
 * invocation.name().
 */
package com.rendarel.apm.plugin.dubbo.collector.constant;

/**
 * 定义常量或枚举
 *
 */
public enum DubboTags {
    group, service, version, method, serviceUniqueName, protocol, side, remote,
    application, invokeUrl, arguments, result, attachments,
    invocation, invoke;

    private DubboTags() {

    }
}
