/*
 * Exposes the variant store's last version as a config field under the key "variant_version".
 */
package com.apptimize;

class StoreHandler implements ConfigField<Long> {
    private final VariantStore store;

    StoreHandler(VariantStore store) {
        this.store = store;
    }

    @Override
    public String getKey() {
        return "variant_version";
    }

    @Override
    public Long getValue() {
        return store.getLastVersion();
    }

    @Override
    public void setValue(Long value) {
        // A null value is ignored, leaving the stored version as it was; a non-null write happens
        // while holding the store's monitor.
        if (value != null) {
            synchronized (store) {
                store.lastVersion = value;
            }
        }
    }

    @Override
    public boolean isCleared() {
        return false;
    }
}
