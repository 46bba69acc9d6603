/*
 * Runs a request's work at most once per instance: execute() claims the call under the instance
 * lock, then the subclass's doExecute() builds the response from the protected request.
 */
package com.transsion.monitor.chain;

public abstract class Call<Request extends MonitorRequest, Response extends MonitorResponse> {

    protected final Request request;

    private boolean executed;

    public Call(Request request) {
        this.request = request;
    }

    public Response execute() {
        synchronized (this) {
            // Only the first execute() on an instance runs doExecute(); later calls throw.
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        // Runs outside the lock, so only the flag check is serialized.
        return doExecute();
    }

    protected abstract Response doExecute() ;

}
