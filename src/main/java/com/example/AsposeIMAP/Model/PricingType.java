/*
 * Pricing kinds that Jackson writes as their integer code, so STORAGE_ACCOUNT is serialised as 4
 * rather than its name.
 */
package com.example.AsposeIMAP.Model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PricingType {

    FIXED(1),
    STORAGE(2),
    ACCOUNT(3),
    STORAGE_ACCOUNT(4);

    private final int value;

    PricingType(int value) {
        this.value = value;
    }

    @JsonValue
    public int getValue() {
        return value;
    }
}
