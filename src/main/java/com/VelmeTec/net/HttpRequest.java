package com.VelmeTec.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Prepares data collected by calling the rest of the functions, then sends them
 * to the server.
 */
public abstract class HttpRequest {

    private HttpPost post;
    private HttpClient client;

    public HttpRequest(String url) {
        client = new DefaultHttpClient();

        // The scheme check is case-sensitive and runs only here, so a later setUrl to an https
        // address does not register the TLS scheme.
        if (url != null && url.startsWith("https://")) {
            client = withTlsSupport(client);
        }

        // With no url the post has no target until setUrl gives it one.
        if (url == null) {
            post = new HttpPost();
        } else {
            post = new HttpPost(url);
        }
    }

    private HttpClient withTlsSupport(HttpClient c) {
        HttpClient ret = null;

        try {
            // Uses the platform's default trust managers.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new TlsSocketFactory(ctx);
            // TlsSocketFactory runs this verifier on the host after each TLS socket is layered
            // over a connected socket.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = c.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            // The new client reuses the old client's connection manager, so the https scheme just
            // registered on its registry takes effect, and it keeps the old client's parameters.
            ret = new DefaultHttpClient(ccm, c.getParams());
        } catch (Exception e) {
            // The null replaces the client field in the constructor, so a later execute fails
            // inside its try block and returns null.
            ret = null;
        }

        return ret;
    }

    private static JSONObject parseJson(HttpResponse response) {
        JSONObject jObject = null;

        try {
            InputStream inputStream = response.getEntity().getContent();
            // JSON is UTF-8; a malformed byte becomes U+FFFD, so decoding never fails on any body.
            InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(streamReader, 8);
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                // Each line gets a newline appended, so the text passed to the parser keeps its
                // line breaks.
                stringBuilder.append(line + "\n");
            }

            String result = stringBuilder.toString();
            // A body whose top level is not a JSON object, such as an array or an empty body,
            // throws here and leaves the result null.
            jObject = new JSONObject(result);

            inputStream.close();
            bufferedReader.close();
            streamReader.close();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        } catch (Exception e) {
        }

        return jObject;
    }

    /**
     * Sends the request, then parses its response as a JSON object.
     */
    public final JSONObject execute() {
        JSONObject jObject = null;

        try {
            // Blocks the calling thread until the server responds; parseJson then reads the entire
            // body.
            HttpResponse response = client.execute(post);
            jObject = parseJson(response);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return jObject;
    }

    /**
     * Sets an http-entity for the request.
     */
    public final void setFormEntity(UrlEncodedFormEntity e) {
        // Both entity setters replace the single entity on the post, so only the last one set is
        // sent.
        post.setEntity(e);
    }

    /**
     * Sets an http-multipart-entity for the request.
     */
    public final void setMultipartEntity(MultipartEntity m) {
        post.setEntity(m);
    }

    /**
     * Sets the Uri of the request.
     */
    public final boolean setUrl(String url) {
        boolean result = false;

        try {
            // On a syntax error the post keeps its previous URI and the method returns false.
            URI uri = new URI(url);
            post.setURI(uri);

            result = true;
        } catch (URISyntaxException e) {
        } catch (Exception e) {
        }

        return result;
    }
}
