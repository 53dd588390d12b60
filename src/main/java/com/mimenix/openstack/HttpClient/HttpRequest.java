/*
 * Sends GET, HEAD, DELETE, POST and PUT requests through one Apache HttpClient, with
 * caller-supplied headers. Each returns the response body as a string, except HEAD, which returns
 * the response headers. Every public method follows the same order: copy the header map onto the
 * request, execute it, read the result, then call finalWork. Since finalWork runs on both the
 * normal and the caught-exception paths, an instance serves a single request. HTTP error statuses
 * do not throw: their body is returned like any other, and only HEAD turns a non-200 status into
 * null.
 */
package com.mimenix.openstack.HttpClient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;

// A call that cannot reach the server, or whose exchange fails, throws
// UncheckedIOException instead of answering null.
public class HttpRequest {
	/**
	 * Shared by every method of the instance until the first call's finalWork shuts its manager
	 * down; nothing recreates it.
	 */
	private DefaultHttpClient httpclient = new DefaultHttpClient(
			new ThreadSafeClientConnManager());

	public String httpGet(String url, Map<String, String> headers) {
		HttpGet httpget = new HttpGet(url);
		// A null map adds no headers; it is not an error.
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httpget.addHeader(entry.getKey(), entry.getValue());
			}
		}
		String result;
		try {
			HttpResponse response = httpclient.execute(httpget);

			HttpEntity entity = response.getEntity();

			// Both branches read the body, so a 404 or 500 response yields its error text exactly
			// as a 200 yields its payload. Null comes back only when the response has no entity.
			if (entity != null) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					result = EntityUtils.toString(entity);
				} else {
					result = EntityUtils.toString(entity);
				}
			} else {
				result = null;
			}

			// Must follow EntityUtils.toString, which consumes the body stream from the connection
			// that shutdown closes.
			finalWork();

		} catch (UnsupportedEncodingException ex) {
			// UnsupportedEncodingException and ClientProtocolException are IOException subclasses,
			// so they have to be caught before IOException; all three handlers act the same way.
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		}
		return result;
	}

	public String[] httpHead(String url, Map<String, String> headers) {
		String[] result = null;
		HttpHead httphead = new HttpHead(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httphead.addHeader(entry.getKey(), entry.getValue());
			}
		}
		try {
			HttpResponse response = httpclient.execute(httphead);
			// Any status other than 200, including 204, returns null instead of throwing.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				finalWork();
				return null;
			}
			Header[] header = response.getAllHeaders();
			result = new String[header.length];
			for(int i=0;i<header.length;i++){
				// Each element is the header in Name: value form, e.g. Content-Length: 512.
				result[i] = header[i].toString();
			}
			finalWork();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		}
		
		return result;
	}

	public String httpDelete(String url, Map<String, String> headers) {
		HttpDelete delete = new HttpDelete(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				delete.addHeader(entry.getKey(), entry.getValue());
			}
		}
		String result;
		try {
			HttpResponse response = httpclient.execute(delete);
			HttpEntity entity = response.getEntity();
			// A 204 status is checked before the entity, so it yields null even if an entity
			// object is present. Other statuses are read as in httpGet.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				result = null;
			} else if (entity != null) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					result = EntityUtils.toString(entity);
				} else {
					result = EntityUtils.toString(entity);
				}
			} else {
				result = null;
			}
			finalWork();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		}

		return result;
	}

	public String httpPost(String url, String json, Map<String, String> headers) {
		HttpPost httppost = new HttpPost(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httppost.addHeader(entry.getKey(), entry.getValue());
			}
		}
		String result;
		try {
			// Sets the body as the JSON text encoded in UTF-8, with Content-Type application/json.
			// The charset handling is where UnsupportedEncodingException can arise.
			httppost.setEntity(new StringEntity(json, "application/json",
					"UTF-8"));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					result = EntityUtils.toString(entity);
				} else {
					result = EntityUtils.toString(entity);
				}
			} else {
				result = null;
			}
			finalWork();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		}

		return result;
	}

	// Posts the contents of a file, as they are on disk
	public String httpPost(String url, File file, Map<String, String> headers) {
		HttpPost httppost = new HttpPost(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httppost.addHeader(entry.getKey(), entry.getValue());
			}
		}
		String result;
		try {
			// A missing or unreadable file shows up as an IOException while the request is
			// executed, which the single catch below handles.
			httppost.setEntity(new FileEntity(file));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// No status check here; the body of any status is returned, the same result the other
			// methods reach through their identical branches.
			result = entity != null ? EntityUtils.toString(entity) : null;
			finalWork();
		} catch (IOException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		}
		return result;
	}

	public String httpPut(String url, String json, Map<String, String> headers) {
		HttpPut httpput = new HttpPut(url);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httpput.addHeader(entry.getKey(), entry.getValue());
			}
		}
		// Every path below either assigns this or throws, so the initial null is never what gets
		// returned.
		String result = null;

		try {
			httpput.setEntity(new StringEntity(json, "application/json",
					"UTF-8"));
			HttpResponse response = httpclient.execute(httpput);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					result = EntityUtils.toString(entity);
				} else {
					result = EntityUtils.toString(entity);
				}
			} else {
				result = null;
			}
			finalWork();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		} catch (IOException ex) {
			ex.printStackTrace();
			finalWork();
			throw new UncheckedIOException(ex);
		}
		return result;
	}

	// Shuts down the connection manager; this client is not usable afterwards
	private void finalWork() {
		httpclient.getConnectionManager().shutdown();
	}
}
