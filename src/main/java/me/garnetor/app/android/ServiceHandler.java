package me.garnetor.app.android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Makes one request through SaveUser.httpClient, whose cookie store keeps the session. The method
 * is GET, POST with the JSON as body, or DELETE.
 */
public class ServiceHandler {

	public final static int GET = 1;
	public final static int POST = 2;
	public final static int DELETE = 3;

	public String makeServiceCall(String url, int method) {
		return makeServiceCall(url, method, null);
	}

	/**
	 * Returns the response body, or null when the request fails.
	 */
	public String makeServiceCall(String url, int method, JSONObject params) {
		HttpUriRequest request;
		if (method == POST) {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				post.setEntity(new StringEntity(params.toString(), ContentType.APPLICATION_JSON));
			}
			request = post;
		} else if (method == DELETE) {
			request = new HttpDelete(url);
		} else {
			request = new HttpGet(url);
		}
		try {
			HttpResponse response = SaveUser.httpClient.execute(request);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
