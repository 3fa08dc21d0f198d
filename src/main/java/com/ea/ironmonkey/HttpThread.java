/*
 * Runs one HTTP request on its own thread and reports the outcome through the owning HTTPRequest.
 * run builds the connection in GetHttpConnection and writes the body if there is one. It then
 * streams the response body, or on an IOException the error body, chunk by chunk into
 * accumulateDataCallback. The header map holds the request headers until the connection is
 * configured, then is emptied and refilled with response headers, which go to
 * requestCompleteCallback with a result code and the HTTP status. An interrupt or the SSL-check
 * flag, both set from other threads, can override the success or failure outcome.
 */
package com.ea.ironmonkey;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

//***************************************************************************
/**
	Threads to handle Http transactions (GET/PUT/POST) in the background
*/

class HttpThread extends Thread {
	private static final String TAG = "HttpThread";

	/**
	 * requestCompleteCallback receives the numeric m_Value, not the ordinal: 0 Invalid, 1 Success,
	 * 2 Cancelled, 3 Failed.
	 */
	enum HttpResult
	{
		Invalid(0),
		Success(1),
		Cancelled(2),
		Failed(3);

		private HttpResult( final int val)
		{
			m_Value = val;
		}
		private final int m_Value;
	}
	private HTTPRequest m_Request;
	private long        m_UserPointer;
	private String      m_Method;
	private String      m_URL;
	private byte[]      m_Data;

	private boolean     m_AddDefaultHeaders;
	private boolean     m_DoSSLCheck; 
	private int         m_TimeoutMilliseconds;

	/**
	 * Holds request headers until GetHttpConnection copies and clears them, then the response
	 * headers filled in by ReadHttpData.
	 */
	private Map<String, String> m_Headers;
	private Boolean             m_Continue;
	/**
	 * Set from outside through setClosedBySSLCheck; when true the response body is skipped and the
	 * result is forced to Failed.
	 */
	private boolean             m_ClosedBySSLCheck;

	private int                 m_HttpStatus;
	private HttpResult          m_HttpResult;

	public HttpThread(HTTPRequest request,
		long userPointer,
		String method, String URL, byte[] data,
		boolean doSSLCheck, boolean addDefaultHeaders, int timeoutSeconds) {
		m_Request = null;
		m_UserPointer = 0;
		m_Method = "";
		m_URL = "";
		m_Data = null;
		m_AddDefaultHeaders = false;
		m_DoSSLCheck = false;
		m_TimeoutMilliseconds = 60000;
		m_Headers = new HashMap<String, String>();
		m_Continue = true;
		m_ClosedBySSLCheck = false;
		m_HttpStatus = 0;
		m_HttpResult = HttpResult.Invalid;

		this.m_Request = request;
		this.m_UserPointer = userPointer;
		this.m_Method = method;
		this.m_URL = URL;
		this.m_Data = data;
		this.m_AddDefaultHeaders = addDefaultHeaders;
		this.m_DoSSLCheck = doSSLCheck;
		// Seconds become milliseconds for both the connect and read timeouts, e.g. 30 becomes
		// 30000; zero or a negative value keeps the 60000 default.
		if ( timeoutSeconds > 0 ) {
			this.m_TimeoutMilliseconds = timeoutSeconds * 1000;
		}else {
			//use default
		}
	}

	public void addHeader(String field, String val){
		m_Headers.put( field, val );
	}

	/**
	 * Interrupting lets the read loops stop after their current chunk and lets run report
	 * Cancelled.
	 */
	public void shutdown(){
		m_Continue = false;
		interrupt();
	}

	public void setClosedBySSLCheck(boolean flag)
	{
		m_ClosedBySSLCheck = flag;
	}

