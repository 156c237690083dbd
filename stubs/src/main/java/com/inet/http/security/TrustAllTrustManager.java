/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.http.security;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Trusts every certificate. */
public class TrustAllTrustManager implements X509TrustManager
{
    /**
     * Switches off the certificate check of an HTTPS connection.
     * @param connection the connection
     * @param checkHostName false to switch off the host name check too
     */
    public static void trustAllCerticates( URLConnection connection, boolean checkHostName )
    {
        if( connection instanceof HttpsURLConnection )
        {
            HttpsURLConnection https = (HttpsURLConnection)connection;
            try
            {
                SSLContext context = SSLContext.getInstance( "TLS" );
                context.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
                https.setSSLSocketFactory( context.getSocketFactory() );
            }
            catch( GeneralSecurityException e )
            {
                throw new IllegalStateException( e );
            }
            if( !checkHostName )
            {
                https.setHostnameVerifier( ( host, session ) -> true );
            }
        }
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType )
    {
    }

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType )
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
