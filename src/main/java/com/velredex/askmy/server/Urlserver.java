/*
 * Wraps each server endpoint in a blocking call that posts a UTF-8 form with 30-second connect and
 * socket timeouts (UpdateUser sets none), parses the JSON reply and returns either a status string
 * or a table of strings. Status calls share one pattern: local input checks choose a message with
 * no network access, otherwise the server's "succeed" value is preferred over its "Error" value,
 * and any failure leaves a default message. Several calls also write to the local SQLite stores
 * and shared preferences. Login, device binding, unbinding and cancelling an authorization all
 * call getMobileEquickment, which resyncs the cached device list.
 */
package com.velredex.askmy.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.velredex.askmy.db.DeviceDB;
import com.velredex.askmy.db.MessageDB;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.util.Contants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Urlserver {
	/**
	 * Reads the "askmy.server" system property and falls back to a fixed host. Every URL below is
	 * concatenated once, during static initialisation, so setting the property after this class
	 * has loaded does not change them.
	 */
	static String host = System.getProperty("askmy.server", "http://203.0.113.10");
	public static String LoginUrl = host + "/app/iosLogin.aspx";
	public static String registerUrl = host + "/app/iosReg.aspx";
	public static String updatepasswordUrl = host + "/app/updatepassword.aspx"; 

	public static String connectCarUrl = host + "/app/connectCar.aspx"; 
	public static String closeCarConnectionUrl = host + "/app/closeCarConnection.aspx";
	public static String getMobileEquickmentUrl = host + "/app/getMobileEquickment.aspx";
	public static String UpdateEqNameUrl = host + "/app/UpdateEqName.aspx"; 
	public static String OpenCarRecordUrl = host + "/app/OpenCarRecord.aspx";
	public static String getCarRecordUrl = host + "/app/getCarRecord.aspx";
	public static String deleteEquimentRecordUrl = host + "/app/deleteEquipmentRecord.aspx"; 
	public static String getSystemMessageUrl = host + "/app/getSystemMessage.aspx"; 
	public static String UpdateUserUrl = host + "/app/UpdateUser.aspx"; 
	public static String getUserInfoUrl = host + "/app/getUserInfo.aspx"; 
	public static String getAboutUsUrl = host + "/app/getAboutUs.aspx"; 
	public static String suggestUrl = host + "/app/suggest.aspx"; 

	public static String AddAuthorizeUrl = host + "/app/AddAuthorize.aspx";
	public static String getAuthorListUrl = host + "/app/getAuthorList.aspx";
	public static String getOtherGivemeEquickmentUrl = host + "/app/getOtherGivemeEquickment.aspx"; 
	public static String CancelAuthorizeUrl = host + "/app/CancelAuthorize.aspx"; 
	public static String version = host + "/App/version.aspx";

	/**
	 * Replaced by a new DeviceDB for the supplied context on every getMobileEquickment call, and
	 * used only there.
	 */
	static DeviceDB deviceDB;
	/**
	 * Holds the most recent request built by an instance method, and each instance call overwrites
	 * it. The static methods use a local request instead.
	 */
	public HttpPost request;
	/**
	 * Sends feedback text for a phone number. Empty content returns the empty-content message
	 * without contacting the server. Content that is null throws a NullPointerException out of the
	 * method, because the check sits outside the try.
	 */
	public String suggest(String mobile_num, String suggestContent) {
		// Returned unchanged when the connection, the body read or the parse fails, or when the
		// reply has neither key.
		String s = "网络无法连接，请检查网络设置";
		if (suggestContent.equals("")) {
			s = "内容不能为空";
		}else {
			try {
				request = new HttpPost(suggestUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("suggestContent", suggestContent));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());

				JSONTokener jsonParser = new JSONTokener(strResult);
				// A reply that is a JSON array or a bare value fails this cast, and the outer
				// catch then keeps the network-failure default.
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					// getString throws JSONException when the key is absent, so a missing
					// "succeed" switches to the "Error" lookup. If that key is missing too, the
					// exception reaches the outer catch.
					s = person.getString("succeed");
				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}
	/**
	 * Logs in by checking the number and password locally, posting them, and then on success
	 * caching the user and classifying the account by which devices it can reach. Checks run in
	 * order: a number that is not exactly 11 characters fails first, then a password shorter than
	 * 6. For example, a 10-character number returns the 11-digit message even when the password is
	 * empty.
	 */
	public String enter(String mobile_num, String user_password, Context context) {
		String s = "网络无法连接，请检查网络设置";
		if (mobile_num.length() != 11) {
			s = "手机必须为11位";
		} else if (user_password.length() < 6) {
			s = "密码错误";
		} else {
			try {
				request = new HttpPost(LoginUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("user_password", user_password));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());

				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					// Everything after this line runs only when the reply carries "succeed", so
					// the local writes happen only after a successful login.
					s = person.getString("succeed");
					// 登录用户写入到sqlite
					try {
						// Inserts the user row with blank profile fields and an image path built
						// from the number, such as "/storage/sdcard0/askmy/" + number + ".png". A
						// failure here is only printed, so the login continues.
						StudentDB.addstu(context, mobile_num, user_password,"","","","","","","/storage/sdcard0/askmy/"+mobile_num+".png","","","");
					} catch (Exception e) {
						e.printStackTrace();

					}
					try {
						// Stores the number and password under "phone_number" and "password" in
						// the Contants.SHARE_FILL_NAME preferences. commit() writes synchronously
						// before the device checks start.
						SharedPreferences sp = context.getSharedPreferences(
								Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						ed.putString("phone_number", mobile_num);
						ed.putString("password", user_password);
						ed.commit();
						// A null list from getMobileEquickment replaces the success text with the
						// bind-a-device prompt. It is overridden by the authorized-device message
						// when getOtherGivemeEquickment returns rows. Both calls also refresh the
						// local device caches. A network failure inside either call also yields
						// null, so it too leads to the bind prompt.
						if (getMobileEquickment(mobile_num, context)==null) {
							s="请先绑定设备";
							if (getOtherGivemeEquickment(mobile_num, context)!=null) {
								s="通过授权设备登录";
							}
						}
						

					} catch (Exception e) {
						// If the "Error" lookup here throws, s keeps the success text assigned
						// above, because the outer catches never reassign it.
						s = person.getString("Error");
					}

				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}

	/**
	 * Registers a new account after five local checks, and the first failing check decides the
	 * message. The order is: length of the number, matching passwords, password length of at least
	 * 6, the isCode flag, then the AgreePro flag. For example, two different 4-character passwords
	 * get the mismatch message, not the length message. Passing a null isCode or AgreePro throws a
	 * NullPointerException when it is unboxed.
	 */
	public String register(String mobile_num, String user_password,
			String user_password_s, Boolean isCode, Boolean AgreePro) {
		String s = "网络无法连接，请检查网络设置";
		if (mobile_num.length() != 11) {
			s = "手机必须为11位";
		} else if (!user_password.equals(user_password_s)) {
			s = "两次密码不一致";
		} else if (user_password.length() < 6) {
			s = "密码必须大于6位";
		} else if (!isCode) {
			s = "验证码错误";
		} else if (!AgreePro) {
			s = "请阅读协议文本";
		} else {
			try {

				request = new HttpPost(registerUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("user_password", user_password));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());

				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					s = person.getString("succeed");
				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}

	/**
	 * Changes the password on the server, checking the number and password the same way register
	 * does. On success it rewrites the stored preference credentials so they match the new
	 * password.
	 */
	public String  updatepassword(String mobile_num, String user_password,String user_password_s, Context context) {
		String s = "网络无法连接，请检查网络设置";
		if (mobile_num.length() != 11) {
			s = "手机必须为11位";
		}else if (!user_password.equals(user_password_s)) {
			s = "两次密码不一致";
		} else if (user_password.length() < 6) {
			s = "密码必须大于6位";

		}  else {
			try {
				
				request = new HttpPost(updatepasswordUrl);
				request.getParams().setParameter("http.connection.timeout",30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("user_password", user_password));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					// The preference write sits inside this try, so an exception while saving
					// swaps the success text for the reply's "Error" value. If that key is also
					// absent, the success text remains.
					s = person.getString("succeed");
					SharedPreferences sp = context.getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					ed.putString("phone_number", mobile_num);
					ed.putString("password", user_password);
					ed.commit();

				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}
	/**
	 * Fetches the about-us fields with an empty POST body. The result is never null. Slots are
	 * filled in order and stop at the first missing key: without "Phone_num", s[0] and s[1] are
	 * set and s[2] to s[4] stay null.
	 */
	public static  String[] getAboutUs(){
		String[] s = new String[5];
		try {
			HttpPost request = new HttpPost(getAboutUsUrl);
			request.getParams().setParameter("http.connection.timeout",
					30000);
			request.getParams().setParameter("http.socket.timeout", 30000);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			JSONTokener jsonParser = new JSONTokener(strResult);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			s[0] = person.getString("ApplicationName");
			s[1] = person.getString("Web_url");
			s[2] = person.getString("Phone_num");
			s[3] = person.getString("Comany_email");
			s[4] = person.getString("Introduction");

		} catch (Exception e) {
		}
		return s;
	}
	/**
	 * Returns null for a number that is not exactly 11 characters, and otherwise an 8-slot array
	 * that is filled in key order. Slots stay null after the first missing key or failure.
	 */
	public static String[] getUserInfo(String mobile_num, Context con){
		String[] s =new String[8];
		if (mobile_num.length() != 11) {
			s=null;
		}else{
		try{
			HttpPost request = new HttpPost(getUserInfoUrl);
			request.getParams().setParameter("http.connection.timeout",
					30000);
			request.getParams().setParameter("http.socket.timeout", 30000);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile_num", mobile_num));
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			JSONTokener jsonParser = new JSONTokener(strResult);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			s[0] = person.getString("nick_name");
			s[1] = person.getString("mobile_num");
			s[2] = person.getString("email");
			s[3] = person.getString("name");
			s[4] = person.getString("sex");
			s[5] = person.getString("Age");
			s[6] = person.getString("current_city");
			s[7] = person.getString("person_img");
			// Runs only after all eight keys have been read. It uses the number returned by the
			// server (s[1]) to find the local row, and updates that row with the first seven
			// fields; the image slot s[7] is not written locally.
			StudentDB.edituser(con, s[1], s[0], s[2], s[3], s[4], s[5], s[6]);

		}catch(Exception e){
		}
		}
		return s;
	}
	/**
	 * Posts profile fields; the age is sent under the lowercase form key "age". With no timeouts
	 * set on this request, the client's own defaults apply. An empty string is returned when the
	 * request or the parse fails.
	 */
	public static String UpdateUser(String nick_name, String mobile_num, String email, String name,
			String sex, String Age, String current_city, String person_img) {
		String s = "";
		if (mobile_num.length() != 11) {
			s = "手机必须为11位";
		}  else {
			try {
				
				HttpPost request = new HttpPost(UpdateUserUrl);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("nick_name", nick_name));
				params.add(new BasicNameValuePair("name", name));
				params.add(new BasicNameValuePair("sex", sex));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("current_city", current_city));
				params.add(new BasicNameValuePair("age", Age));
				
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					s = person.getString("succeed");
				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}


	/**
	 * Sends one record entry for a device, adding the nickname taken from the user's local
	 * StudentDB row. If the number has no local row, reading the nickname throws. The call then
	 * returns an empty string without sending anything, because the exception comes before the
	 * execute.
	 */
	public static String OpenCarRecord(String mobile_num, String time,
			String status, String Eq_code, Context con) {
		String s = "";
		if (mobile_num.length() != 11) {
			s = "手机必须为11位";
		} else {
			try {
				
				HttpPost request = new HttpPost(OpenCarRecordUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				Cursor cu = StudentDB.queryStudent(con,mobile_num);
				// A fresh cursor starts before its first row, so this step moves it onto the first
				// match. Column 2 is read as the nickname.
				cu.moveToNext();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("record_time", time));
				params.add(new BasicNameValuePair("status", status));
				params.add(new BasicNameValuePair("Eq_code", Eq_code));
				params.add(new BasicNameValuePair("nickName", cu.getString(2)));
				cu.close();
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					
					s = person.getString("succeed");
				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}
	/**
	 * Returns one row per record as [name, Record_time, Status]. The result is null when the reply
	 * is not a JSON array or the request fails, and zero-length for "[]". The array is allocated
	 * before the loop, so a missing key partway through returns it with the later rows still null.
	 */
	public static String[][] getCarRecord(String eq_code) {
		String[][] result = null;
		
		try {
			HttpPost request = new HttpPost(getCarRecordUrl);
			request.getParams().setParameter("http.connection.timeout",
					30000);
			request.getParams().setParameter("http.socket.timeout", 30000);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("eq_code", eq_code));
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			JSONArray jSONArray = new JSONArray(strResult);
			result = new String[jSONArray.length()][3];
			for (int i = 0; i < jSONArray.length(); i++) {
				JSONObject person = jSONArray.optJSONObject(i);
				
				// Falls back to the number when the nickname is empty. For example,
				// {"nickName":"","Mobile_Num":"N",...} yields "N" as the name.
				if (person.getString("nickName").equals("")) {
					result[i][0] = person.getString("Mobile_Num");
					
				}else{
					result[i][0] = person.getString("nickName");
				}
				
				result[i][1] = person.getString("Record_time");
				result[i][2] = person.getString("Status");
				
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}
/**
 * Deletes the records for one device code, with no local checks and no local database change. Any
 * failure returns an empty string.
 */
public String deleteEquimentRecord(String eq_code){
	String s ="";
	
	try {
		request = new HttpPost(deleteEquimentRecordUrl);
		request.getParams().setParameter("http.connection.timeout",30000);
		request.getParams().setParameter("http.socket.timeout", 30000);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("eq_code", eq_code));
		request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);
		String strResult = EntityUtils.toString(httpResponse.getEntity());
		JSONTokener jsonParser = new JSONTokener(strResult);
		JSONObject person = (JSONObject) jsonParser.nextValue();
		try {
			s = person.getString("succeed");
		} catch (Exception e) {
			s = person.getString("Error");
		}
	} catch (Exception e) {
	}
	return s;
}
	/**
	 * Binds a device to a number. The device cache is refreshed only when the success text exactly
	 * equals the bind-success string compared below; any other wording still returns but skips the
	 * refresh.
	 */
	public String connectCar(String mobile_num, String eq_code,
			String Factory_code, String name, Context context) {
		String s = "网络无法连接，请检查网络设置";
		if (mobile_num.length() != 11) {
			s = "手机号码错误";
		} else {
			try {
				
				request = new HttpPost(connectCarUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("eq_code", eq_code));
				params.add(new BasicNameValuePair("Factory_code", Factory_code));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					s = person.getString("succeed");
					if (s.equals("绑定设备成功")) {
						getMobileEquickment(mobile_num, context);
					}
				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}

	/**
	 * Unbinds a device. Unlike connectCar, it refreshes the device cache for any "succeed" value,
	 * whatever the text.
	 */
	public String closeCarConnection(String mobile_num, String eq_code,
			Context context) {
		String s = "网络无法连接，请检查网络设置";
		if (mobile_num.length() != 11) {
			s = "手机必须为11位";
		} else {
			try {
				
				request = new HttpPost(closeCarConnectionUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("eq_code", eq_code));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				
				JSONTokener jsonParser = new JSONTokener(strResult);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					s = person.getString("succeed");
					getMobileEquickment(mobile_num, context);
				} catch (Exception e) {
					s = person.getString("Error");
					
				}
			} catch (Exception e) {
			}
		}
		return s;
	}

	/**
	 * Downloads the devices bound to a number, returns them as [eq_code, Factory_code, eq_name]
	 * rows and mirrors them locally. The result is null for a bad number length, an empty array, a
	 * non-array reply or a failure before allocation. Each device is inserted into DeviceDB if its
	 * code is new, and renamed if it already exists. The codes are then joined and saved on the
	 * user's StudentDB row.
	 */
	public static String[][] getMobileEquickment(String mobile_num,Context context) {
		String[][] result = null;
		String eqCodes = null;
		String strResult = "";	
		 // Created before the length check, so even a rejected number builds a new DeviceDB.
		 deviceDB=new DeviceDB(context);
		if (mobile_num.length() != 11) {
			result = null;
		} else {
			try {			
				HttpPost request = new HttpPost(getMobileEquickmentUrl);
				request.getParams().setParameter("http.connection.timeout",
						30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONArray jSONArray = new JSONArray(strResult);
				if (jSONArray.length() > 0) {
					result = new String[jSONArray.length()][3];
					for (int i = 0; i < jSONArray.length(); i++) {
						JSONObject person = jSONArray.optJSONObject(i);
						result[i][0] = person.getString("eq_code");

						result[i][1] = person.getString("Factory_code");
						result[i][2] = person.getString("eq_name");
						// 设备编号以"@@"拼接
						if (eqCodes != null) {
							eqCodes = eqCodes + "@@" + result[i][0];
						} else {
							eqCodes = result[i][0];
						}
						try {
								// The query goes through the instance, while the insert and rename
								// are static calls. If the query or the insert throws, the catch
								// falls back to a rename.
								Cursor   cursor=deviceDB.queryStudent(context, result[i][0]);
								if (cursor.getCount()==0) {
									DeviceDB.addstu(context, result[i][0], result[i][2], result[i][1]);
								}else{
									DeviceDB.edituser_name(context,result[i][0],result[i][2]);
								}
								cursor.close();
						} catch (Exception e) {
							DeviceDB.edituser_name(context,result[i][0],result[i][2]);
						}
						
					}
					// Reached only when the whole loop completes. A missing key partway through
					// leaves the stored code list unchanged, keeps the rows upserted so far, and
					// returns the partly filled array.
					StudentDB.editeq_code(context, mobile_num, eqCodes);
				} else if (strResult.equals("[]")) {
					StudentDB.editeq_code(context, mobile_num, "");			}
			} catch (Exception e) {
				
				// Repeats the clearing when the body was exactly "[]" but something, such as the
				// first clearing write, threw.
				if (strResult.equals("[]")) {
					StudentDB.editeq_code(context, mobile_num, "");
				}			}
		}
		return result;
	
	}
	
	
	/**
	 * Renames a device on the server only. The local DeviceDB name stays unchanged until the next
	 * getMobileEquickment sync.
	 */
	public String UpdateEqName(String mobile_num, String eq_code, String eq_name) {
		String s ="网络无法连接，请检查网络设置";
		try {			
			request = new HttpPost(UpdateEqNameUrl);
			request.getParams().setParameter("http.connection.timeout",30000);
			request.getParams().setParameter("http.socket.timeout", 30000);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile_num", mobile_num));
			params.add(new BasicNameValuePair("eq_code", eq_code));
			params.add(new BasicNameValuePair("newEq_Name", eq_name));
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			JSONTokener jsonParser = new JSONTokener(strResult);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			try {
				s = person.getString("succeed");
			} catch (Exception e) {
				s = person.getString("Error");
			}
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Downloads system messages as [msg_id, title, content, create_time] rows and mirrors them
	 * into MessageDB. A new id is inserted with state "0", and an id already stored has its state
	 * set to "1". A database failure for one row is logged and the loop continues. A missing key
	 * stops the loop and returns the partly filled array.
	 */
	public static String[][] getSystemMessage(Context context){
		String[][] result = null;
		try {
		HttpPost request = new HttpPost(getSystemMessageUrl);
		request.getParams().setParameter("http.connection.timeout",30000);
		request.getParams().setParameter("http.socket.timeout", 30000);
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);
		
		String strResult = EntityUtils.toString(httpResponse.getEntity());
		JSONArray jSONArray = new JSONArray(strResult);
		result = new String[jSONArray.length()][4];
		for (int i = 0; i < jSONArray.length(); i++) {
			JSONObject person = jSONArray.optJSONObject(i);
			result[i][0] = person.getString("msg_id");
			result[i][1] = person.getString("title");
			result[i][2] = person.getString("content");
			result[i][3] = person.getString("create_time");
			try {
				Cursor m = MessageDB.queryStudentbyid(context,result[i][0]);
				if(m.getCount() == 0){
					MessageDB.addstu(context, result[i][0], result[i][1], result[i][2], result[i][3], "0");
				}else{
					MessageDB.edituser_state(context, "1", result[i][0]);
				}
				m.close();	
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("aaa", "添加消息数据失败");
			}
		}
		return result;
		} catch (Exception e) {
		}
		return result;}
	
	
	/**
	 * Grants another number access to a device. The raw response body is held in s before parsing.
	 * So when the body is not a JSON object, or has neither key, the caller gets the raw text
	 * instead of the network-failure message.
	 */
	public String AddAuthorize(String mobile_num, String AuthorizeMobile_Num, String eq_code,
			String Factory_code, Context context) {
		String s = "网络无法连接，请检查网络设置";
		if (mobile_num.length() != 11) {
			s = "手机号码错误";
		} else {
			try {
			
				request = new HttpPost(AddAuthorizeUrl);
				request.getParams().setParameter("http.connection.timeout",30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				params.add(new BasicNameValuePair("AuthorizeMobile_Num", AuthorizeMobile_Num));
				params.add(new BasicNameValuePair("eq_code", eq_code));
				params.add(new BasicNameValuePair("Factory_code", Factory_code));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				
				 s = EntityUtils.toString(httpResponse.getEntity());
								
				JSONTokener jsonParser = new JSONTokener(s);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				try {
					s = person.getString("succeed");
					
				} catch (Exception e) {
					s = person.getString("Error");
				}
			} catch (Exception e) {
			}
		}
		return s;
	}
	/**
	 * Revokes an authorization with no local checks on the numbers. The parsed reply is logged. On
	 * success it refreshes the owner's own device list through getMobileEquickment, not the
	 * authorized-device list.
	 */
	public static String CancelAuthorize(String mobile_num, String AuthorizeMobile_Num,
			String eq_code,Context context) {
		String s ="网络无法连接，请检查网络设置";
		try {			
			HttpPost request = new HttpPost(CancelAuthorizeUrl);	
			request.getParams().setParameter("http.connection.timeout",30000);
			request.getParams().setParameter("http.socket.timeout", 30000);	
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile_num", mobile_num));
			params.add(new BasicNameValuePair("AuthorizeMobile_Num", AuthorizeMobile_Num));
			params.add(new BasicNameValuePair("eq_code", eq_code));
			request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			JSONTokener jsonParser = new JSONTokener(strResult);
			JSONObject person = (JSONObject) jsonParser.nextValue();
			Log.e("tag", "person  "+person);
			try {
				s = person.getString("succeed");		
				getMobileEquickment(mobile_num, context);
			} catch (Exception e) {
				e.printStackTrace();
				s = person.getString("Error");
			}
		} catch (Exception e) {
		}
		return s;
	}
	/**
	 * Returns the authorizations a number has granted, as [AuthorizeMobile_Num, Car_name, Eq_code]
	 * rows; the device code is last, unlike in the device lists. The result is null for a bad
	 * number length, an empty array or a failure before allocation. Nothing is stored locally.
	 */
	public static String[][] getAuthorList(String mobile_num, Context context) {
		String[][] result = null;
		if (mobile_num.length() != 11) {
			result = null;
		} else {
			try {
				HttpPost request = new HttpPost(getAuthorListUrl);
				request.getParams().setParameter("http.connection.timeout",30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONArray jSONArray = new JSONArray(strResult);
				if (jSONArray.length() > 0) {
					result = new String[jSONArray.length()][3];
					for (int i = 0; i < jSONArray.length(); i++) {
						JSONObject person = jSONArray.optJSONObject(i);
						result[i][0] = person.getString("AuthorizeMobile_Num");
						result[i][1] = person.getString("Car_name");
						result[i][2] = person.getString("Eq_code");
						
					}
				}
			} catch (Exception e) {
			}
		}
		return result;}
	
	
	/**
	 * Downloads the devices other users have authorized for this number, as [Eq_code,
	 * Factory_code, Car_name] rows, the same column order as getMobileEquickment. The joined codes
	 * are saved in the user's authorize-code column rather than the owned-device column. The null,
	 * empty and "[]" cases follow getMobileEquickment.
	 */
	public static String[][] getOtherGivemeEquickment(String mobile_num,Context context) {
		String[][] result = null;
		String eqCodes = null;
		String strResult = "";
		if (mobile_num.length() != 11) {
			result = null;
		} else {
			try {
				HttpPost request = new HttpPost(getOtherGivemeEquickmentUrl);
				request.getParams().setParameter("http.connection.timeout",30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mobile_num", mobile_num));
				request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);
				strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONArray jSONArray = new JSONArray(strResult);
				if (jSONArray.length() > 0) {
					result = new String[jSONArray.length()][3];
					
					for (int i = 0; i < jSONArray.length(); i++) {
						JSONObject person = jSONArray.optJSONObject(i);
						result[i][0] = person.getString("Eq_code");
						result[i][1] = person.getString("Factory_code");
						result[i][2] = person.getString("Car_name");
						// 设备编号以"@@"拼接
						if (eqCodes != null) {
							eqCodes = eqCodes + "@@" + result[i][0];
						} else {
							eqCodes = result[i][0];
						}
						try {
							
							// Tries the insert first without a lookup. The rename runs only when
							// addstu throws.
							DeviceDB.addstu(context, result[i][0], result[i][2], result[i][1]);
						} catch (Exception e) {
							DeviceDB.edituser_name(context,result[i][0],result[i][2]);
						}
						
					}
					// Uses the same "@@" join as the owned-device list. It is reached only after
					// every row has been read, so a missing key leaves the stored authorize codes
					// unchanged.
					StudentDB.editauthorizeCode(context, mobile_num, eqCodes);
				} else if (strResult.equals("[]")) {
					StudentDB.editauthorizeCode(context, mobile_num, "");		
					}
			} catch (Exception e) {
				if (strResult.equals("[]")) {
					StudentDB.editauthorizeCode(context, mobile_num, "");
				}			
				}
		}
		return result;
	
	}
	
	
	
}
