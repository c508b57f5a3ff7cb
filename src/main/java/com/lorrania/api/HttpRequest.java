/*
 * Holds a request's URL, method and name/value parameters, and renders the parameters as a
 * URL-encoded query string; method starts as GET and the map starts empty.
 */
package com.lorrania.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	private String url;
	private String method;
	private Map<String, String> params;

	public HttpRequest() {
		this.method = "GET";
		// A HashMap gives no insertion order, so buildQuery and HttpClient both walk the
		// parameters in hash order.
		this.params = new HashMap<String, String>();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void addParam(String name, String val) {
		this.params.put(name, val);
	}

	public String buildQuery() {
		StringBuilder sb = new StringBuilder();

		for (String name : params.keySet()) {

			String val = null;
			try {
				if (params.get(name) != null) {
					// Only values are encoded, as UTF-8; names are appended unchanged, e.g. a
					// value "x y" becomes "x+y".
					val = URLEncoder.encode(params.get(name), "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (sb.length() > 0) {
				sb.append("&");
			}

			// A null value leaves val null, so the pair is appended as "name=null".
			sb.append(name + "=" + val);
		}


		return sb.toString();
	}
}
