/*
 * Sends a request through an ApiService that ServiceFactory builds for the request's URL, passing
 * one parameter value and returning the reply, or null when the reply is null or any step throws.
 */
package com.lorrania.api;

import com.lorrania.services.ApiService;
import com.lorrania.services.ServiceFactory;
import com.lorrania.util.Logger;

public class HttpClient {

	public static String execute(HttpRequest http) {
		String result = null;

		try {
			ApiService service = ServiceFactory.create(ApiService.class, http.getUrl());

			// only the last parameter value is sent
			String jsonParam = "";
			// Params is a HashMap, so the value that ends up last follows hash order, not the
			// order of addParam calls; an empty map sends "".
			for (String key : http.getParams().keySet()) {
				jsonParam = http.getParams().get(key);
			}

			result = service.call(jsonParam);

			if (result != null) {
				return result;
			}

		} catch (Exception e) {
			// Any exception is logged and falls through to the null return.
			Logger.log(e.getMessage() + "");
		}

		return null;
	}
}
