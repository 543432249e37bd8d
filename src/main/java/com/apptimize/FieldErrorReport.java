/*
 * A checked exception whose message is the binding's field key and whose cause is the JSON error.
 */
package com.apptimize;

import org.json.JSONException;

class FieldErrorReport extends Exception {
    FieldErrorReport(ConfigStore store, FieldBinding<?> binding, JSONException cause) {
        super(binding.field.getKey(), cause);
    }
}
