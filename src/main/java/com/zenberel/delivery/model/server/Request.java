/*
 * Holds everything needed for one server call: the API method, plain name/value params, multipart
 * parts, the user whose session is attached, the region, a one-retry flag and the HTTP verb. Parts
 * are PartDescription subclasses that build their Apache ContentBody only when toContentBody is
 * called, and whose toString gives a short log form with a size. Each Request takes a sequential
 * tag from a shared atomic counter so its log lines can be matched. Callers fill it through the
 * public setters and add methods, while package code reads it back through getters and read-only
 * list views.
 */
package com.zenberel.delivery.model.server;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zenberel.delivery.model.Region;
import com.zenberel.delivery.model.User;
import com.zenberel.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class Request
{
	/**
	 * One multipart part; name is the form field name that Server passes to the entity and that
	 * printToLogcat prints before the part's toString.
	 */
	public static abstract class PartDescription
	{
		protected final String name;

		protected PartDescription(String name)
		{
			this.name = name;
		}

		public abstract ContentBody toContentBody();
	}

	public static class BitmapPartDescription extends PartDescription
	{
		private byte[] data;

		/**
		 * The bitmap is compressed to JPEG at quality 80 right away, so the byte array is what
		 * every later toContentBody call reuses.
		 */
		public BitmapPartDescription(String name, Bitmap bitmap)
		{
			super(name);
			ByteArrayOutputStream imageOutput = null;
			boolean success = false;
			try
			{
				imageOutput = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, imageOutput);
				data = imageOutput.toByteArray();
			}
			finally
			{
				// Close failures are ignored because the bytes were already copied out by
				// toByteArray.
				if (!success)
				{
					try
					{
						imageOutput.close();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}

		@Override
		public ContentBody toContentBody()
		{
			// The filename is name plus ".jpeg", e.g. name "photo" gives "photo.jpeg", sent as
			// image/jpg.
			return new ByteArrayBody(data, "image/jpg", name + ".jpeg");
		}

		@Override
		public String toString()
		{
			// For 46080 bytes this gives "[photo.jpeg (45KB)]", since 46080 is at least 3 KB and
			// 46080 / 1024 = 45.
			return "[" + name + ".jpeg " + Request.sizeToString(data.length) + "]";
		}
	}

	public static class FilePartDescription extends PartDescription
	{
		protected File file;

		protected String mimeType;

		public FilePartDescription(String name, File file, String mimeType)
		{
			super(name);
			this.file = file;
			this.mimeType = mimeType;
		}

		@Override
		public ContentBody toContentBody()
		{
			return new FileBody(file, mimeType);
		}

		@Override
		public String toString()
		{
			// The file length is read at log time, so it reflects the file as it is when printed.
			return "[" + name + " " + mimeType + " " + Request.sizeToString(file.length()) + "]";
		}
	}

	public static class TextFilePartDescription extends FilePartDescription
	{

		public TextFilePartDescription(String name, File file)
		{
			super(name, file, "text/plain");
		}

		@Override
		public ContentBody toContentBody()
		{
			// Same file and type as the parent, but the charset argument declares the text as
			// UTF-8.
			return new FileBody(file, mimeType, "UTF-8");
		}
	}

	public static class BlobPartDescription extends PartDescription
	{

		private byte[] data;
		private String mimeType;
		private String filename;

		public BlobPartDescription(String name, byte[] data, String mimeType, String filename)
		{
			super(name);
			this.data = data;
			this.mimeType = mimeType;
			this.filename = filename;
		}

		@Override
		public ContentBody toContentBody()
		{
			// The caller chooses both the MIME type and the filename; the array reference is
			// stored as passed in.
			return new ByteArrayBody(data, mimeType, filename);
		}

		@Override
		public String toString()
		{
			return "[" + filename + " " + mimeType + " " + Request.sizeToString(data.length) + "]";
		}

	}

	public static class JsonPartDescription extends PartDescription
	{
		protected String json;

		public JsonPartDescription(String jsonString)
		{
			// The part name is fixed empty, so only the JSON text identifies this part.
			super("");
			this.json = jsonString;
		}

		@Override
		public ContentBody toContentBody()
		{
			// If the StringBody cannot be built, the trace is printed and null is returned.
			ContentBody result = null;
			try
			{
				result = new StringBody(json, Charset.forName("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public String toString()
		{
			// The log form is the whole JSON text rather than a size summary.
			return json;
		}
	}

	/**
	 * Shared by all Requests, so tags are distinct within the process.
	 */
	private static final AtomicInteger nextTag = new AtomicInteger(0);

	private int tag;
	private final Consts.Methods method;
	private List<NameValuePair> params;
	private List<PartDescription> parts;
	private User user;
	private Region region;
	private boolean doNotRetry;
	private String httpMethod;

	public Request(Consts.Methods method)
	{
		// getAndAdd returns the previous value: the first Request gets tag 0, the next 1.
		tag = nextTag.getAndAdd(1);
		this.method = method;
		// The region defaults to the current one; setRegion may replace it, and a null region
		// makes Server leave out region_id.
		region = Region.getCurrentRegion();
		// Lists keep insertion order, which is the order params and parts are sent and logged.
		params = new LinkedList<NameValuePair>();
		parts = new LinkedList<PartDescription>();
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public void setRegion(Region region)
	{
		this.region = region;
	}

	public void addParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}

	public void addPart(PartDescription part)
	{
		parts.add(part);
	}

	/**
	 * Server sets this before its single resend after a session refresh, so a second
	 * invalid-session reply is not resent again.
	 */
	void setDoNotRetry(boolean value)
	{
		doNotRetry = value;
	}

	/**
	 * A null verb is treated as GET when logging.
	 */
	public void setHttpMethod(String method)
	{
		httpMethod = method;
	}

	private static String sizeToString(long size)
	{
		// Thresholds are 3 KB and 3 MB with integer division: 2000 gives "(2000B)", 5000 gives
		// "(4KB)", 5000000 gives "(4MB)".
		if (size < 3 * 1024)
			return "(" + Long.toString(size) + "B)";
		else if (size < 3 * 1024 * 1024)
			return "(" + Long.toString(size / 1024) + "KB)";
		else
			return "(" + Long.toString(size / 1024 / 1024) + "MB)";
	}

	public void printToLogcat(String session)
	{
		StringBuilder debugStr = new StringBuilder();
		debugStr.append('[');
		debugStr.append(tag);
		debugStr.append("] Executing server method: ");

		debugStr.append(method.toString());
		debugStr.append(' ');
		debugStr.append(method.getUrl());
		// For GET or an unset verb the params are shown as a query string after "?", otherwise
		// after a space.
		if (httpMethod == null || httpMethod.equalsIgnoreCase("GET"))
			debugStr.append("?");
		else
			debugStr.append(" ");
		// first is shared by both loops, so parts continue the same "&" chain after the params.
		boolean first = true;
		for (NameValuePair param : params)
		{
			if (first)
				first = false;
			else
				debugStr.append('&');

			debugStr.append(param.getName());
			debugStr.append('=');
			// Values of params named password or code are masked.
			if (param.getName().equals("password") || param.getName().equals("code"))
				debugStr.append("********");
			else
				debugStr.append(param.getValue());
		}
		for (PartDescription part : parts)
		{
			if (first)
				first = false;
			else
				debugStr.append('&');

			debugStr.append(part.name);
			debugStr.append('=');
			debugStr.append(part.toString());
		}
		// The session value is never printed, only a masked marker when one exists.
		if (!TextUtils.isEmpty(session))
			debugStr.append(" | session=********");
		Log.d(debugStr.toString());
	}

	int getTag()
	{
		return tag;
	}

	Consts.Methods getMethod()
	{
		return method;
	}

	User getUser()
	{
		return user;
	}

	Region getRegion()
	{
		return region;
	}

	/**
	 * The view reflects the list but rejects changes, so callers cannot alter the request through
	 * it.
	 */
	List<NameValuePair> getParams()
	{
		return Collections.unmodifiableList(params);
	}

	List<PartDescription> getParts()
	{
		return Collections.unmodifiableList(parts);
	}

	boolean isDoNotRetry()
	{
		return doNotRetry;
	}

	String getHttpMethod()
	{
		return httpMethod;
	}
}
