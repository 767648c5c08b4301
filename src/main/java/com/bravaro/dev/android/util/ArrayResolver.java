/*
 * Runs an asynchronous call for each list element strictly in order; each call starts only after
 * the previous promise resolves. Each result goes to the success callback. The first failure calls
 * the error callback, rejects the returned promise and stops the chain. An empty list resolves the
 * promise at once.
 */
package com.bravaro.dev.android.util;

import java.util.List;

import org.jdeferred.Promise;

public class ArrayResolver<T, U> {
    public interface CallFunction<T, U> {
        Promise<U, Throwable, Void> call(T value);
    }

    public interface SuccessFunction<U> {
        void onSuccess(U result);
    }

    public interface ErrorFunction {
        void onError(Throwable error);
    }

    private final CallFunction<T, U> callFunction;
    private final List<T> list;
    private final ZMDeferredObject<Void, Throwable, Void> promise = new ZMDeferredObject<>();
    private final ErrorFunction errorFunction;
    private final SuccessFunction<U> successFunction ;

    public ArrayResolver(List<T> list, CallFunction<T, U> function, SuccessFunction<U> success,
                         ErrorFunction errorFunction) {
        this.list = list;
        this.callFunction = function;
        this.successFunction = success ;
        this.errorFunction = errorFunction;
    }

    /**
     * Starts the chain at index 0. The returned promise may already be settled if the calls
     * complete synchronously.
     */
    public ZMDeferredObject<Void, Throwable, Void> fold() {
        processNext(0);
        return promise;
    }

    private void processNext(int index) {
        if(index >= list.size()) {
            promise.resolve(null);
            return;
        }
        T node = list.get(index);
        // This local promise shadows the field, which is why the failure handler rejects
        // this.promise explicitly.
        Promise<U, Throwable, Void> promise = callFunction.call(node);
        promise.then(result -> {
                    successFunction.onSuccess(result);
                    processNext(index + 1);
                }
        ).fail(result -> {
            errorFunction.onError(result);
            this.promise.reject(result);
        });
    }
}
