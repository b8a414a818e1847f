/*
 * Each newInstance call wraps a fresh Commons HttpClient in its own client.
 */
package com.selmevia.security.client.realm;

import org.apache.commons.httpclient.HttpClient;

public class LunaSecurityHttpClientFactory {

    public LunaSecurityClient newInstance() {
        return new LunaSecurityHttpClient(new HttpClient());
    }
}
