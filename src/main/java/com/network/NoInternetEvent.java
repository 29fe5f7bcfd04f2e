package com.network;

/**
 * Posted by APIRequest.run instead of sending when there is no connection. failedRequest and
 * listener allow the request to be run again later.
 */
public class NoInternetEvent {
    public APIRequest failedRequest;
    public APIRequestListener listener;
}
