/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.http;

/** A service at a path spec that is published through mDNS. */
public interface MDNSServletService
{
    String getMDNSServiceType();

    String getPathSpec();
}
