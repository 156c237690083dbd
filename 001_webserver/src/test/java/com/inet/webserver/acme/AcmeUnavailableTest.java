/*
 * Checks that a client whose directory URL is port 1, where nothing normally listens, reports
 * empty terms of service and is not available.
 */
package com.inet.webserver.acme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class AcmeUnavailableTest
{
    @Test
    void serverThatDoesNotAnswer()
    {
        AcmeClient client = new AcmeClient( "http://localhost:1/dir" );
        assertEquals( "", client.getTermsOfService() );
        assertFalse( client.isAvailable() );
    }
}
