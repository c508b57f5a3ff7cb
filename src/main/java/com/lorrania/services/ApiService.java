/*
 * Declares a single Retrofit call: a form-encoded POST to "/" that sends one field and returns the
 * reply as a String.
 */
package com.lorrania.services;

import com.lorrania.CryptoLib;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApiService {

	// The whole request travels as one form field, posted to the endpoint itself.
	@FormUrlEncoded
	@POST("/")
	String call(@Field(CryptoLib.DEFAULT_ACTION) String value);
}
