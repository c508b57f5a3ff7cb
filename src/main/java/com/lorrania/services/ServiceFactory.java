/*
 * Builds a Retrofit adapter for the endpoint with StreamStringConverter, so that methods returning
 * String, such as ApiService.call, get the body as text.
 */
package com.lorrania.services;

import com.lorrania.util.StreamStringConverter;

import retrofit.RestAdapter;

public class ServiceFactory {

	public static <T> T create(Class<T> serviceClass, String url) {
		RestAdapter adapter = new RestAdapter.Builder()
				.setEndpoint(url)
				.setConverter(new StreamStringConverter())
				.build();
		return adapter.create(serviceClass);
	}
}
