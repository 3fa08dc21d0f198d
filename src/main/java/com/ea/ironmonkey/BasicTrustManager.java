/*
 * Trust manager for one HTTPRequest's TLS context. When that request asked for basic validation,
 * it compares each certificate's expiry date with the current time; for any expired one, it marks
 * the request as closed by the SSL check and shuts it down. It then drops its request reference
 * and passes the chain to the platform's default X509 trust manager, which throws if the chain is
 * not trusted. Because the reference is cleared on the first server check, the expiry step runs at
 * most once per instance.
 */
package com.ea.ironmonkey;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class BasicTrustManager implements X509TrustManager
{
    private static final String TAG = "BasicTrustManager";

    /**
     * Null after the first checkServerTrusted; each helper below checks for null and then does
     * nothing.
     */
    private HTTPRequest m_HTTPRequest = null;
    
    public BasicTrustManager( HTTPRequest HTTPRequest )
    {
        m_HTTPRequest = HTTPRequest;
    }
    
    public void closeThread()
    {
        if (m_HTTPRequest != null)
        {
            m_HTTPRequest.shutdown();
        }
    }

    public boolean getDoBasicSSLValidation()
    {
        return (m_HTTPRequest != null && m_HTTPRequest.getDoBasicSSLValidation());
    }

    public void setClosedBySSLCheck(boolean closedBySSLCheck)
    {
        if (m_HTTPRequest != null)
        {
            m_HTTPRequest.setClosedBySSLCheck(closedBySSLCheck);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    { 
        // An expired certificate is logged and ends the request, but nothing is thrown here; the
        // exception that rejects the handshake can only come from the default manager below.
        if ( getDoBasicSSLValidation() )
        {
            try
            {
                Date currentDate = new Date( System.currentTimeMillis() );
                if (chain != null)
                {
                    for (int i = 0; i < chain.length; i++)
                    {
                        Date notAfter = chain[i].getNotAfter();
                        if ( notAfter.before( currentDate ) )
                        {
                            setClosedBySSLCheck(true);
                            closeThread();
                            Logging.IM_ERROR( TAG, "SSL Certificate expired! notAfter = " + notAfter.toString() );
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Exceptions while reading the chain are logged and do not stop the default check.
                Logging.IM_WARN(
                        TAG,
                        "The certificate chain can't be validated"
                                + ", message:" + e.toString() );
            }
            
        }
        
        m_HTTPRequest    = null;

        // Full chain validation against the platform trust store
        X509TrustManager defaultTrustManager = getDefaultTrustManager();
        // Without a platform trust manager, the chain is rejected rather than accepted.
        if (defaultTrustManager == null)
        {
            throw new CertificateException("No default trust manager available");
        }
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }    

    /**
     * A factory initialized with a null KeyStore uses the system's default trusted CAs. The first
     * X509 manager it offers is used; null comes back if there is none or if setup throws.
     */
    private static X509TrustManager getDefaultTrustManager()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (Exception e)
        {
            Logging.IM_WARN(TAG, "Default trust manager unavailable, message:" + e.toString());
        }
        return null;
    }
};
