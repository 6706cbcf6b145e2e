// Stand-in for the Genesys Platform SDK (commons.threading.CompletionHandler): callback of an asynchronous request.
package com.genesyslab.platform.commons.threading;

public interface CompletionHandler<V, A> {

    void completed(V result, A attachment);

    void failed(Throwable error, A attachment);
}
