/*
 * Holds an Open API reply as an error code, a message and a typed payload. setResponse reads
 * error_code and error_message from the JSON. When error_code is absent, the result is a success
 * and the whole JSON is parsed into the first type argument of type; otherwise the code and
 * message are stored. isSuccess compares code with GIZ_SDK_SUCCESS.
 */
package com.http.openApiRequest.bean;

import android.text.TextUtils;

import com.gizjson.GizSONObject;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.http.BaseData;
import com.http.BaseResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenApiResult<T> extends BaseResult{
	private GizWifiErrorCode code; 
	private String message;
	private T data;
	
	public OpenApiResult() {
		super();
	}

	public OpenApiResult(GizWifiErrorCode code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public GizWifiErrorCode getCode() {
		return code;
	}

	public void setCode(GizWifiErrorCode code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	public String dataName() {
		return "";
	}

	@Override
	public boolean isSuccess() {
		return this.code == GizWifiErrorCode.GIZ_SDK_SUCCESS;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void makeResultBody(String resultBody) {
		// data must already be set, since getClass is called on it, and only a payload whose
		// direct superclass is BaseData receives the body.
		if(this.data.getClass().getSuperclass() == BaseData.class){
			((BaseData)this.data).makeResultBody(resultBody);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setResponse(String json, Type type) {
		if(TextUtils.isEmpty(json)){
			return;
		}
		// -1 stands for a missing error_code, so a server value of -1 is also read as success; a
		// present code with no message keeps the empty message.
		int error_code = -1;
		String error_message = "";
		try {
			JSONObject jsonObject = new JSONObject(json);
			error_code = jsonObject.getInt("error_code");
			error_message = jsonObject.getString("error_message");
		} catch (JSONException e) {
		}
		if(error_code == -1){
			this.code = GizWifiErrorCode.GIZ_SDK_SUCCESS;
			// type must be a ParameterizedType whose first argument is a Class, such as
			// OpenApiResult of some bean class.
			Class<?> actualType = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
			this.data = (T) GizSONObject.parseObject(json, actualType);
			
		}else{
			this.code = GizWifiErrorCode.valueOf(error_code);
			this.message = error_message;
		}
	}
}
