/*
 * Runs one GET or POST per HttpClient on a background thread and leaves its outcome in public
 * fields that the caller polls. HttpRequest resets the counters and starts the thread. The thread
 * then checks the method, parses the header lines, sends any POST body, stores the status and
 * response headers, checks free disk space against the announced length, and reads the body byte
 * by byte. Every path ends by setting Result and then the volatile IsFinished. Any failure leaves
 * an empty Result, and the OutOfDisk or OutOfMemory flags show those two failures.
 * getExceptionString formats the exceptions for the warning logs.
 */
package com.taltatia.mortar;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class HttpClient 
{

	/**
	 * Empty array on any failure; only complete when IsFinished is true.
	 */
	public byte[] Result;
	public int ResponseCode;
	public String ReturnedHeaders;
	
	/**
	 * Volatile and written after Result and the other fields, so a thread that sees true also sees
	 * the values written before it.
	 */
	public volatile boolean IsFinished;
	
	public boolean OutOfDisk;
	public boolean OutOfMemory;
	
	/**
	 * Caller-supplied value stored as-is so the caller can match this object to its own request.
	 */
	public int RequestPointer;	
	public int ResultTotalLen;
	/**
	 * Bytes appended so far; compare with ResultTotalLen when the server sent a length.
	 */
	public int ResultRecievdLen;
	
	private Thread requestThread;
	private boolean MarkForDelete;
	
	
	public HttpClient()
	{
		IsFinished = false;
		MarkForDelete = false;
	}	
	public void FinishedCopyingDataJNI()
	{
		MarkForDelete = true;
	}
	
	public void HttpRequest(final String requestType, final String url, final String headerString, final byte[] postData, final int requestPointer, final int timeOutSeconds) 
	{
		ResultTotalLen = 0;
		ResultRecievdLen = 0;
		OutOfMemory = false;
		OutOfDisk = false;
		RequestPointer = requestPointer;
		
		requestThread = new Thread()
		{
			@Override
			public void run() 
			{
				// do the actual work, in a separate thread
				// the request type is either GET or POST. This needs to be enforced
				
				HttpURLConnection conn = null;
				try
				{			
					RequestPointer = requestPointer;
					String[] requestHeaders = null;
					if(headerString != null)
					{
						// Carriage returns are removed before splitting so both "\r\n" and "\n"
						// line endings work.
						requestHeaders = (headerString.replaceAll("\r", "")).split("\n");
					}
					if( !requestType.equals("GET") && !requestType.equals("POST") )
						throw new Exception("Supplied requestType was neither 'GET' or 'POST', but was " + requestType);
					URL urlParsed = new URL(url);
					conn = (HttpURLConnection) urlParsed.openConnection();
					// This setter is static and changes redirect handling for every
					// HttpURLConnection in the process, not just this one.
					HttpURLConnection.setFollowRedirects(true);					
					// Seconds are converted to milliseconds; 0 means no timeout, and values that
					// overflow int to a negative number make the setter throw.
					conn.setConnectTimeout(timeOutSeconds * 1000);
					conn.setReadTimeout(timeOutSeconds * 1000);					
					conn.setRequestMethod(requestType);
					
					// Add the headers, if required
					if( requestHeaders != null )
					{
						for (String pair : requestHeaders)
						{	
							//Handle skipping any "empty" strings
							//(ie, if there are extra line breaks between our headers			
							if (pair != null && !pair.equals(""))
							{
								// Splits at the first colon only: "a:b:c" gives key "a" and value
								// "b:c", and any space after the colon stays in the value. A line
								// with no colon, or an empty side, aborts the whole request.
								String[] keyVal = pair.split(":", 2);
								if( keyVal.length != 2 )
									throw new Exception("Supplied header was not in correct format 'key:value', but was '" + pair + "'");
								if( keyVal[0].length() == 0 || keyVal[1].length() == 0 )
									throw new Exception("Supplied header resulted in a null key and/or value. Supplied header was '" + pair + "'");
								conn.addRequestProperty(keyVal[0], keyVal[1]);
							}
						}
					}
					
					if( requestType.equals("POST") )
					{						
						conn.setDoOutput(true);
						OutputStream os = null;
						try {
							os = conn.getOutputStream();
							// A null postData throws here and ends the request with an empty
							// Result; the outer finally still disconnects.
							os.write(postData);
						} catch (Exception e ) {
							Log.w("taltatia.Mortar.Exception", "Exception thrown doing " + requestType + " from url: " + url);											
							Log.w("taltatia.Mortar.Exception", getExceptionString(e,true));
							Result = new byte[0];
							IsFinished = true;
							return;
						}
						finally
						{
							if( os != null ) {
								try { os.close(); }
								catch (Exception e ) { 
									Log.w("taltatia.Mortar.Exception", "Exception thrown doing " + requestType + " from url: " + url);	
									Log.w("taltatia.Mortar.Exception", getExceptionString(e,true));	
								}
							}
						}
					}
                    InputStream is;
                    BufferedInputStream bis;
					ByteArrayBuffer baf;
					
					if(conn instanceof HttpURLConnection) {
					    // The status is stored before the body is read. For error statuses such as
					    // 404, getInputStream throws, so the generic catch leaves an empty Result
					    // while ResponseCode still holds the status.
					    ResponseCode = conn.getResponseCode();
					} else {
					    Log.e("HTTP request", "error - not a http request!");
					}
					
					is = conn.getInputStream();
					bis = new BufferedInputStream(is); 
					int headerFields = conn.getHeaderFields().size();
					ReturnedHeaders = new String();
					for (int i = 0; i < headerFields; ++i) 
					{
						// Break on first null header
						String nextKey = conn.getHeaderFieldKey(i);
						String nextVal = conn.getHeaderField(i);
						if (nextKey == null && nextVal == null)
						{
							break;
						}
						// The status line comes without a key: it is no header
						if (nextKey == null)
						{
							continue;
						}
						ReturnedHeaders += nextKey + ": " + nextVal;
						if (i < headerFields -1)
						{
							ReturnedHeaders += "\n";
						}
						
						Log.e("HTTP request", "alex.miller " + nextKey + "=" + nextVal);
						
						// The match is case-sensitive, so only an exact "Content-Length" key sets
						// the expected size. A value beyond int range makes parseInt throw.
						if("Content-Length".equals(nextKey) )
						{
							ResultTotalLen = Integer.parseInt(nextVal);
							Log.e("HTTP request", "alex.miller *************************************************************** ResultTotalLen bytes:" + ResultTotalLen);
						}
					}
					ResultRecievdLen = 0;
					Log.e("HTTP request", "alex.miller ResultTotalLenResultTotalLenResultTotalLenResultTotalLen ResultTotalLen bytes:" + ResultTotalLen);
					baf = new ByteArrayBuffer(50);
	
					
					if(ResultTotalLen > 0)
						{
							File _file = new File("/data/data/");
							Log.e("HTTP request", "alex.miller _file .getFreeSpace()" + _file .getFreeSpace());
														
							// Requires three times the body size free under /data/data/; the long
							// multiply avoids int overflow. For example, 10,000,000 bytes need
							// 30,000,000 free.
							long NeedSpace = ResultTotalLen * 3L;
							Log.e("HTTP request", "alex.miller *************************************************************** NeedSpace bytes:" + NeedSpace);

							if(_file.getFreeSpace() < NeedSpace)
							{
								throw new MyWillOutOfDiskException("before download out of space");
							}									
								
							// With a known length the buffer is sized once; otherwise it starts at
							// 50 bytes and grows as bytes arrive.
							baf = new ByteArrayBuffer(ResultTotalLen);
					}
					
					int current  = 0;
					// Reads one byte per call; the BufferedInputStream keeps this from becoming
					// one socket read per byte.
					while((current=bis.read())!= -1)
					{
						baf.append((byte)current);
						ResultRecievdLen++;
					}
					Result = baf.toByteArray();
					
					IsFinished = true;		
					
				} 
				catch(java.net.SocketTimeoutException e)
				{
					Log.w("taltatia.Mortar.Exception", "Timeout when doing " + requestType + " with url: "+ url);				
					Log.w("taltatia.Mortar.Exception", getExceptionString(e,true));
					Result = new byte[0];
					IsFinished = true;
				}
				catch (MyWillOutOfDiskException e) {
					Log.w("taltatia.Mortar.Exception", "Exception thrown doing " + requestType + " from url: " + url);	
					Log.w("taltatia.Mortar.Exception", getExceptionString(e,true));

					Result = new byte[0];
					IsFinished = true;
					OutOfDisk = true;
				}
				catch (OutOfMemoryError e)
				{
					Log.w("taltatia.Mortar.Exception", "Exception thrown doing " + requestType + " from url: " + url);	
					Log.w("taltatia.Mortar.Exception", getExceptionString(e,true));

					Result = new byte[0];
					IsFinished = true;
					OutOfMemory = true;
				}
				catch (Exception e)
				{
					Log.w("taltatia.Mortar.Exception", "Exception thrown doing " + requestType + " from url: " + url);	
					Log.w("taltatia.Mortar.Exception", getExceptionString(e,true));

					Result = new byte[0];
					IsFinished = true;
				}
				finally
				{
					if( conn != null )
						conn.disconnect();
				}
				
			};
		 
		};
		
		requestThread.start();
	}
	
	/**
	 * Produces the class name, message, optional stack trace and then each cause, with every cause
	 * level indented one more tab. A cause adds "caused by: " followed by its class name, then
	 * "\tmessage: ...".
	 */
	public static String getExceptionString(Throwable throwable, boolean withStackTrace) {
	    StringBuffer buffer = new StringBuffer();
	    getExceptionString_Internal(throwable, withStackTrace, "", "\t", buffer);
	    return buffer.toString();
	}

	protected static void getExceptionString_Internal(Throwable throwable, boolean withStackTrace, 
	                String indent, String lineSeparator, StringBuffer buffer) {        
	    // Write the exception class name
	    buffer.append(throwable.getClass().getName()).append("\n");
	    
	    // Write the exception's message
	    buffer.append(indent);
	    buffer.append("message: " + throwable.getMessage()).append("\n");            
	    
	    // Write the stack trace
	    if(withStackTrace) {
	        // Write the stack trace produced by the std means as a msg. param
	        buffer.append(indent);
	        buffer.append("stack trace:").append("\n");
	        
	        final StackTraceElement[] trace = throwable.getStackTrace();
	        for(int i = 0; i < trace.length; i++) {
	            buffer.append(indent);
	            buffer.append(lineSeparator);
	            buffer.append("at ");
	            buffer.append(trace[i].toString());
	            buffer.append("\n");
	        }        
	    }
	    
	    // Check the cause
	    final Throwable cause = throwable.getCause();
	    if(cause != null) {
	        buffer.append(indent);
	        buffer.append("caused by: ");        
	        // The separator is added to the indent on each recursion, so the nth cause's lines
	        // start with n tabs.
	        getExceptionString_Internal(cause, withStackTrace,
	                        indent + lineSeparator, lineSeparator, buffer);
	        buffer.append("\n");
	    }
	}
}
