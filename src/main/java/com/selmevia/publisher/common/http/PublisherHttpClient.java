/*
 * Keeps one Commons HttpClient and builds Spring RestTemplates on it, so every template from
 * createRestTemplate sends its requests through that same client.
 */
package com.selmevia.publisher.common.http;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class PublisherHttpClient {

    protected final HttpClient httpClient;

    public PublisherHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public RestTemplate createRestTemplate() {
        return new RestTemplate(new CommonsClientHttpRequestFactory(httpClient));
    }
}
