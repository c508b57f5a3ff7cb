/*
 * A Retrofit converter that reads every response body as plain text, whatever type is requested,
 * and builds no request bodies. fromBody passes the body stream to readStream and wraps any read
 * failure in a ConversionException after logging it.
 */
package com.lorrania.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StreamStringConverter implements Converter {

    @Override public Object fromBody(TypedInput typedInput, Type type)
            throws ConversionException {
        String text = null;
        try {
            text = readStream(typedInput.in());
        } catch (IOException ex) {
            Logger.log(ex.getMessage() + "");
            throw new ConversionException(ex);
        }
        return text;
    }

    @Override public TypedOutput toBody(Object o) {
        // Returns null for every object, so this converter never produces a request body.
        return null;
    }

    public static String readStream(InputStream is)
            throws IOException {
        // InputStreamReader decodes in the platform charset, and the stream is not closed here.
        BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        String ls = System.getProperty("line.separator");
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
            // readLine strips \n, \r or \r\n, and each line, the last included, gets the system
            // separator, so "a\r\nb" becomes "a\nb\n" on Android.
            stringBuilder.append(ls);
        }
        return stringBuilder.toString();
    }
}
