/*
 * Sends one form-encoded POST and hands the result to a CommunicationProvider. The constructor
 * stores the provider, a request type, the parameters and either a URL or a ready connection. send
 * then adds fixed parameters, opens or reuses the connection, has the provider encode the body,
 * writes it, and reads the reply through the provider. The reply goes to handleResponse together
 * with a map of request details. Failures inside send are not thrown but reported through
 * provider.handleError with the request type.
 */
package com.quateren.aotp.lib.network;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class PostRequestTask {
	private int type;
	private String url;
	private Hashtable requestParams;
	private CommunicationProvider provider;
	private URLConnection connection;

	public PostRequestTask(CommunicationProvider provider, int type,
			String url, Hashtable requestParams, HttpURLConnection connection) {
		this.provider = provider;
		this.connection = null;
		// A supplied connection's URL takes precedence over the url argument, so the url field
		// names the address actually contacted and is what the response map reports.
		this.url = connection != null ? connection.getURL().toString()
				: url;
		this.requestParams = requestParams;
		this.type = type;
		this.connection = connection;
	}
	
	public final void send() {
        DataOutputStream outputStream = null;
        try {
            String lang = Locale.getDefault().getLanguage();
            // These entries are written into the caller's own Hashtable, so the caller sees lang,
            // reqid and version afterwards.
            requestParams.put("lang", lang);
            requestParams.put("reqid", "1");
            requestParams.put("version", "2.0");
            String sURL = this.url;
            if (this.connection == null)
            {
                URL newurl = new URL(sURL);
                CommunicationProvider.log("Connecting to url " + sURL);
                
                if(sURL.trim().toLowerCase().startsWith("https"))
                {
                    this.connection = (HttpsURLConnection) newurl.openConnection();
                    // On API level 19 and below, sockets come from TlsSocketFactory. Its
                    // constructor can throw, which lands in the generic catch with code 1.
                    if (Build.VERSION.SDK_INT <=19)
                        ((HttpsURLConnection)this.connection).setSSLSocketFactory(new TlsSocketFactory());
                    ((HttpsURLConnection)this.connection).setRequestMethod("POST");
                }
                else
                {
                    this.connection = (HttpURLConnection) newurl.openConnection();
                    ((HttpURLConnection)this.connection).setRequestMethod("POST");
                }
                // The 60-second timeouts apply only to connections opened here; a passed-in
                // connection keeps its own settings.
                this.connection.setConnectTimeout(60000);
                this.connection.setReadTimeout(60000);
            }
            else {
                CommunicationProvider.log("Connecting using passed in conneciton- url "
                    + this.connection.getURL().toString());
            }

            // These properties must be set before getOutputStream, because requesting the output
            // stream connects.
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("Accept-Charset", "UTF-8");
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"
                    + ";charset=" + "UTF-8");
            this.connection.setRequestProperty("Connection","close");

            String reqString = provider.getPOSTData(requestParams);
            this.connection.setRequestProperty("Content-Length", "" + reqString.length());
            
            outputStream = new DataOutputStream(this.connection.getOutputStream ());
            outputStream.writeBytes(reqString);
            outputStream.flush ();
            // Nulling the stream after the explicit close stops the finally block from closing it
            // again.
            outputStream.close ();
            outputStream = null;
			
            // getResponseCode sends the request and reads the status line before getConectionData
            // reads the body.
            if (this.connection instanceof HttpsURLConnection)
                CommunicationProvider.log("reponse code: " + ((HttpsURLConnection)this.connection).getResponseCode());
            else
                CommunicationProvider.log("reponse code: " + ((HttpURLConnection)this.connection).getResponseCode());
            String responseString = provider.getConectionData(this.connection);
			
            CommunicationProvider.log("response string: " + responseString);
			
            Map responseParams = new HashMap();
            responseParams.put("type", "" + this.type);
            responseParams.put("url", this.url);
            // activationcode is copied from the request's code parameter and may be null, which
            // HashMap accepts.
            responseParams.put("activationcode", this.requestParams.get("code"));
            responseParams.put("reqparams", this.requestParams);

            provider.handleResponse(responseParams, responseString);
			
        } catch (SocketTimeoutException se) {
        	CommunicationProvider.log("Caught SocketTimeout: " + se.toString());
        	provider.handleError(type, QuaterenOTPCommException.create(21));
        } catch (IOException ioe) {
        	CommunicationProvider.log("Caught IOException: " + ioe.toString());
        	provider.handleError(type, QuaterenOTPCommException.create(20));
        } catch (Exception e) {
        	CommunicationProvider.log("Caught Generic Exception: " + e.toString());
        	provider.handleError(type, QuaterenOTPCommException.create(1));
        }
        finally {
            // The stream is still non-null only when writing failed before the explicit close;
            // errors from this close are ignored.
            try{
                if(outputStream != null)
                    outputStream.close();
            }catch (Exception e ) {}
        }
    }

}
