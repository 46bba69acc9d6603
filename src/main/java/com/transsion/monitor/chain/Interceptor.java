package com.transsion.monitor.chain;

/**
 * The chain passed in already points at the next interceptor; its proceed() continues.
 */
public interface Interceptor<Request extends MonitorRequest, Response extends MonitorResponse> {

    /**
     * @param chain the chain to be proceeded
     */
    Response intercept(Chain<Request, Response> chain);


}
