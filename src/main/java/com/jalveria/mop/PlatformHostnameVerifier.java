/*
 * Checks HTTPS hostnames by handing each check to the default verifier HttpsURLConnection held at
 * construction; the given ApiClient is kept in a field.
 */
package com.jalveria.mop;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class PlatformHostnameVerifier implements HostnameVerifier
    {
    final ApiClient apiClient;
    private final HostnameVerifier platformVerifier;

    public PlatformHostnameVerifier(ApiClient apiClient)
        {
        this.apiClient = apiClient;
        // Read once here, so a later change of the default verifier does not reach this object.
        this.platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

    @Override
    public boolean verify(String s, SSLSession sslSession)
        {
        return platformVerifier.verify( s, sslSession );
        }
    }