	HttpURLConnection GetHttpConnection(URL url) throws IOException
	{
		HttpURLConnection connection;

		connection = (HttpURLConnection) url.openConnection();
		// A custom socket factory is applied only to HTTPS connections and only when the request
		// supplies one.
		if (connection instanceof HttpsURLConnection && m_Request.getSSLSocketFactory() != null) {
			((HttpsURLConnection) connection).setSSLSocketFactory(m_Request.getSSLSocketFactory());
		}
		connection.setConnectTimeout(m_TimeoutMilliseconds);
		connection.setReadTimeout(m_TimeoutMilliseconds);
		connection.setUseCaches(false);
		connection.setDoInput(true);

		//Add the headers
		Iterator<Map.Entry<String, String>> headers = m_Headers.entrySet().iterator();
		while(headers.hasNext()){
			Map.Entry<String, String> entry = headers.next();
			connection.addRequestProperty(entry.getKey().toString(), entry.getValue().toString());
		}
		// addRequestProperty adds rather than replaces, so a caller-supplied User-Agent is sent
		// alongside this one.
		connection.addRequestProperty("User-Agent",HTTPRequest.getUserAgent());

		connection.setRequestMethod(m_Method);

		if (m_Data.length > 0)
		{
			connection.setDoOutput(true);
			// The body is streamed with a known size instead of being buffered; run must write
			// exactly m_Data.length bytes.
			connection.setFixedLengthStreamingMode(m_Data.length);
			if(m_AddDefaultHeaders)
			{
				connection.setRequestProperty("Content-Length", Integer.toString(m_Data.length));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			else
			{
				if (!m_Headers.containsKey("Content-Type"))
				{
					// With default headers off and no Content-Type from the caller, an empty
					// Content-Type is set explicitly.
					connection.setRequestProperty("Content-Type", "");
				}
			}
		}

		// Clearing here lets the same map collect response headers in ReadHttpData, because the
		// connection already holds the request properties.
		m_Headers.clear();

		return connection;
	}

	/**
	 * Returns true only when the thread was interrupted mid-read; it returns false both on a
	 * complete read and when there is no stream.
	 */
	boolean ReadHttpData(HttpURLConnection connection, InputStream in) throws IOException
	{
		if (in == null)
		{
			Logging.IM_ERROR(TAG, "ReadHttpData failed, no input stream" );
			return false;
		}

        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];
        int readCount;
        while ( (readCount = in.read(buffer)) != -1)
		{
        	// The check comes after read, so a chunk read once interrupted is dropped and never
        	// reaches the callback.
        	if ( this.isInterrupted() )
        	{
        		Logging.IM_WARN(TAG, "HTTP thread interrupted");
        		return true; // WasInterrupted
            }

        	m_Request.accumulateDataCallback(m_UserPointer,buffer, readCount);
        }

		// Response headers are gathered only after the whole body is read, and multiple values are
		// joined, e.g. ["a","b"] becomes "a,b".
		for( Map.Entry<String,List<String>> entry : connection.getHeaderFields().entrySet() )
		{
			String key = entry.getKey();
			List<String> values = entry.getValue();
			m_Headers.put(key, TextUtils.join(",",values));
		}
		return false; //Not Interrupted
	}

	/**
	 * Called when sending or reading fails. The error body goes through the same
	 * accumulateDataCallback as a normal body, and the status is recorded even when there is no
	 * error stream. An IOException here is logged and reported as not interrupted.
	 */
	boolean ReadErrors(HttpURLConnection connection)
	{
		try
		{
			InputStream err = connection.getErrorStream();
			m_HttpStatus = connection.getResponseCode();
			Logging.IM_TRACE(TAG, "ReadErrors [ErrorResponseCode=" + m_HttpStatus + "]" );

			if (err == null)
			{
				return false;
			}

	      final int BUFFER_SIZE = 4096;
	      byte[] buffer = new byte[BUFFER_SIZE];
	      int readCount;
	      while ( (readCount = err.read(buffer)) != -1)
	      { 
	          if ( this.isInterrupted() )
	          {
	        		Logging.IM_WARN(TAG, "HTTP thread interrupted");
	        		err.close();
	        		return true; //WasInterrupted
	          }

	          m_Request.accumulateDataCallback(m_UserPointer,buffer, readCount);
	      }

	      err.close();
		}
		catch( IOException e )
		{
			Logging.IM_ERROR(TAG, "Error processing HTTP error stream, '"+ e.getMessage() + "' Cause: " + e.getCause() );
		}
		return false;  //Not Interrupted
	}

