/*
 * Runs interceptors in list order: proceed gives the interceptor at this chain's index a new chain
 * at index plus one, so each interceptor continues by calling proceed on the chain it receives.
 */
package com.transsion.monitor.chain;

import java.util.List;

/**
 * Chain
 *
 * @param <Request>     request
 * @param <Response>    response
 */
public class Chain<Request extends MonitorRequest, Response extends MonitorResponse> {

    private List<Interceptor<Request, Response>> interceptors;

    private Call call;

    private Request request;

    private final int index;

    public Chain(List<Interceptor<Request, Response>> interceptors, Call call, Request request, int index) {
        this.interceptors = interceptors;
        this.call = call;
        this.request = request;
        this.index = index;
    }

    public Request getRequest() {
        return request;
    }

    public Response proceed(Request request) {
        if(index < interceptors.size()) {
            Chain<Request, Response> next = new Chain(interceptors, call, request, index + 1);
            Interceptor<Request, Response> interceptor = interceptors.get(index);
            return interceptor.intercept(next);
        }
        // Reached when index equals the list size, so the last interceptor must answer without
        // calling proceed.
        throw new AssertionError();
    }
}
