/*
 * Mutable Jackson request body that carries two integer counts under the JSON keys TotalItems and
 * TotalDays. Lombok generates equals, hashCode and toString from both fields.
 */
package com.example.AsposeIMAP.DTO;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SubscriptionRequest {
 
        /**
         * A key missing from the JSON leaves the primitive field at its default of 0, because an
         * int cannot be null.
         */
        @JsonProperty("TotalItems")
        private int totalItems;
    
        @JsonProperty("TotalDays")
        private int totalDays;
 
        // Getters
        public int getTotalItems() {
            return totalItems;
        }
    
        public int getTotalDays() {
            return totalDays;
        }
    
        // Setters
        @JsonProperty("TotalItems")
        public void setTotalItems(final int totalItems) {
            this.totalItems = totalItems;
        }
    
        @JsonProperty("TotalDays")
        public void setTotalDays(final int totalDays) {
            this.totalDays = totalDays;
        }
}
