package com.inet.webserver;

import com.inet.persistence.RecoveryEnabledPersistence;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Marks every response with the UID of the persistence, so a start in recovery mode can tell that a server on the
 * same data is running.
 */
public class RequestFilter implements Filter
{
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        ((HttpServletResponse)response).setHeader( "X-Server-UID", RecoveryEnabledPersistence.getInstance().getUID() );
        chain.doFilter( request, response );
    }
}
