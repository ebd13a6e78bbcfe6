/*
 * Posts cache events as JSON over HTTP to an ActiveMQ REST endpoint, through one lazily created
 * shared instance. A broadcast serializes the event into a one-element argument list, wraps it
 * with the MBean name, and POSTs that JSON either blocking or on OkHttp's dispatcher. The static
 * credentials, MBean and URL set by init are read when the singleton is built, so init must run
 * before the first getInstance call. After that, only the URL is re-read on each broadcast; later
 * credential or MBean changes are ignored.
 */
package com.telmerex.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQRestApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(ActiveMQRestApiClient.class);

    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 10000;
    private static final int DEFAULT_WRITE_TIMEOUT_MILLIS = 10000;
    private static final int DEFAULT_MAX_IDLE_CONNECTIONS = 30;
    /**
     * Together with the other pool setting: keep up to 30 idle connections, each for 5 minutes.
     */
    private static final int DEFAULT_POOL_KEEP_ALIVE_DURATION = 5;

    private static String username;
    private static String password;
    private static String activeMQRestMBean;
    private static String activeMQRestURL;
    private ActiveMQRestApiData activeMQRestApiData;

    /**
     * Built when the singleton is constructed, so the interceptor captures whatever username and
     * password init had set by then (null if init never ran).
     */
    private OkHttpClient httpClient = applySsl(new OkHttpClient.Builder()
            .connectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(DEFAULT_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(DEFAULT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .connectionPool(new ConnectionPool(DEFAULT_MAX_IDLE_CONNECTIONS, DEFAULT_POOL_KEEP_ALIVE_DURATION, TimeUnit.MINUTES))
            .addInterceptor(new ActiveMQRestApiBasicAuthInterceptor(username, password))).build();

    static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static class ActiveMQRestApiClientHolder {
        /**
         * The JVM initializes this holder class only on the first getInstance call, and does so
         * once even under concurrent calls.
         */
        private static final ActiveMQRestApiClient INSTANCE = new ActiveMQRestApiClient();
    }

    /**
     * Changing the credentials or MBean here after the first getInstance call has no effect on the
     * existing instance; activeMQRestURL still takes effect because each broadcast reads it.
     */
    static void init(String user, String pwd, String mBean, String url) {
        username = user;
        password = pwd;
        activeMQRestMBean = mBean;
        activeMQRestURL = url;
    }

    static ActiveMQRestApiClient getInstance() {
        return ActiveMQRestApiClientHolder.INSTANCE;
    }

    /**
     * Instantiates a new ActiveMQ Rest API client.
     */
    private ActiveMQRestApiClient() {
        // Acts as a template: only its MBean name is copied into a fresh object on each broadcast.
        activeMQRestApiData = new ActiveMQRestApiData(activeMQRestMBean);
    }

    /**
     * Broadcast through activemq.
     *
     * @param event the cache event
     * @param async whether the call is made asynchronously
     * @throws JMSException the jms exception
     */
    void broadcastThroughActiveMQRestApi(CacheEvent event, boolean async) throws JMSException {
        try {
            List<String> list = new ArrayList<>();
            // The event is serialized on its own, so the request carries it as a JSON string
            // nested inside the outer JSON body.
            list.add(OBJECT_MAPPER.writeValueAsString(event));

            // Each call fills its own copy, so concurrent broadcasts never share the arguments.
            ActiveMQRestApiData data = new ActiveMQRestApiData(activeMQRestApiData.getMbean());
            data.setArguments(list);
            Request request = new Request.Builder()
                    .url(activeMQRestURL)
                    .post(RequestBody.create(OBJECT_MAPPER.writeValueAsString(data),
                            MediaType.parse("application/json; charset=utf-8")))
                    .build();
            // In async mode this method returns once the call is queued, and later HTTP or status
            // failures are only logged, never thrown to the caller.
            if (async) {
                callAsync(event, request);
            } else {
                callSync(event, request);
            }
        } catch (IOException e) {
            LOG.error("Json parse error broadcasting through activeMQ Rest API", e);
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new JMSException(e.getMessage());
        }
    }

    private void callSync(CacheEvent event, Request request) throws IOException {
        // Try-with-resources closes the response, releasing its connection back to the pool.
        try (Response response = httpClient.newCall(request).execute()) {
            processResponse(event, response);
        }
    }

    private void callAsync(final CacheEvent event, Request request) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOG.error("ActiveMQ Rest API call failure for event " + event.toString(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closes the response even when processResponse throws; that exception goes to
                // OkHttp's callback thread, not to the broadcaster.
                try (response) {
                    processResponse(event, response);
                }
            }
        });
    }

    /**
     * Process the response. In case the response is a failure throws IOException the response body.
     * @param event the cache event.
     * @param response the server reponse.
     * @throws IOException when the call is not successful.
     */
    private void processResponse(CacheEvent event, Response response) throws IOException {
        // isSuccessful covers codes 200 through 299; for example, a 500 reads the body once, logs
        // it and throws it inside the exception message.
        if (!response.isSuccessful()) {
            String eventString = event.toString();
            String responseString = response.body().string();
            LOG.error("ActiveMQ Rest API call was not successful for event {}, the response was {}",
                    eventString, responseString);
            throw new IOException(MessageFormat.format(
                    "ActiveMQ Rest API call was not successful for event {0}, the response was {1}",
                    eventString, responseString));
        }
    }

    /**
     * Apply ssl.
     *
     * @param builder the builder
     * @return the okhttp client. builder
     */
    private OkHttpClient.Builder applySsl(final OkHttpClient.Builder builder) {
        try {
            // Use the platform's default trust store
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust material.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    // The context receives the whole trust manager array, while OkHttp is handed
                    // the first X509 manager found.
                    sslContext.init(null, trustManagers, new SecureRandom());
                    final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    return builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManager);
                }
            }
            // No X509 trust manager found: the builder keeps OkHttp's own default TLS setup.
            return builder;
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            LOG.error("SSL Error broadcasting through activeMQ Rest API", e);
            // On failure the error is logged and the unchanged builder is still returned, so
            // building the client never fails here.
            return builder;
        }
    }
}