	@Override
	public void run() {
		boolean successfulTransaction = true;
		boolean wasInterrupted = false;

		//RunPrepare
		System.nanoTime();
		HttpURLConnection connection;
		URL url = null;
		m_HttpStatus = 0;

		try
		{
			url = new URL(m_URL);
			Logging.IM_TRACE(TAG, "Run [URL="+url.toString()+"]" );

			connection = GetHttpConnection(url);

			try
			{
				// Send post/get data
				if (m_Data.length > 0)
				{
					OutputStream out = connection.getOutputStream();
					out.write(m_Data);
					out.flush();
					out.close();
				}

				InputStream in = connection.getInputStream();
				m_HttpStatus = connection.getResponseCode();
				Logging.IM_TRACE(TAG, "Read [ResponseCode=" + m_HttpStatus + "]" );

				// Once the SSL check has closed the request, the stream is opened and closed
				// without passing any data on.
				if(!m_ClosedBySSLCheck)
				{
			        wasInterrupted = ReadHttpData(connection,in);
				}
				in.close();
			}
			catch( IOException e )
			{
				// An HTTP error status usually surfaces as an IOException from getInputStream, so
				// the result is Failed but the status and error body are still captured.
				successfulTransaction = false;
				wasInterrupted = ReadErrors(connection);
			}
			finally
			{
				// Runs on both paths after ReadErrors, so the error stream is read before the
				// connection is released.
				connection.disconnect();
			}
			
		}
		catch( ClosedByInterruptException e)
		{
			// This catch must precede the IOException catch because ClosedByInterruptException is
			// a subclass; an interrupted channel counts as cancellation, not failure.
			Logging.IM_WARN(TAG, "HTTP thread interrupted" );
			wasInterrupted = true;
		}
		catch( MalformedURLException e )
		{
			Logging.IM_ERROR(TAG, "HTTP MalformedURLException" );
			successfulTransaction = false;
		}
		catch (IOException e)
		{
			Logging.IM_ERROR(TAG, "HTTP IOException: "+ e.getMessage() + " Cause: " + e.getCause() );
			successfulTransaction = false;
		}
		catch ( IllegalStateException  e)
		{
			Logging.IM_ERROR(TAG, "IllegalStateException" );
			successfulTransaction = false;
		}
		catch( NullPointerException  e)
		{
			Logging.IM_ERROR(TAG, "NullPointerException: "+ e.getMessage() );
			successfulTransaction = false;
		}
		catch (Throwable err )
		{
			Logging.IM_ERROR(TAG, "Throwable: " + err.getMessage() );
			successfulTransaction = false;
		}

		// Relase the post data
		m_Data = null;

		// Determine the result
		m_HttpResult = successfulTransaction ? HttpResult.Success : HttpResult.Failed;
		// Precedence: the SSL-check failure (which also interrupts the thread) beats cancellation,
		// which beats the success or failure flag.
		if ( m_ClosedBySSLCheck )
		{
			m_HttpResult = HttpResult.Failed;
		}
		else if ( this.isInterrupted() || wasInterrupted)
		{
			// isInterrupted also catches an interrupt that arrived after the reads finished,
			// turning an otherwise successful transfer into Cancelled.
			m_HttpResult = HttpResult.Cancelled;
		}

		//TransactionComplete
		m_Request.requestCompleteCallback(m_UserPointer, m_HttpResult.m_Value , m_HttpStatus, m_Headers);

		// Clean up
		m_Request = null;
	}
}
//[EOF]
