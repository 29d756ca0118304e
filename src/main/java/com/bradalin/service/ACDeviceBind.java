/*
 * Identifies a bindable device by value, so two instances with the same sub-domain id and physical
 * id count as one in sets and maps.
 */
package com.bradalin.service;

/**
 * A device ready to be bound: its sub-domain and physical id.
 */
public class ACDeviceBind {
    private long subDomainId;
    private String physicalDeviceId;

    public ACDeviceBind(long subDomainId, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ACDeviceBind)) {
            return false;
        }
        ACDeviceBind other = (ACDeviceBind) o;
        // String.valueOf turns a null physicalDeviceId into "null", so two null ids compare equal
        // without a NullPointerException.
        return subDomainId == other.subDomainId && String.valueOf(physicalDeviceId).equals(String.valueOf(other.physicalDeviceId));
    }

    @Override
    public int hashCode() {
        // Mirrors equals; for example subDomainId 2 with id "a" gives 2*31 + 97 = 159.
        return (int) subDomainId * 31 + String.valueOf(physicalDeviceId).hashCode();
    }

    @Override
    public String toString() {
        return "ACDeviceBind{" +
                "subDomainId=" + subDomainId +
                ", physicalDeviceId='" + physicalDeviceId + '\'' +
                '}';
    }
}
