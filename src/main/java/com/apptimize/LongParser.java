package com.apptimize;

class LongParser implements ValueParser<Long> {
    @Override
    public Long parse(String value) {
        // Throws NumberFormatException for non-numeric or out-of-range text, e.g.
        // "9223372036854775808".
        return Long.valueOf(value);
    }
}
