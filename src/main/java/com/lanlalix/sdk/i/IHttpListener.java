/*
 * Generic callback for an HTTP request: a typed payload on success, or an error with no details.
 */
package com.lanlalix.sdk.i;

public interface IHttpListener<T> {
    void onSuccess(T playload);
    void onError();
}
