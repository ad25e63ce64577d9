/*
 * Tracks a count of satisfied requests that starts at zero and changes by one on each inc or dec
 * call; toString reports the current count.
 */
package com.company.product.services.transporter.loadBalancing.dto;

public class JobLoad {
    private int satisfiedRequestCount = 0;

    public int getSatisfiedRequestCount() {
        return satisfiedRequestCount;
    }

    public void incSatisfiedRequestCount() {
        this.satisfiedRequestCount ++;
    }

    public void decSatisfiedRequestCount() {
        this.satisfiedRequestCount --;
    }

    @Override
    public String toString() {
        return "JobLoad{" +
                "satisfiedRequestCount=" + satisfiedRequestCount +
                '}';
    }
}
