/*
 * Defines the error codes for a failed start, a failed stop and an unreachable cache. Each code
 * gets a prefix, so serviceStartError becomes bos.xcache.serviceStartError. Each message holds one
 * %s, which ErrorUtil fills with the exception's message.
 */
package kd.bos.xcache.starter.exception;

import kd.bos.exception.ErrorCode;

/**
 * XCache 中所有错误码
 */
public class XCacheErrorCodes {

    private XCacheErrorCodes() {}

    public static final String XCACHE_ERROR_CODE_PREFIX = "bos.xcache.";

    private static ErrorCode of(String errorCode, String message) {
        return new ErrorCode(String.format("%s%s", XCACHE_ERROR_CODE_PREFIX, errorCode), message);
    }

    public static final ErrorCode SERVICE_STARTED_ERROR
        = of("serviceStartError", "Error when start xcache service: %s");

    public static final ErrorCode SERVICE_STOP_ERROR
        = of("serviceStopError", "Error when stop xcache service: %s");

    public static final ErrorCode CACHE_SERVER_NOT_READY_ERROR
        = of( "cacheForServersServerNotReady", "The caching service[serversForCache] is not ready yet: %s");
}
