/*
 * Equality covers all three fields, so the same device seen at a new address counts as a different
 * find.
 */
package com.bradalin.service;

/**
 * A device found on the local network: its sub-domain, address and physical id.
 */
public class ACDeviceFind {
    private long subDomainId;
    private String ip;
    private String physicalDeviceId;

    public ACDeviceFind(long subDomainId, String ip, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.ip = ip;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getIp() {
        return ip;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ACDeviceFind)) {
            return false;
        }
        ACDeviceFind other = (ACDeviceFind) o;
        // A null ip or id becomes "null" through String.valueOf, so nulls match each other instead
        // of throwing.
        return subDomainId == other.subDomainId && String.valueOf(ip).equals(String.valueOf(other.ip))
                && String.valueOf(physicalDeviceId).equals(String.valueOf(other.physicalDeviceId));
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals compares: subDomainId 1, ip "a", id "b" gives 961 +
        // 97*31 + 98 = 4066; the cast keeps only the low 32 bits of subDomainId before
        // multiplying.
        return (int) subDomainId * 31 * 31 + String.valueOf(ip).hashCode() * 31 + String.valueOf(physicalDeviceId).hashCode();
    }
}
