/*
 * Builds a decoder that walks any JSON value depth first, collects every string that parses as a
 * URI with a scheme, adds each found URI to the resolver and returns the list. Objects are walked
 * by key and arrays by index; numbers, booleans and nulls are ignored.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecoderFactory {
    public static Decoder<Object, List<URI>> create(final UriResolver resolver) {
        return new Decoder<Object, List<URI>>() {
            @Override
            public Class<Object> getValueType() {
                return Object.class;
            }

            @Override
            public List<URI> accept(Object value) throws JSONException {
                List<URI> found = new ArrayList<>();
                collect(value, found);
                // The resolver gets URIs only after the whole walk is done, so a JSONException
                // partway through leaves it untouched.
                for (URI uri : found) {
                    resolver.add(uri);
                }
                return found;
            }
        };
    }

    private static void collect(Object value, List<URI> found) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                collect(object.get(keys.next()), found);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collect(array.get(i), found);
            }
        } else if (value instanceof String) {
            try {
                URI uri = new URI((String) value);
                // Only URIs with a scheme are kept: a string like "a.png" parses but has no
                // scheme, so it is dropped.
                if (uri.getScheme() != null) {
                    found.add(uri);
                }
            } catch (URISyntaxException e) {
                return;
            }
        }
    }
}
