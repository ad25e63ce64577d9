/*
 * Holds a radial bar chart's single Double value, two description strings and an availability
 * flag, set through chained setters.
 */
package com.company.product.services.monitoring.metric.core.call;

public class RadialBarChartResponse {
    /**
     * value is boxed and stays null until set.
     */
    private Double value;
    private String description;
    private String description1;
    /**
     * available is a boxed Boolean, so isAvailable can return null; unboxing that result into a
     * boolean throws NullPointerException.
     */
    private Boolean available;

    public Double getValue() {
        return value;
    }

    public RadialBarChartResponse setValue(Double value) {
        this.value = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public RadialBarChartResponse setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription1() {
        return description1;
    }

    public RadialBarChartResponse setDescription1(String description1) {
        this.description1 = description1;
        return this;
    }

    public Boolean isAvailable() {
        return available;
    }

    public RadialBarChartResponse setAvailable(Boolean available) {
        this.available = available;
        return this;
    }

    @Override
    public String toString() {
        // Prints available in quotes like the two strings, so an unset flag shows as 'null'.
        return "RadialBarChartDto{" +
                "value=" + value +
                ", description='" + description + '\'' +
                ", description1='" + description1 + '\'' +
                ", available='" + available + '\'' +
                '}';
    }

}
