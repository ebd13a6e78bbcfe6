package com.telmerex.cache;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds HTTP Basic authorisation to each request of the ActiveMQ REST API client.
 */
public class ActiveMQRestApiBasicAuthInterceptor implements Interceptor {

  private final String credentials;

  public ActiveMQRestApiBasicAuthInterceptor(String username, String password) {
    this.credentials = Credentials.basic(username, password);
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    return chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build());
  }
}
