/*
 * A small HTTP client over HttpURLConnection, shared as a lazily created singleton. postJson
 * encodes JSON as UTF-8 and hands it to postBytes, while get sends no body; both end in execute.
 * execute opens a connection through openConnection, writes any body as a POST, rejects any status
 * other than 200, and reads the whole reply into a UTF-8 string with readStream, unzipping it when
 * gzip is declared. The SSL socket factory is built on the first request and reused for every
 * later HTTPS connection.
 */
package com.veltazo.greatsignal.net.check;

import android.accounts.AuthenticatorException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    private final static String TAG = HttpClient.class.getSimpleName();
    /**
     * When true, URLs, request bodies, status lines and responses are logged; being static, it
     * affects every caller at once.
     */
    private static boolean DEBUG = false;
    private static HttpClient instance;
    /**
     * Used as both connect and read timeout, in milliseconds, so each phase may take up to 10 000
     * ms.
     */
    private int connectTimeout = 10 * 1000;
    private int maxRetries = 2;
    private boolean strictCertCheck = false;

    /**
     * Creates the shared client on first use; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Set by openConnection on the first request and kept for later HTTPS connections.
     */
    private SSLSocketFactory sslSocketFactory;

    public String postJson(String url, Map<String, String> headers, JSONObject json)
            throws URISyntaxException, JSONException, IOException {
        // A null payload is posted as "{}" instead of failing.
        if (json == null) {
            json = new JSONObject();
        }
        if (DEBUG) {
            Log.d(TAG, "Posting to:" + url);
            Log.d(TAG, json.toString());
        }
        // Encoded as UTF-8 to match the charset named in the content type passed on the next line.
        byte[] bytes = json.toString().getBytes("UTF-8");
        String response = postBytes(url, headers, bytes, "application/json; charset=utf-8");
        if (DEBUG) {
            Log.d(TAG, "Result:\r\n" + response);
        }
        return response;
    }

    public String postBytes(String url, Map<String, String> headers, byte[] data, String type)
            throws URISyntaxException, IOException {
        // type may be null, in which case execute sends form-urlencoded.
        return execute(url, headers, data, type);
    }

    public String get(String url, Map<String, String> headers)
            throws URISyntaxException, IOException {
        if (DEBUG) {
            Log.d(TAG, "Getting:" + url);
        }
        // Passing null data makes execute skip the body, so the connection keeps its default GET
        // method.
        String response = execute(url, headers, null, null);
        if (DEBUG) {
            Log.d(TAG, "Response:" + response);
        }
        return response;
    }

    private String execute(String strUrl,
                           Map<String, String> headers,
                           byte[] data,
                           String type)
            throws URISyntaxException, IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            HttpURLConnection conn = openConnection(strUrl, headers);
            // Only calls with a body switch to POST; a zero-length array still counts as a body
            // and is posted empty.
            if (data != null) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                if (type == null) {
                    type = "application/x-www-form-urlencoded";
                }
                conn.setRequestProperty("Content-Type", type);
                output = new DataOutputStream(conn.getOutputStream());
                output.write(data);
                output.flush();
            }
            // Reading the response code sends the request and waits for the status line, bounded
            // by the read timeout.
            int responseCode = conn.getResponseCode();
            if (DEBUG) {
                Log.d(TAG, "Http Response Code:" + responseCode);
                Log.d(TAG, "Http Response Msg:" + conn.getResponseMessage());
            }
            // A 401 becomes an IOException("Authenticator Exception") via the catch below. Every
            // other status but 200, including 201 or 204, becomes an IOException carrying the
            // code.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticatorException("Un AuthenticatorException!");
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Request Response Code:" + responseCode);
            }

            input = new BufferedInputStream(conn.getInputStream());
            String contentEncoding = conn.getContentEncoding();
            // Only gzip is unwrapped; any other content encoding is returned as raw bytes.
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                input = new GZIPInputStream(input);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return new String(readStream(input), "UTF-8");
        } catch (AuthenticatorException e) {
            throw new IOException("Authenticator Exception");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Request url:" + strUrl + " Exception:\r\n" + e.getLocalizedMessage());
        } finally {
            // Close failures are only printed, so they cannot replace the returned body or the
            // exception already in flight.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private HttpURLConnection openConnection(String strUrl, Map<String, String> headers)
            throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // Created once and set on this client's HTTPS connections only
        if (sslSocketFactory == null) {
            sslSocketFactory = createSocketFactory();
        }

        // A malformed URL string throws MalformedURLException here, which execute passes on as an
        // IOException.
        URL url = new URL(strUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) conn).setHostnameVerifier(new AcceptAllHostnameVerifier());
        }
        conn.setReadTimeout(connectTimeout);
        conn.setConnectTimeout(connectTimeout);
        // Headers are applied in map iteration order; setRequestProperty replaces any earlier
        // value for the same key.
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        return conn;
    }

    /**
     * Reads until end of stream into a growing array and returns it trimmed to the bytes actually
     * read. When the buffer is full it grows by its current length plus 1024, for example 0 to
     * 1024, then 3072, then 7168, capped so len + toread stays within Integer.MAX_VALUE; otherwise
     * it reads into the free space left.
     */
    private byte[] readStream(InputStream is) throws IOException {
        byte[] b = new byte[0];
        int len = 0;
        while (true) {
            // Stops once len reaches the largest int, since the array cannot grow further.
            if (len >= Integer.MAX_VALUE) {
                if (b.length != len) {
                    b = Arrays.copyOf(b, len);
                }
                break;
            }
            int toread;
            if (len >= b.length) {
                toread = Math.min(Integer.MAX_VALUE - len, b.length + 1024);
                if (b.length < len + toread) {
                    b = Arrays.copyOf(b, len + toread);
                }
            } else {
                toread = b.length - len;
            }
            int read = is.read(b, len, toread);
            // A negative read means end of stream; trimming to len drops unused trailing zeros,
            // and an empty stream returns an empty array.
            if (read < 0) {
                if (b.length != len) {
                    b = Arrays.copyOf(b, len);
                }
                break;
            } else {
                len += read;
            }
        }
        return b;
    }


    private SSLSocketFactory createSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("SSL");
        TrustManager[] tm = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] cert, String authType)
                            throws CertificateException {
                        if (strictCertCheck) {
                            try {
                                cert[0].checkValidity();
                            } catch (Exception e) {
                                throw new CertificateException(
                                        "Server certificate not valid or trusted.");
                            }
                        }
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] cert, String authType)
                            throws CertificateException {
                        if (strictCertCheck && DEBUG) {
                            Log.w(TAG, "Client certificate checking:" + authType);
                        }
                    }
                }
        };
        SecureRandom random = new SecureRandom();
        context.init(null, tm, random);
        return context.getSocketFactory();
    }

    private static class AcceptAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return hostname != null;
        }

    }
}
