/*
 * Request model that pairs a module index and model name with a PricingType, bound by Jackson
 * under the keys ModuleIndex, ModelName and pricingType. Lombok supplies no-arg and all-args
 * constructors plus equals, hashCode and toString.
 */
package com.example.AsposeIMAP.Model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SubscriptionRequestModel {
 
    @JsonProperty("ModuleIndex")
    private int moduleIndex;
 
    @JsonProperty("ModelName")
    private String modelName;

    /**
     * Unlike the other two keys, this one starts lower-case, so the JSON must spell it pricingType
     * exactly. Its value is written as the enum's integer code.
     */
    @JsonProperty("pricingType")
    private PricingType pricingType;
 
    // Getters
    public int getModuleIndex() {
        return moduleIndex;
    }

    public String getModelName() {
        return modelName;
    }
 
    public PricingType getPricingType() {
        return pricingType;
    }
 
    // Setters
    @JsonProperty("ModuleIndex")
    public void setModuleIndex(final int moduleIndex) {
        this.moduleIndex = moduleIndex;
    }

    @JsonProperty("ModelName")
    public void setModelName(final String modelName) {
        this.modelName = modelName;
    }
 
    @JsonProperty("pricingType")
    public void setPricingType(final PricingType pricingType) {
        this.pricingType = pricingType;
    }
}
