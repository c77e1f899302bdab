/*
 * Holds one provider's display name with its primary and secondary DNS addresses; no setters
 * exist, so the values are fixed at construction.
 */
package com.norderex.dnschanger;

public class DnsServer {
    private String name, primaryDns, secondaryDns;

    public DnsServer() {
    }

    public DnsServer(String name, String primaryDns, String secondaryDns) {
        this.name = name;
        this.primaryDns = primaryDns;
        this.secondaryDns = secondaryDns;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    @Override
    public String toString() {
        // ArrayAdapter uses this text as the spinner row label.
        return name;
    }
}
