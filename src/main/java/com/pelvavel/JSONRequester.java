package com.pelvavel;

/**
 * Callback that JSONRequest invokes on the event thread with a non-null result.
 */
public interface JSONRequester<Result> {
    
    public abstract void processResult(Result result);

}
