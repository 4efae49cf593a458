/*
 * Sends HTTP requests with the Apache HttpClient and returns the response body as text. Every
 * public entry point funnels into request, which builds a GET with a query string, a POST with a
 * URL-encoded or multipart body, or a DELETE. It runs the request on a client made fresh for that
 * call and shuts the client down afterwards. Status 200 returns the body; any other status, and
 * every I/O failure, becomes an ApiException, carrying over the server's JSON error fields when
 * they parse.
 */
package com.veldelin.web;

import android.text.TextUtils;
import android.util.Log;

import com.veldelin.image.ApiException;
import com.veldelin.image.VeldelinApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtil 
{
	/**
	 * Separates the parts of a multipart body and must match the boundary named in the
	 * Content-Type header. It must not occur inside any field value or the file bytes, or the body
	 * is split there.
	 */
	private static final String boundary = "7cd4a6d158c";

	
	/**
	 * Passes no parameters, so the URL is sent unchanged.
	 */
	public static String get(String url) throws ApiException
	{
		return request(url, "GET", null, null, null);
	}
	
	public static String getWithParams(String url, Map<String, String> params) throws ApiException
	{
		return request(url, "GET", params, null, null);
	}
	
	/**
	 * A non-empty filePath makes request send multipart data. With an empty one, the params go as
	 * an ordinary URL-encoded form.
	 */
	public static String post(String url, Map<String, String> params, String fileParamName, String filePath) throws ApiException
	{
		return request(url, "POST", params, fileParamName, filePath);
	}
	
	public static String postForm(String url, Map<String, String> params) throws ApiException
	{
		return request(url, "POST", params, null, null);
	}
	
	/**
	 * Joins key=value pairs with & in the map's iteration order; for example {a=1, b=x y} gives
	 * a=1&b=x+y, and null gives the empty string. The one-argument URLEncoder.encode uses the
	 * platform default charset, unlike toEncodedQuery.
	 */
	public static String toQueryString(Map<String, String> params)
	{
		if(params == null)
			return "";
		StringBuilder ret = new StringBuilder();
		boolean isFirst = true;
		for(String key : params.keySet())
		{
			if(isFirst)
			{
				isFirst = false;
			}
			else
			{
				ret.append("&");
			}
			ret.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(params.get(key)));
		}
		return ret.toString();
	}
	
	/**
	 * params are used only by GET and POST, and the file arguments only by POST.
	 */
	public static String request(String url, String method,
			Map<String, String> params, String fileParamName, String filePath) throws ApiException {
		HttpClient client = createHttpClient();
		try {
			
			HttpRequestBase request = null;
			
			if(method.equals("GET"))
			{
				String getUrl = url;
				if(params != null)
				{
					// An empty but non-null map still appends the question mark, because
					// toQueryString returns the empty string for it.
					getUrl = url + "?" + toQueryString(params);
				}
				request = new HttpGet(getUrl);
			}
			else if(method.equals("POST"))
			{
				request = new HttpPost(url);
				
				byte[] entityBytes = null;
				
				// The whole body, including any file, is built in memory and sent as one byte
				// array. The 50 KB figure is only the starting capacity.
				ByteArrayOutputStream ostream = new ByteArrayOutputStream(1024 * 50);
				
				//Post file
				if(!TextUtils.isEmpty(filePath))
				{
					// Multipart order is every form field first, then the single file part, which
					// also writes the closing boundary.
					writeFormFields(ostream, params);
					request.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
					writeFilePart(ostream, fileParamName, filePath);
				}
				else
				{
					request.setHeader("Content-Type", "application/x-www-form-urlencoded");
					// toEncodedQuery returns the empty string for a null or empty map, so the body
					// is then empty.
					ostream.write(toEncodedQuery(params).getBytes("UTF-8"));
				}
				
				entityBytes = ostream.toByteArray();
				ostream.close();
				
				((HttpPost)request).setEntity(new ByteArrayEntity(entityBytes));
			}
			else if(method.equals("DELETE"))
			{
				request = new HttpDelete(url);
			}
			
			request.setHeader("User-Agent", "VeldelinAndroidClient");
			
			HttpResponse response = client.execute(request);
			
			// Only exactly 200 counts as success; other 2xx codes go through the error path too.
			if (response.getStatusLine().getStatusCode() == 200) {
				return readBody(response);
			} else {
				String error = readBody(response);
				int error_code = 0;
				String error_message = null;
				// The fields are read in order, so a body with error but no error_code keeps the
				// message with code 0. A body that is not JSON keeps code 0 and a null message.
				try {
					JSONObject json = new JSONObject(error);
					error_message = json.getString("error");
					error_code = json.getInt("error_code");

					Log.e("WebUtil", "Got a error response: code = " + error_code + "; msg = " + error_message);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				throw new ApiException(error_code, error_message);
			}
		} catch (IOException e) {
			// I/O failures and JVM Errors raised while sending both become code 5003.
			throw new ApiException(5003, e);
		} catch (Error e) {
			throw new ApiException(5003, e);
		} finally {
			// Each request has its own client, so its connections are closed here.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Fits a TLS SSLContext into the Apache socket factory interface. The overrides create sockets
	 * from sslContext, not from the context the superclass built from the truststore.
	 */
	public static class TlsSocketFactory extends SSLSocketFactory {
		/**
		 * Initialised before the constructor body runs, so a NoSuchAlgorithmException from it
		 * surfaces through the constructor's throws clause.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TlsSocketFactory(KeyStore truststore)
				throws KeyManagementException, KeyStoreException,
				NoSuchAlgorithmException, UnrecoverableKeyException {
			super(truststore);

			// Server certificates are checked against the platform's trusted authorities
			TrustManagerFactory trustFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init((KeyStore) null);

			// With no key managers, no client certificate is offered; a null random source means
			// the default one is used.
			sslContext.init(null, trustFactory.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Layers TLS over an already connected socket, then checks the host name against the
			// server certificate. The verifier throws on a mismatch, so an unverified socket is
			// never returned.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}
	}

	/**
	 * Builds a client with http on port 80, https on port 443, a thread-safe connection manager
	 * and the UTF-8 content charset, then lets the application apply its proxy. Any exception
	 * during setup falls back to a bare DefaultHttpClient without these settings or the proxy.
	 */
	public static HttpClient createHttpClient() {
		HttpClient ret = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with null creates an empty store, which only serves the superclass
			// constructor.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			// These calls change the same params object the client is built with, replacing the
			// earlier values. The client ends with a 10 s connect timeout and a 15 s read timeout.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			DefaultHttpClient httpclient = new DefaultHttpClient(ccm, params);
			
			VeldelinApplication.applyProxy(httpclient);
			
			ret = httpclient;
		} catch (Exception e) {
			System.out
					.println("Something error when create http client!");
			e.printStackTrace();
			ret = new DefaultHttpClient();
		}

		return ret;
	}

	/**
	 * Reads the whole entity into memory, unwrapping gzip when Content-Encoding mentions it in any
	 * letter case. The bytes become a String in the platform default charset.
	 * IllegalStateException from the entity maps to code 5004, and I/O errors to 5003.
	 */
	private static String readBody(HttpResponse response) throws ApiException {
		HttpEntity entity = response.getEntity();
		try {
			InputStream stream = entity.getContent();

			ByteArrayOutputStream ostream = new ByteArrayOutputStream();

			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null
					&& contentEncoding.getValue().toLowerCase().indexOf("gzip") > -1) {
				stream = new GZIPInputStream(stream);
			}

			byte[] buffer = new byte[512];
			int len = 0;

			while ((len = stream.read(buffer)) != -1) {
				ostream.write(buffer, 0, len);
			}

			return new String(ostream.toByteArray());
		} catch (IllegalStateException e) {
			throw new ApiException(5004, e);
		} catch (IOException e) {
			throw new ApiException(5003, e);
		}
	}

	/**
	 * Writes each field as one part: boundary line, disposition header, blank line, value, then
	 * CRLF. For example, name a with value 1 gives --boundary, the header naming a, an empty line,
	 * and 1. The text uses the platform default charset.
	 */
	private static void writeFormFields(OutputStream ostream,
			Map<String, String> params) throws ApiException {
		for (String parameterName : params.keySet()) {
			StringBuilder sb = new StringBuilder(10);

			sb.setLength(0);
			sb.append("--" + boundary).append("\r\n");
			sb.append(
					"content-disposition: form-data; name=\"" + parameterName
							+ "\"\r\n\r\n").append(params.get(parameterName)).append("\r\n");
			
			byte[] block = sb.toString().getBytes();

			try {
				ostream.write(block);
			} catch (IOException e) {
				throw new ApiException(5003, e);
			}
		}
	}

	/**
	 * Returns all the file's bytes, or null when the file cannot be opened. An empty file gives an
	 * empty array.
	 */
	public static byte[] readFile(File file) {
		int len;

		InputStream istream;
		try {
			istream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			istream = null;
		}

		byte[] ret = null;

		if (null != istream) {
			ByteArrayOutputStream sbufByte = new ByteArrayOutputStream(512);
			byte[] buff = new byte[512];
			try {
				while ((len = istream.read(buff)) >= 0) {
					sbufByte.write(buff, 0, len);
				}
			} catch (IOException e) {
				// A read error gives null, not the part read so far.
				return null;
			} finally {
				try {
					istream.close();
				} catch (IOException e) {
				}
			}

			ret = sbufByte.toByteArray();
		}

		return ret;
	}

	/**
	 * Writes the part header with a fixed file name and content type, then the raw bytes, a CRLF
	 * and the closing boundary with trailing dashes. Because of that closing boundary, it must be
	 * the last part written.
	 */
	private static void writeFilePart(OutputStream ostream,
			String parameterName, String filePath) throws ApiException {
		BufferedInputStream istream = null;
		StringBuilder sb = new StringBuilder();
		sb.append("--" + boundary).append("\r\n");
		sb.append(
				"Content-Disposition: form-data; name=\"" + parameterName
						+ "\"; filename=\"").append("image.jpg").append("\"\r\n");
		String fileContentType = "image/png";
		sb.append("Content-Type: ").append(fileContentType).append("\r\n\r\n");

		byte[] input = sb.toString().getBytes();
		try {
			ostream.write(input);
			byte[] file = readFile(new File(filePath));
			// readFile's null for a missing or unreadable file becomes ApiException 5003, with the
			// path in the message.
			if (file == null)
				throw new ApiException(5003, "Can't read file: " + filePath);
			ostream.write(file);
			ostream.write("\r\n".getBytes());
			ostream.write(("--" + boundary + "--").getBytes());

		} catch (IOException e) {
			throw new ApiException(5003, e);
		} finally {
			try {
				if (null != istream)
					istream.close();
			} catch (IOException e) {
				throw new ApiException(5003, e);
			}
		}
	}
	
	/**
	 * Joins the pairs like toQueryString but encodes them as UTF-8; for example {q=é} gives
	 * q=%C3%A9. A null or empty map gives the empty string.
	 */
	public static String toEncodedQuery(Map<String, String> params)
	{
		if(params == null || params.size() == 0)
		{
			return "";
		}
		StringBuilder ret = new StringBuilder();
		int i = 0;
		for(String key : params.keySet())
		{
			if (0 != i++)
				ret.append("&");
			try
			{
				ret.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(params.get(key), "UTF-8"));
			}
			catch(UnsupportedEncodingException uee)
			{
				//this shouldn't happen
			}
			
		}
		return ret.toString();
	}
}
