package com.VelmeTec.net;

import com.VelmeTec.DeviceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A form POST whose fixed field name carries the main value. It sends either a url-encoded form
 * built in params or a multipart entity.
 */
public final class FormRequest extends HttpRequest {

    private MultipartEntity multipartEntity;
    private ArrayList<NameValuePair> params;
    private String fieldName;

    public FormRequest(String url, String name) {
        super(url);
        fieldName = name;
        params = new ArrayList<NameValuePair>();
        multipartEntity = new MultipartEntity();
    }

    /**
     * Sets the url of the post and, depending on the flag, the form parameters
     * or the multipart-entity as its Http-Entity.
     */
    private boolean setRequestEntity(String url, Object flag) {
        boolean result = false;

        try {
            setUrl(url);
            // A null flag selects the url-encoded params. "HAS_MULTI_PART" selects the multipart
            // entity. Any other string leaves the previously set entity in place.
            if (flag == null) {
                setFormEntity(new UrlEncodedFormEntity(params));
            } else if (((String) flag).equals("HAS_MULTI_PART")) {
                setMultipartEntity(multipartEntity);
            }

            result = true;
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Sends an http-post containing:
     * - value: a String form value sent under the request's field name.
     * - pValues, pNames: further String form values and their names.
     * - fileData: a byte array to include in the request as an attachment; when it
     * is null, a plain url-encoded form is sent instead.
     * - fileLength: the number of leading bytes of fileData that are sent.
     * - fileType: the file name given to the attachment.
     * - url: the url of the request.
     */
    public final JsonObjectReader send(String value, String[] pNames,
        String url, ArrayList<String> pValues, byte[] fileData,
        int fileLength, String fileType) {

        JSONObject requestResult = null;

        if (fileData == null) {
            // params is reused across calls, so clearing it drops the previous call's values
            // before this call's values are added.
            params.clear();

            // Create the name-value pair http post.
            params.add(new BasicNameValuePair(fieldName, value));
            // Names are matched to values by index, so pNames must hold at least pValues.size()
            // entries.
            for (int i = 0; i < pValues.size(); i++) {
                params.add(new BasicNameValuePair(pNames[i], pValues.get(i)));
            }

            // Change the request's url to the new one.
            setRequestEntity(url, null);
        } else {
            try {
                // A fresh entity drops the previous call's parts, as params.clear() does above.
                multipartEntity = new MultipartEntity();
                // Put all the String type values in the multipart-entity.
                multipartEntity.addPart(fieldName, new StringBody(value));
                for (int i = 0; i < pValues.size(); i++) {
                    multipartEntity.addPart(pNames[i], new StringBody(pValues.get(i)));
                }

                ByteArrayBody byteArrayBody;

                // Put the byte[] type value in the multipart-entity.
                if (fileLength == fileData.length) {
                    byteArrayBody = new ByteArrayBody(fileData, fileType);
                } else {
                    byte[] array = new byte[fileLength];
                    DeviceUtils.copyArray(fileData, 0, array, fileLength);

                    byteArrayBody = new ByteArrayBody(array, fileType);
                }

                // Put the file data to the http-multipart-entity.
                multipartEntity.addPart("filename", byteArrayBody);
            } catch (UnsupportedEncodingException e) {
            } catch (Exception e) {
            }

            // Change the request's url to the new one.
            setRequestEntity(url, "HAS_MULTI_PART");
        }

        // Execute the request and get its result.
        requestResult = execute();

        // This is null when execute() produced no JSON object, whether the request failed or the
        // parse failed.
        return requestResult == null ? null : new JsonObjectReader(requestResult);
    }
}
