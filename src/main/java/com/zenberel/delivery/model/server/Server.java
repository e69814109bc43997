/*
 * Static gateway to the server: helpers turn a method plus flat name/value varargs into a Request,
 * sendRequest(Request) sends it through SharedHTTPClient, and handleHttpResponse turns the reply
 * into a Response. A request with parts goes out as a multipart entity, otherwise as plain params.
 * Both paths add the API version, app version, region, the session header when a user is attached,
 * and the user agent. On an invalid-session reply the code either logs the user out or refreshes
 * the session once and resends the same Request. UI work is posted to the main thread, and
 * exceptions become NO_INTERNET or UNKNOWN_ERROR responses.
 */
package com.zenberel.delivery.model.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Log;
import com.zenberel.utils.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Server
{
	/**
	 * Lets code running on the request thread post logout and message boxes onto the UI thread.
	 */
	private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	private static String userAgent = null;

	public static final String SESSION_HEADER = "X-Dostavista-Session";

	/**
	 * Synchronized lazy build; the result, including the fallback string, is cached after the
	 * first call.
	 */
	public static synchronized String getUserAgent()
	{
		if (userAgent == null)
		{
			try
			{
				Context context = DApplication.getInstance();
				PackageInfo info = context.getPackageManager().getPackageInfo(
						DApplication.getInstance().getPackageName(), 0);
				String versionName = info.versionName + " (" + info.versionCode + ")";
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				String deviceName = manufacturer + " " + model;
				String appName = DApplication.getInstance().getPackageName();
				String osVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
				// With version "1.2", code 12 and release "10" on SDK 29, the middle reads "(1.2
				// (12);10(29);" followed by manufacturer and model.
				userAgent = "dostavista/" + appName + "(" + versionName + ";" + osVersion + ";" + deviceName + ")";
			}
			catch (Exception ex)
			{
				userAgent = "dostavista/unknown android";
			}
		}
		return userAgent;
	}

	public static Response sendImage(Consts.Methods method, String name, byte[] imgData, String... params)
	{
		// Params are flat pairs: name, value, name, value; an odd count is rejected before any
		// request is built.
		if (params.length % 2 != 0)
		{
			throw new IllegalArgumentException("Invalid number of parameters");
		}
		User user = AuthorizationManager.getInstance().getCurrentUser();
		Request request = new Request(method);
		// Without a user no session header is sent.
		if (user != null)
			request.setUser(user);
		for (int i = 0; i < params.length; i += 2)
			request.addParam(params[i], params[i + 1]);
		request.addPart(new Request.BlobPartDescription(name, imgData, "image/jpg", name + ".jpg"));
		// The image part makes sendRequest take the multipart path.
		return sendRequest(request);
	}

	public static Response sendRequest(Consts.Methods method, boolean attachSession, String... params)
	{
		Response response = null;
		if (attachSession)
		{
			User user = AuthorizationManager.getInstance().getCurrentUser();
			// When a session is required but nobody is logged in, INVALID_SESSION is returned
			// without any network call.
			if (user == null)
			{
				response = new Response(Consts.Errors.INVALID_SESSION);
			}
			else
			{
				response = sendRequest("GET", method, user, false, params);
			}
		}
		else
		{
			response = sendRequest("GET", method, null, false, params);
		}
		return response;
	}

	public static Response sendRequest(Consts.Methods method, User user, String... params)
	{
		return sendRequest("GET", method, user, false, params);
	}

	public static Response postRequest(Consts.Methods method, User user, String... params)
	{
		return sendRequest("POST", method, user, false, params);
	}

	public static Response sendRequest(String httpMethod, Consts.Methods method, User user, boolean doNotRetry,
			List<String> params)
	{
		if (params.size() % 2 != 0)
			throw new IllegalArgumentException("Invalid number of parameters");

		Request request = new Request(method);
		request.setHttpMethod(httpMethod);
		if (user != null)
			request.setUser(user);
		for (int i = 0; i < params.size(); i += 2)
			request.addParam(params.get(i), params.get(i + 1));
		return sendRequest(request);
	}

	public static Response sendRequest(String httpMethod, Consts.Methods method, User user, boolean doNotRetry,
			String... params)
	{
		// Copies the varargs so the List overload does the pairing and building.
		List<String> paramsList = new ArrayList<String>();
		for (int i = 0; i < params.length; i++)
		{
			paramsList.add(params[i]);
		}
		return sendRequest(httpMethod, method, user, doNotRetry, paramsList);
	}

	public static Response sendRequest(Request request)
	{
		Response response = null;

		String session = null;
		// The session is captured now so refreshSession can later tell whether another thread has
		// already replaced it.
		if (request.getUser() != null)
			session = request.getUser().getSession();

		request.printToLogcat(session);

		try
		{
			// Any part forces the multipart path; param-only requests use
			// SharedHTTPClient.execute, which receives the request with its verb.
			if (request.getParts().size() > 0)
			{
				HttpResponse httpResponse;

				List<NameValuePair> headers = new ArrayList<NameValuePair>();
				if (session != null)
				{
					headers.add(new BasicNameValuePair(SESSION_HEADER, session));
				}
				headers.add(new BasicNameValuePair("user-agent", getUserAgent()));

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// v, av and region_id are added before the caller's params.
				entity.addPart("v", new StringBody(Consts.API_VERSION, Charset.defaultCharset()));
				entity.addPart("av",
						new StringBody(String.valueOf(Consts.APP_VERSION), Charset.defaultCharset()));
				if (request.getRegion() != null)
					entity.addPart("region_id",
							new StringBody(Integer.toString(request.getRegion().getId()), Charset.defaultCharset()));

				for (NameValuePair param : request.getParams())
				{
					// Null or empty values are skipped on the multipart path only; the plain path
					// sends every param.
					if (!TextUtils.isEmpty(param.getValue()) && param.getValue() != null)
						entity.addPart(param.getName(),
								new StringBody(param.getValue(), Charset.defaultCharset()));
				}

				for (Request.PartDescription part : request.getParts())
				{
					entity.addPart(part.name, part.toContentBody());
				}

				// Now we have multipart entity that contains all desired parts

				httpResponse = SharedHTTPClient.executePostMultipart(request, headers, entity);

				response = handleHttpResponse(request, httpResponse, session);
			}
			else
			{
				HttpResponse httpResponse;

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				List<NameValuePair> headers = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("v", Consts.API_VERSION));
				params.add(new BasicNameValuePair("av", String.valueOf(Consts.APP_VERSION)));

				if (request.getRegion() != null)
					params.add(new BasicNameValuePair("region_id", Integer.toString(request.getRegion().getId())));

				if (session != null)
				{
					headers.add(new BasicNameValuePair(SESSION_HEADER, session));
				}
				headers.add(new BasicNameValuePair("user-agent", getUserAgent()));

				for (NameValuePair param : request.getParams())
					params.add(param);

				httpResponse = SharedHTTPClient.execute(request, params, headers);
				response = handleHttpResponse(request, httpResponse, session);
			}
		}
		catch (Exception ex)
		{
			// Build, send and parse failures, including those rethrown by handleHttpResponse, end
			// here; a connectivity check picks the error returned.
			Log.e("[" + request.getTag() + "] Cannot execute request", ex);
			if (!Utils.isInternetAvailable(DApplication.getInstance()))
				response = new Response(Consts.Errors.NO_INTERNET);
			else
				response = new Response(Consts.Errors.UNKNOWN_ERROR);
		}
		return response;
	}

	private static Response handleHttpResponse(final Request request, HttpResponse response, String session)
			throws Exception
	{
		Response finalResponse = null;
		// Only 2xx replies are parsed; a null reply or any other status yields UNKNOWN_ERROR.
		if (response != null && response.getStatusCode() >= 200 && response.getStatusCode() < 300)
		{
			final String jsonStr = response.getResponseString();

			Log.d("[" + request.getTag() + "] Server responede with data:");
			Log.logLongText(jsonStr);

			try
			{
				// The first character picks the JSON type: "{" object, "[" array; anything else
				// throws and ends in sendRequest's catch.
				if (jsonStr.startsWith("{"))
				{
					final JSONObject json = new JSONObject(jsonStr);
					if (json.has("error_code"))
					{
						JSONArray arr = json.getJSONArray("error_code");
						List<Consts.Errors> errorsList = new ArrayList<Consts.Errors>();
						// The one error_message is set on every code, e.g. codes [1, 2] with
						// message "x" give two errors both carrying "x".
						for (int i = 0; i < arr.length(); ++i)
						{
							Consts.Errors errors = Consts.Errors.fromCode(arr.getInt(i));
							if (json.has("error_message"))
							{
								errors.setMessage(json.getString("error_message"));
								Log.d("Errors message ", errors.getMessage());
							}
							errorsList.add(errors);
						}
						finalResponse = new Response(errorsList);
					}
					else
					{
						finalResponse = new Response(json);
					}
				}
				else if (jsonStr.startsWith("["))
				{
					JSONArray array = new JSONArray(jsonStr);
					finalResponse = new Response(array);
				}
				else
				{
					throw new IllegalArgumentException("Unknown json type: " + jsonStr);
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}

			if (finalResponse.containsError(Consts.Errors.INVALID_SESSION))
			{
				// Both codes together mean the session was taken elsewhere: no refresh; the logout
				// is posted only if the request's user is still current, and the error response is
				// returned.
				if (finalResponse.containsError(Consts.Errors.LOGGED_ON_ANOTHER_DEVICE))
				{
					mainThreadHandler.post(new Runnable()
					{
						public void run()
						{
							if (request.getUser() == AuthorizationManager.getInstance().getCurrentUser())
							{
								AuthorizationManager.getInstance().logout();
								MessageBox.show(R.string.warning, R.string.error_logged_on_another_device);
							}
						}
					});
				}
				else
				{
					// Trace: first reply invalid, refresh succeeds, doNotRetry becomes true and
					// the request is resent with the user's new session; if that reply is invalid
					// too, isDoNotRetry yields UNKNOWN_ERROR.
					if (refreshSession(session, request.getUser()))
					{
						if (request.isDoNotRetry())
						{
							finalResponse = new Response(Consts.Errors.UNKNOWN_ERROR);
						}
						else
						{
							request.setDoNotRetry(true);
							finalResponse = sendRequest(request);
						}
					}
					else
					{
						finalResponse = new Response(Consts.Errors.UNKNOWN_ERROR);
					}
				}
			}
		}
		else
		{
			if (response == null)
				Log.d("[" + request.getTag() + "] Server dropped connection without response");
			else
				Log.d("[" + request.getTag() + "] Server responded with status code " + response.getStatusCode());
			// A 403 body is logged before returning UNKNOWN_ERROR.
			if (response != null && response.getStatusCode() == 403)
			{
				Log.logLongText(response.getResponseString());

				StringBuilder headers = new StringBuilder();
				Log.d("[" + request.getTag() + "] Headers: " + headers.toString());
			}

			finalResponse = new Response(Consts.Errors.UNKNOWN_ERROR);
		}

		return finalResponse;
	}

	/**
	 * Synchronized so requests failing with the same expired session refresh it once; later
	 * callers see a changed session and return true to resend.
	 */
	private static synchronized boolean refreshSession(String session, final User user)
	{
		boolean result = true;

		// When the user's session differs from the one sent, another refresh already happened and
		// true is returned without logging in.
		if (user.getSession().equals(session))
		{
			Log.i("Session expired");
			try
			{
				Response response;
				// An empty phone means email/password login; otherwise quick auth sends the phone
				// in server form with the stored password as code, both without a session header
				// and masked in the log.
				if (TextUtils.isEmpty(user.getPhone()))
					response = sendRequest(Consts.Methods.AUTHORIZATION, false, "email", user.getEmail(),
							"password", user.getPassword());
				else
					response = sendRequest(Consts.Methods.QUICK_AUTH, false, "phone", LocaleFactory.getInstance()
							.getPhoneUtils().toServerForm(user.getPhone()), "code", user.getPassword());
				if (response.isSuccessful())
				{
					String newSession = response.getJsonObject().getString("session");
					// The new session is stored on the same User object the request holds, so the
					// resend sends it.
					user.setSession(newSession);
					Log.i("Session refreshed");
				}
				else
				{
					// Only INCORRECT_CREDENTIALS logs the user out, and only if that user is still
					// current; other failures just return false.
					if (response.getError() == Consts.Errors.INCORRECT_CREDENTIALS)
					{
						mainThreadHandler.post(new Runnable()
						{
							public void run()
							{
								if (AuthorizationManager.getInstance().getCurrentUser() == user)
								{
									AuthorizationManager.getInstance().logout();
									MessageBox.show(R.string.error, R.string.error_session,
											Icon.WARNING);
								}
							}
						});
					}
					Log.w("Session can not be refreshed");
					result = false;
				}
			}
			catch (Exception ex)
			{
				// Any exception during login or reading the session yields false.
				Log.w("Session can not be refreshed", ex);
				result = false;
			}
		}
		return result;
	}
}
