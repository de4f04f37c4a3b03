/*
 * Builds and starts requests to a remote API for elevator state and destination calls, all through
 * one shared instance. init must run first: it reads the server address and token from
 * RemoteCallActivity's config store, derives the device name and fingerprint, loads a client key
 * store and installs a TLS socket factory as the default for HttpsURLConnection. Each request
 * method fills a parameter map, has RequestValidator build a query string, and hands the method
 * and arguments to a new MockResponseTask that reports to the listener. Some requests depend on
 * earlier ones: requestMopVersion sets the address requestCert posts to, and requestCert sets the
 * activation code requestCredentials sends.
 */
package com.jalveria.mop;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import com.jalveria.democall.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiClient
    {
    /**
     * The one shared instance, created by the static block when the class is initialised.
     */
    public static final ApiClient instance;
    /**
     * Floors from the last requestDestinationCall; static, so one value is shared by every
     * instance and each call overwrites it.
     */
    static int destinationFloor = 0;
    static int sourceFloor = 0;
    static int elevatorPosition = 0;
    static int nextLanding = 0;

    static
        {
        instance = new ApiClient();
        }

    /**
     * Code of the request most recently started, set by each request method before it starts its
     * task: 101 cert, 102 credentials, 103 group configuration, 104 access configuration, 105
     * state, 106 destination call, 107 elevator status, 108 service version, 109 or 110 schema,
     * 111 API version. Being static, it holds only the latest code.
     */
    public static int requestType = 100;
    private final int mask = 31;
    private final RequestValidator validator;
    private KeyStore trustStore;
    private KeyStore keyStore;
    private SSLContext sslContext;
    private final String defaultVersion = "0";

    protected ApiClient()
        {
        validator = new RequestValidator();
        }

    /**
     * Returns the SHA-1 of data followed by deviceSerial as 40 lowercase hex digits. The serial is
     * hashed only when non-null and non-empty, so sha1Hex(x, "") hashes x alone and sha1Hex("abc",
     * "abc") hashes "abcabc". Both strings become bytes in the platform default charset. If SHA-1
     * is unavailable the digest stays null and the empty string is returned.
     */
    String sha1Hex(String data, String deviceSerial)
        {
        byte[] theSha1 = null;
        try
            {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data.getBytes());
            if (deviceSerial != null && deviceSerial.length() > 0)
                md.update(deviceSerial.getBytes());
            theSha1 = md.digest();
            }
        catch (NoSuchAlgorithmException e)
            {
            }
        String endOut = "";
        if (theSha1 != null)
            {
            if (theSha1.length > 0)
                {
                // A SHA-1 digest is always 20 bytes, so all twenty are formatted; %02x on a Byte
                // prints its unsigned value, so a byte of -1 becomes ff.
                endOut = String.format(
                    "%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                    theSha1[0], theSha1[1], theSha1[2], theSha1[3], theSha1[4], theSha1[5], theSha1[6],
                    theSha1[7], theSha1[8], theSha1[9], theSha1[10], theSha1[11], theSha1[12],
                    theSha1[13], theSha1[14], theSha1[15], theSha1[16], theSha1[17], theSha1[18],
                    theSha1[19]);
                }
            }
        return endOut;
        }

    boolean isReady()
        {
        return true;
        }

    private String mopUrl = null;
    private String apiUrl = null;
    private String token = null;
    private String activationCode = null;
    private String fingerprint = null;
    private String deviceName = null;
    Application context;
    final int timeoutMs = 20000;
    /**
     * Reset to 0 by init and reported by getStatus; package access lets other classes in the
     * package change it.
     */
    int status = 0;

    /**
     * The server address and token are read from the config store only here, so a later change in
     * the store takes effect after the next init.
     */
    public boolean init(Application application)
        {
        this.context = application;
        status = 0;

        apiUrl = RemoteCallActivity.getConfigStore().getServerUrl();
        token = RemoteCallActivity.getConfigStore().getServerToken();

        try
            {
            trustStore = KeyStore.getInstance("PKCS12");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the trust factory use the platform's default trusted
            // certificate authorities.
            tmf.init((KeyStore) null);

            keyStore = KeyStore.getInstance("PKCS12");

            // The fingerprint is the plain SHA-1 of the serial, because the empty second argument
            // adds nothing to the hash.
            deviceName =  "Droid-" + Build.SERIAL;
            fingerprint = sha1Hex(Build.SERIAL,"");

            // With a configured server address the client key store comes from the site
            // certificate held in the config store; otherwise the key store bundled as a raw
            // resource is used. Both are read as PKCS12 with the same password.
            if (apiUrl != null && apiUrl.length() > 0)
                {
                byte[] ba = RemoteCallActivity.getConfigStore().getSiteCertificate();
                InputStream is = new ByteArrayInputStream(ba);
                keyStore.load(is, "test".toCharArray());
                }
            else
                {
                keyStore.load(application.getResources().openRawResource(R.raw.global_keys),
                                "test".toCharArray());
                }
            // These key managers present the key store's client key and certificate when a server
            // asks for one during the TLS handshake.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore,"test".toCharArray());

            sslContext = SSLContext.getInstance("TLS");

            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
                new SecureRandom());

            // As the process-wide default, this factory is used by every HttpsURLConnection
            // created afterwards.
            HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory() );
            }
        catch (KeyStoreException e)
            {
            return false;
            }
        catch (NoSuchAlgorithmException e)
            {
            return false;
            }
        catch (CertificateException e)
            {
            return false;
            }
        catch (Resources.NotFoundException e)
            {
            return false;
            }
        catch (IOException e)
            {
            return false;
            }
        catch (UnrecoverableKeyException e)
            {
            return false;
            }
        catch (KeyManagementException e)
            {
            return false;
            }
        // Any keystore or TLS step that throws above returns false instead.
        return true;
        }

    /**
     * Sends the activation code stored by requestCert and the fingerprint and device name set by
     * init; before those calls the values are null. If buildQuery returns an empty string no task
     * starts and the listener gets onError(301). The result is true on every path, so failure
     * reaches the caller only through the listener.
     */
    public boolean requestCredentials(ResponseListener listener)
        {
        requestType = 102;
        String postArgs;
        Map<String, String> metaParams;
        String method;

        method = "get_credentials";
        metaParams = new HashMap<>();
        String version = RemoteCallActivity.getConfigStore().getCommonApiVersion();
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("activation_code", activationCode);
        metaParams.put("fingerprint", fingerprint);
        metaParams.put("device_name", deviceName);
        metaParams.put("device_type", "1");
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getCommonApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", apiUrl, method, postArgs);
            }
        else
            listener.onError(301);
        return true;
        }

    /**
     * Asks for the status of the call with the given id, carrying the token read in init and the
     * MOP API version and value from the config store.
     */
    public boolean requestElevatorStatus(ResponseListener listener, int callId)
        {
        requestType = 107;
        String method = "get_elevator_status";
        String postArgs;
        Map<String, String> metaParams = new HashMap<>();
        String version = RemoteCallActivity.getConfigStore().getMopApiVersion();
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("token", token);
        metaParams.put("call_id", String.valueOf(callId));
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getMopApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", apiUrl, method, postArgs);
            }
        else
            listener.onError(301);

        return true;
        }

    public boolean requestDestinationCall(ResponseListener listener, int source, int destination )
        {
        requestType = 106;
        // The floors are also kept in the static fields, so they stay readable after the request
        // starts.
        sourceFloor = source;
        destinationFloor = destination;
        String method = "destination_call";
        String postArgs;
        Map<String, String> metaParams = new HashMap<>();
        String version = RemoteCallActivity.getConfigStore().getMopApiVersion();
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("token", token);
        metaParams.put("source_floor", String.valueOf( sourceFloor ));
        metaParams.put("destination_floor", String.valueOf( destinationFloor ));
        metaParams.put("dest_call_type", String.valueOf(0));
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getMopApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", apiUrl, method, postArgs);
            }
        else
            listener.onError( 301 );

        return true;
        }

    /**
     * Records host as the address that requestCert and non-API requestSchema calls post to, then
     * asks it for its version with empty arguments, skipping the validator.
     */
    public boolean requestMopVersion(ResponseListener listener, String host)
        {
        requestType = 108;
        String method = "get_version";
        mopUrl = host;
        MockResponseTask mrt = new MockResponseTask(this, listener);
        String postArgs = "";
        mrt.execute("POST", mopUrl, method, postArgs);

        return true;
        }

    public boolean requestCert(ResponseListener listener, String key, String version)
        {
        requestType = 101;
        String method;
        String postArgs;
        Map<String, String> metaParams;

        method = "get_cert";
        metaParams = new HashMap<>();
        // The activation code is the SHA-1 of key written twice, e.g. key "k1" hashes "k1k1", and
        // is kept for requestCredentials. The request goes to mopUrl, so requestMopVersion must
        // have set it first.
        activationCode = sha1Hex(key, key);
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("activation_code", activationCode);
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getCommonApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", mopUrl, method, postArgs);
            }
        else
            listener.onError(301);
        return true;
        }

    /**
     * Posts to the API server when postToApi is true, else to the address set by
     * requestMopVersion. An apiName of api_mop in any letter case gives request type 109, any
     * other name 110.
     */
    public boolean requestSchema(ResponseListener listener, String apiName, boolean postToApi)
        {
        String method;
        String postArgs;

        String url = postToApi ? this.apiUrl : this.mopUrl;

        if (apiName.equalsIgnoreCase("api_mop"))
            requestType = 109;
        else
            requestType = 110;
        method = "get_schema";
        // Built by hand, not by the validator, with a leading ampersand: token abc and apiName
        // api_mop give &token=abc&api_name=api_mop&message_id=2. Only the token is URI-encoded.
        postArgs = "";
        postArgs += "&token=" + Uri.encode(this.token);
        postArgs += "&api_name=" + apiName;
        postArgs += "&message_id=2";
        MockResponseTask mrt = new MockResponseTask(this, listener);
        mrt.execute("POST", url, method, postArgs);
        return true;
        }

    public int getStatus()
        {
        return status;
        }

    public boolean requestGroupConfiguration(ResponseListener listener)
        {
        requestType = 103;
        String method;
        String postArgs;
        Map<String, String> metaParams;

        method = "get_group_configuration";
        metaParams = new HashMap<>();
        String version = RemoteCallActivity.getConfigStore().getCommonApiVersion();
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("token", token);
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getCommonApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", apiUrl, method, postArgs);
            }
        else
            listener.onError(301);
        return true;
        }

    public boolean requestAccessConfiguration(ResponseListener listener)
        {
        requestType = 104;
        String method;
        String postArgs;
        Map<String, String> metaParams;

        method = "get_access_configuration";
        metaParams = new HashMap<>();
        String version = RemoteCallActivity.getConfigStore().getCommonApiVersion();
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("token", token);
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getCommonApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", apiUrl, method, postArgs);
            }
        else
            listener.onError(301);
        return true;
        }

    /**
     * Uses the MOP API version and value, unlike the configuration requests, which use the common
     * API ones.
     */
    public boolean requestState(ResponseListener listener)
        {
        requestType = 105;
        String method;
        String postArgs;
        Map<String, String> metaParams;

        method = "get_state";
        metaParams = new HashMap<>();
        String version = RemoteCallActivity.getConfigStore().getMopApiVersion();
        metaParams.put("version", version);
        metaParams.put("message_id", "2");
        metaParams.put("token", token);
        postArgs = validator.buildQuery(method, metaParams,
            RemoteCallActivity.getConfigStore().getMopApiValue(version));
        if (postArgs.length() > 0)
            {
            MockResponseTask mrt = new MockResponseTask(this, listener);
            mrt.execute("POST", apiUrl, method, postArgs);
            }
        else
            listener.onError(301);
        return true;
        }

    /**
     * Asks the API server for its version with empty arguments and no validator step; unlike the
     * other request methods it returns nothing.
     */
    public void requestApiVersion(ResponseListener listener)
        {
        requestType = 111;
        String method = "get_version";
        String postArgs = "";
        MockResponseTask mrt = new MockResponseTask(this, listener);
        mrt.execute("POST", apiUrl, method, postArgs);
        }

    }
