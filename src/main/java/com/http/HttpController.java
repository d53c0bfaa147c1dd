/*
 * Builds and runs Apache HttpClient requests. requestUrl maps a method name onto GET, with
 * parameters in the query string, or onto POST, DELETE and PUT, with parameters as a UTF-8 JSON
 * body; it then adds headers and returns the unread response. requestString posts a string and
 * checks a JSON status field, and uploadFile sends one multipart file part. download and
 * getInputStreamFromFile read a whole body or file into memory. requestUrl and requestString each
 * build a fresh client through getNewHttpClient and store it in the static httpClient field, which
 * every such call replaces.
 */
package com.http;

import android.content.Context;
import android.util.Log;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpController {
    /**
     * Holds the client of the most recent requestUrl or requestString call; each of those calls
     * reassigns it.
     */
    private static HttpClient httpClient;
    /**
     * Reassigned by every getNewHttpClient call, which builds its returned client from this same
     * object.
     */
    private static HttpParams httpParams;
    private static final String tag = "HttpController";

	/**
     * 想要响应接口
     *
     * @param url
     * @param requestMethod
     *            http请求类型
     * @param parameters
     *            url或body请求参数
     * @param headerParams
     *            请求头
     * @return 服务器响应
     */
    public static HttpResponse requestUrl(String url, String requestMethod,
			HttpParameters parameters, Map<String, String> headerParams) throws HttpException {
		// A null parameters object becomes an empty one, so the toUrl and toJSONObject calls below
		// always have an object to serialize.
		if (parameters == null){
			parameters = new HttpParameters();
		}
		httpClient = getNewHttpClient();
		try {
			HttpUriRequest httpUriRequest = null;
			if ("GET".equals(requestMethod)) {
				// The query string is appended after a literal '?', which is added even when toUrl
				// returns an empty string.
				httpUriRequest = new HttpGet(url + "?"
						+ parameters.toUrl());
				SDKLog.d(url+ parameters.toUrl());
			} else if ("POST".equals(requestMethod)) {
				httpUriRequest = new HttpPost(url);
				JSONObject json = parameters.toJSONObject();
				((HttpEntityEnclosingRequestBase) httpUriRequest)
						.setEntity(new StringEntity(json.toString(),"UTF-8"));
				SDKLog.d(url + json.toString());
			} else if("DELETE".equals(requestMethod)){
				// GizHttpDelete is cast to HttpEntityEnclosingRequestBase so that DELETE carries
				// the same JSON body as POST and PUT.
				httpUriRequest = new GizHttpDelete(url);
				JSONObject json = parameters.toJSONObject();
				((HttpEntityEnclosingRequestBase) httpUriRequest)
						.setEntity(new StringEntity(json.toString(),"UTF-8"));
				SDKLog.d(url + json.toString());
			}else if ("PUT".equals(requestMethod)){
				httpUriRequest = new HttpPut(url);
				JSONObject json = parameters.toJSONObject();
				((HttpEntityEnclosingRequestBase) httpUriRequest)
						.setEntity(new StringEntity(json.toString(),"UTF-8"));
				SDKLog.d(url + json.toString());
			}
            // Each map entry becomes a header, and setHeader replaces any earlier header of the
            // same name; a null map throws inside the try and surfaces as HttpException.
            for (String key : headerParams.keySet()) {
                httpUriRequest.setHeader(key, headerParams.get(key));
                SDKLog.d("header:" + key + " " + headerParams.get(key));
            }
			// Registers https on port 443 with the default SSL socket factory in the fresh
			// client's scheme registry before the request runs.
			httpClient.getConnectionManager().getSchemeRegistry().register(
					new Scheme("https", SSLSocketFactory.getSocketFactory(),
							443));
			// The response is returned as is: the caller must consume its entity, and no status
			// code is turned into an exception here.
			HttpResponse response = httpClient.execute(httpUriRequest);
			return response;
		} catch (Exception e) {
			throw new HttpException(e);
		}
	}
	
	/**
	 * Posts entityString as a UTF-8 body and returns the raw response text, throwing HttpException
	 * when that text parses as JSON whose status is not 1.
	 */
	public static String requestString(String url, String entityString, String requestMethod) throws HttpException {

		httpClient = getNewHttpClient();

		try {
			HttpUriRequest httpUriRequest = null;
			if ("GET".equals(requestMethod)) {

			} else if ("POST".equals(requestMethod)) {
				httpUriRequest = new HttpPost(url);
				((HttpEntityEnclosingRequestBase) httpUriRequest)
						.setEntity(new StringEntity(entityString, "UTF-8"));
			}

			HttpResponse execute = httpClient.execute(httpUriRequest);
			String result = "";
			result = EntityUtils.toString(execute.getEntity(), "UTF-8");
			System.out.println(result + "result");
			// Parsing is best effort: a body that is not JSON, or that lacks status or message,
			// only logs the JSONException and is still returned.
			try {
				JSONObject resultJson = new JSONObject(result);
				if (resultJson.getInt("status") != 1) {
					// The server message goes through CharsetHandle.toUrlEncode with UTF-8, and
					// the status becomes the exception's code; for example, status 0 throws with
					// code 0.
					throw new HttpException(CharsetHandle.toUrlEncode(
							resultJson.getString("message"), "UTF-8"),
							resultJson.getInt("status"));
				}
			} catch (JSONException e) {
				Log.e(tag, e.toString());
			}

			return result;
		} catch (IOException e1) {
			throw new HttpException(e1);
		}
	}
	/**
	 * Creates a new DefaultHttpClient on each call, with 20000 ms connect and read timeouts, an
	 * 8192-byte socket buffer, redirect following and a fixed desktop-browser user agent.
	 */
	static HttpClient getNewHttpClient() {

		// 设置连接超时和 Socket 超时
		httpParams = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams,
				timeoutSocket);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setRedirecting(httpParams, true);
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		
		return new DefaultHttpClient(httpParams);
	}
	/**
	 * 上传文件至Server的方法
	 * @param actionUrl
	 * @param file
	 * @return 返回响应的内容
	 * @throws HttpException 
	 */
	public static String uploadFile(String actionUrl, File file) throws HttpException, Exception
    {   
		// This check only logs and does not return, so a null argument still reaches the request
		// construction below.
		if(actionUrl == null || file == null){
			Log.e(tag, "upoadfile not found");
		}
		HttpResponse response = null;
		// Uses a plain DefaultHttpClient, so the timeouts and user agent from getNewHttpClient do
		// not apply to uploads.
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(actionUrl);
        try {
            MultipartEntity mpEntity = new MultipartEntity();   
            ContentBody cbFile = new FileBody(file);
            // The file travels as a single multipart part named "file1".
            mpEntity.addPart("file1", cbFile);
            httppost.setEntity(mpEntity);
            response = httpclient.execute(httppost);
        }
        catch (Exception e) {
            throw new HttpException(e);
        }
        // Only status 200 returns the body; any other status returns the status line text, such as
        // the protocol, code and reason phrase, instead of throwing.
        if (response != null && response.getStatusLine().getStatusCode() == 200)
        {
        	Log.d("r-base.net", MessageFormat.format("upload xml success! url = [{0}],file size = [{1}]", actionUrl, file.length()));
            return EntityUtils.toString(response.getEntity());
        }
        return response.getStatusLine().toString(); 
    }
	/**
	 * 从指定路径获取文件内容
	 * @param filePath
	 * @return
	 */
	public static InputStream getInputStreamFromFile(String filePath, Context context) throws Exception {
		// Reads the whole file into memory in 1024-byte chunks and returns it as a
		// ByteArrayInputStream, so the returned stream no longer depends on the file; context is
		// not used.
		InputStream is = null;
		Log.i("home", filePath);
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = fis.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		byte[] byteArray = bos.toByteArray();
		// 为了测试,日志打印字节数组内容
		Log.i("home", new String(byteArray));
		is = new ByteArrayInputStream(byteArray);
		bos.close();
		fis.close();
		return is;
	}
	/**
	 * Fetches url with a plain DefaultHttpClient and returns the whole body as bytes, or null when
	 * any exception occurs; the status code is not checked.
	 */
	public static byte[] download(String url){
		InputStream in = null;
		byte[] zz = null;
		try {
	        //创建获取下载文件内容的请求
			HttpClient httpClient=new DefaultHttpClient();
	        HttpGet httpGet=new HttpGet(url);
	        //执行请求获取下载文件的内容
	        HttpResponse response=httpClient.execute(httpGet);
	        //获取实体
	        HttpEntity entity=response.getEntity();
	        in=entity.getContent();
	        // Starts empty so that byteMerger can grow it, and each merge copies everything read
	        // so far into a new array.
	        byte[] b= new byte[0];
	        byte[] buffer = new byte[1024];
	        int len;
	        while((len = in.read(buffer))!=-1){
	        	// Each read appends exactly len bytes: a short read is first copied into a
	        	// len-sized array, while a full read appends the buffer itself. For example, reads
	        	// of 1024 and then 300 bytes give a 1324-byte result.
	        	if(len < buffer.length){
		        	byte[] temp = new byte[len];
		        	System.arraycopy(buffer, 0, temp, 0, len);
		        	b = byteMerger(b, temp);
	        	}
	        	else
	        		b = byteMerger(b, buffer);
	        }
        	in.close();
	        zz = b;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return zz;
	}
	/**
	 * Returns a new array holding bt1 followed by bt2; for example, lengths 3 and 2 give length 5
	 * with bt2 starting at index 3, and neither input changes.
	 */
	public static byte[] byteMerger(byte[] bt1, byte[] bt2){
	     byte[] bt3 = new byte[bt1.length+bt2.length];
	     System.arraycopy(bt1, 0, bt3, 0, bt1.length);
	     System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
	    return bt3;
	}
}
