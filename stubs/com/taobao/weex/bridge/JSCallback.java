// Stand-in for the Weex engine's callback into JS, which the app runtime brings; no registry
// serves it. Only the member this plug-in uses.
package com.taobao.weex.bridge;

/**
 * Weex's JSCallback also declares invoke, so it cannot be a lambda; this stub's single method lets
 * the tests pass lambdas.
 */
public interface JSCallback {
    /** Sends data to the JS function and keeps it for further calls. */
    void invokeAndKeepAlive(Object data);
}
