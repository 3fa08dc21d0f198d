/*
 * Owns one HTTP request, run on its own HttpThread, together with the TLS socket factory used for
 * it. init builds a socket factory whose trust manager points back at this request, records
 * whether basic SSL validation is wanted and creates the thread. addHeader and execute use that
 * thread, so they need init first. close interrupts and forgets the thread, after which isClosed
 * is true and execute only logs an error. The native callbacks take the userPointer passed to
 * init.
 */
package com.ea.ironmonkey;

import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HTTPRequest
{
    private static String TAG = "HTTPRequest";
    private static String s_UserAgent = null;
    private static boolean s_SSLContextInit = false;

    private boolean m_DoBasicSSLValidation = false;
    private boolean m_ClosedBySSLCheck = false;

    private HttpThread m_Thread = null;
    private SSLSocketFactory m_SSLSocketFactory = null;
    
    HTTPRequest()
    {
        // Sets a system property, so keep-alive is turned off for the whole process, not just this
        // request.
        System.setProperty("http.keepAlive", "false");
    }
    
    void init(long userPointer, String method, String url, byte[] postData, boolean checkSSL, boolean addDefaultHeaders, int connTimeout )
    {
        // Makes an HTTPS socket factory bound to this request's trust manager, which its thread's
        // connection uses.
        initSSLContext();
        
        m_DoBasicSSLValidation = checkSSL;

        m_Thread = new HttpThread(this, userPointer, method, url, postData, checkSSL, addDefaultHeaders, connTimeout);
    }

    /**
     * Unlike close, this keeps the thread reference, so isClosed stays false.
     */
    void shutdown()
    {
        if( m_Thread != null )
        {
            m_Thread.shutdown();
        }
    }

    /**
     * Throws NullPointerException before init or after close, because m_Thread is null then.
     */
    void addHeader(String field, String value)
    {
        m_Thread.addHeader(field, value);
    }

    void execute()
    {
        if( m_Thread == null )
        {
            Logging.IM_ERROR( TAG, "execute() called but thread is already closed" );
        }
        else if( m_Thread.isAlive() )
        {
            Logging.IM_ERROR( TAG, "execute() called but thread is already running" );
        }
        else
        {
            m_Thread.start();
        }
    }

    void close()
    {
        if( m_Thread != null )
        {
            m_Thread.interrupt();
        }
        m_Thread = null;
    }
    
    boolean isClosed()
    {
        return m_Thread == null;
    }        

    public native void accumulateDataCallback( long userPointer, byte[] data, int length );
    public native void requestCompleteCallback( long userPointer, int result, int systemCode, Map<String,String> responseHeaders );

    /**
     * Built on the first call from the http.agent property and cached in a static field for later
     * calls.
     */
    static String getUserAgent()
    {
        if( s_UserAgent == null )
        {
            s_UserAgent = "osiris " + System.getProperty( "http.agent" );
            Logging.IM_INFO( TAG, "User Agent: " + s_UserAgent );
        }
        
        return s_UserAgent;
    }

    boolean getDoBasicSSLValidation()
    {
        return m_DoBasicSSLValidation;
    }
    
    SSLSocketFactory getSSLSocketFactory()
    {
        return m_SSLSocketFactory;
    }

    /**
     * BasicTrustManager calls this when a certificate has expired; the flag is also forwarded to
     * the thread if one exists.
     */
    void setClosedBySSLCheck( boolean closedBySSLCheck )
    {
        m_ClosedBySSLCheck = closedBySSLCheck;
        if( m_Thread != null )
        {
            m_Thread.setClosedBySSLCheck( closedBySSLCheck );
        }
    }

    /**
     * On failure this only logs, so m_SSLSocketFactory keeps its old value, null for a new
     * request, and getSSLSocketFactory then returns null.
     */
    private void initSSLContext()
    {
        try
        {
            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            
            sslContext.init( null, 
                             new TrustManager[] { new BasicTrustManager(this) }, 
                             new SecureRandom() );

            m_SSLSocketFactory = sslContext.getSocketFactory();
            
        }
        catch( Exception e )
        {
            Logging.IM_ERROR( TAG, "Exception when trying to init SSLContext!" );
        }
    }
}
