// Stand-in for the upload helper of the multipart sample: a Volley request whose body is multipart/form-data,
// getParams() as fields and getByteData() as files; the answer's body is delivered as a String.
package com.sketchproject.infogue.modules;

import com.android.volley.*;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Unlike the sample's helper, which extends Request<NetworkResponse> and passes the whole
 * NetworkResponse to its listener, this stub's listener gets only the response body decoded as
 * UTF-8 text.
 */
public class VolleyMultipartRequest extends Request<String> {

    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<String> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                writePart(body, "name=\"" + param.getKey() + "\"", "text/plain; charset=UTF-8", param.getValue().getBytes(UTF_8));
        Map<String, DataPart> data = getByteData();
        if (data != null)
            for (Map.Entry<String, DataPart> file : data.entrySet())
                writePart(body, "name=\"" + file.getKey() + "\"; filename=\"" + file.getValue().fileName + "\"", file.getValue().type, file.getValue().content);
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(UTF_8));
        return body.toByteArray();
    }

    private void writePart(ByteArrayOutputStream body, String disposition, String type, byte[] content) {
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(UTF_8));
        body.writeBytes(content);
        body.writeBytes("\r\n".getBytes(UTF_8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
