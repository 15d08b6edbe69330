package com.garnodor.zendator.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.Log;
import android.widget.FrameLayout;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.ui.dialog.WebViewDialog;
import com.garnodor.zendator.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmsClient {
	private HttpClient mHttpClient = null;
	private boolean mIsLogin = false;
	private String mUserId = null;

	private int mCheckAge = 0;
	private Context mReturnActivity;

	public User getUserInfo() {
        String requestURL = "https://cms.app-service.example/api/v.1.0/app/data/users/0";

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			HttpGet getRequest = new HttpGet(requestURL);
			getRequest.addHeader("Referer", "app-service.example");
			getRequest.addHeader("User-Agent", Util.getHttpUserAgent());

			HttpResponse response = mHttpClient.execute(getRequest);

			if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			}

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("cms", "failed response of getUserInfo, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("cms", "not contains a entity");
				return null;
			}

			is = response.getEntity().getContent();
			if (is == null) {
				Log.e("cms", "inputstream is null");
				return null;
			}

			String text = Util.convertToString(is);
			is.close();
			is = null;

			JSONObject json = new JSONObject(text);
			return parseUser(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
    }

    public int updateCheckAge(int checkAge) {
        String requestURL = "https://cms.app-service.example/api/v.1.0/app/data/checkage";

        if (checkAge < 0 || checkAge > 4) {
            return 0;
        }

        InputStream is = null;
        try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

            JSONObject json = new JSONObject();
            json.put("check_age", checkAge);

            String jsonParams = json.toString();

            StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

            HttpPut putRequest = new HttpPut(requestURL);
            putRequest.addHeader("Content-Type", "application/json");
            putRequest.addHeader("Referer", "app-service.example");
            putRequest.addHeader("User-Agent", Util.getHttpUserAgent());
            putRequest.setEntity(entity);

            HttpResponse response = mHttpClient.execute(putRequest);

            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
                return 0;
            }

            if (response.getStatusLine().getStatusCode() != 200) {
                Log.e("cms", "failed response of updateUserInfo, statusCode: " + response.getStatusLine().getStatusCode());
                setErrorCodeAndMessage(response);
                return 0;
            }

            if (response.getEntity() == null) {
                Log.e("cms", "not contains a entity");
                return 0;
            }

            is = response.getEntity().getContent();
            if (is == null) {
                Log.e("cms", "inputstream is null");
                return 0;
            }

            String text = Util.convertToString(is);
            is.close();
            is = null;

            json = new JSONObject(text);

            if (json.has("check_age") && !json.isNull("check_age")) {
                mCheckAge = json.getInt("check_age");
                return mCheckAge;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(is);
        }

        return 0;
    }

    /*
    * 시청 가능 여부 판단
    * 나이 정보가 없으면 본인인증을 요구하고,
    * 나이 정보가 있으면 컨텐츠 등급에 따라 시청 가능 여부를 판단한다.
    */
    public boolean checkWatchEnable(Context context, int safeLevel) {
	    int checkAge = CmsClient.getInstance().getCheckAge();
        mReturnActivity = context;

	    if (safeLevel > 0 && checkAge == 0) {
            new AlertDialog.Builder(context)
                    .setTitle("본인 인증")
                    .setMessage("정부 지침에 따라, 나이에 제한이 있는 컨텐츠는 본인 인증이 필요합니다. 본인인증은 최초 1회만 필요합니다. 인증 완료 후 '확인' 버튼을 꼭 누르셔야합니다.")
                    .setPositiveButton("본인인증", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            showCheckAgeDialog();
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(false);

            return false;
        }

        // 컨텐츠 재생 가능 여부 판별
        if ((safeLevel == 1 && checkAge == 1) ||
            (safeLevel == 2 && checkAge < 3) ||
            (safeLevel == 3 && checkAge < 4)) {
            new AlertDialog.Builder(context)
                    .setTitle("시청 불가")
                    .setMessage("시청할 수 있는 나이가 아닙니다. 시청하시려면, 본인인증이 필요합니다. 본인 인증이 끝나면 '확인' 버튼을 꼭 누르셔야합니다.")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("본인인증", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            showCheckAgeDialog();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(false);

            return false;
        }

	    return true;
    }

    private void showCheckAgeDialog() {
        WebViewDialog dlg = new WebViewDialog(mReturnActivity);
        Point pt = Util.getScreenSize();
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                pt.x,
                pt.y - (int) Util.dipToPixels(mReturnActivity, 25)
        );
        dlg.setDialogWidth(param);
        dlg.show();
    }

    public User updateUserInfo(User user) {
        String requestURL = "https://cms.app-service.example/api/v.1.0/app/data/users/0";

        if (user == null)
        	return null;

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			JSONObject json = new JSONObject();
			if (! Util.isEmpty(user.getPassword()))
				json.put("password", user.getPassword());
			if (user.getName() != null)
				json.put("name", user.getName());
			if (user.getBirthday() != null)
				json.put("birthday", user.getBirthday());
			else
				json.put("birthday", "");
			if (user.getSex() != null)
				json.put("sex", user.getSex().ordinal());
			if (user.getTelephone() != null)
				json.put("telephone", user.getTelephone());
			if (user.getRegion() != null)
				json.put("region", user.getRegion());
			String jsonParams = json.toString();

			StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

			HttpPut putRequest = new HttpPut(requestURL);
			putRequest.addHeader("Content-Type", "application/json");
			putRequest.addHeader("Referer", "app-service.example");
			putRequest.addHeader("User-Agent", Util.getHttpUserAgent());
			putRequest.setEntity(entity);

			HttpResponse response = mHttpClient.execute(putRequest);

			if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			}

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("cms", "failed response of updateUserInfo, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("cms", "not contains a entity");
				return null;
			}

			is = response.getEntity().getContent();
			if (is == null) {
				Log.e("cms", "inputstream is null");
				return null;
			}

			String text = Util.convertToString(is);
			is.close();
			is = null;

			json = new JSONObject(text);
			return parseUser(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
    }

    public List<Device> login(String userId, String password, String region) {
    	return loginWithDeviceId(userId, password, region, Settings.getInstance().getDeviceId());
    }

	/**
     * log in with the given device id and fetch the registered device list
     *
     * @param userId id(email) which user input
     * @param password password which user input
     * @param region user's region which selected
     * @param deviceId device id
     * @return  returns the registered device list if successful. otherwise return null.
     */
    public List<Device> loginWithDeviceId(String userId, String password, String region, String deviceId) {
        String requestURL = "https://cms.app-service.example/api/v.1.0/app/auth/login";

		InputStream is = null;
		try {
            String params = "?device_id=" + deviceId;
            requestURL += params;

			JSONObject json = new JSONObject();
			json.put("email", userId);
			json.put("password", password);
			json.put("region", region);
			String jsonParams = json.toString();

			StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

			HttpPost postRequest = new HttpPost(requestURL);
			postRequest.addHeader("Content-Type", "application/json");
			postRequest.addHeader("Referer", "app-service.example");
			postRequest.addHeader("User-Agent", Util.getHttpUserAgent());
			postRequest.setEntity(entity);

            initHttpClient();

			HttpResponse response = mHttpClient.execute(postRequest);

            if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			}

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("cms", "failed response of login, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("cms", "not contains a entity");
				return null;
			}

			is = response.getEntity().getContent();
			if (is == null) {
				Log.e("cms", "inputstream is null");
				return null;
			}

			String text = Util.convertToString(is);
			is.close();
			is = null;

			List<Device> devices = new ArrayList<>();

			json = new JSONObject(text);
			if (json.has("check_age") && !json.isNull("check_age"))
				mCheckAge = json.getInt("check_age");

			if (json.has("devices") && !json.isNull("devices")) {
				JSONArray array = json.getJSONArray("devices");
				for (int i = 0; i < array.length(); i++) {
					Device device = parseDevice(array.getJSONObject(i));
					if (device != null)
						devices.add(device);
				}
			}

            setRegisteredDeviceList(devices);

            // set states
	        mIsLogin = true;
			mUserId = userId;
			GoogleBilling.getInstance().setAccountName(mUserId);

            // save id and password
			Settings.getInstance().setId(userId);
			Settings.getInstance().setPassword(password);

            // on login, update purchase list
            fetchAllPurchaseList();

			return devices;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
    }

    public boolean resetPassword(String email) {
        String requestURL = "https://cms.app-service.example/auth/reset";

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			JSONObject json = new JSONObject();
			json.put("email", email);
			String jsonParams = json.toString();
			StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

			HttpPost postRequest = new HttpPost(requestURL);
			postRequest.addHeader("Content-Type", "application/json");
			postRequest.addHeader("Referer", "app-service.example");
			postRequest.addHeader("User-Agent", Util.getHttpUserAgent());
			postRequest.setEntity(entity);

            initHttpClient();
			HttpResponse response = mHttpClient.execute(postRequest);

            if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return false;
			}
            if (response.getStatusLine().getStatusCode() == 200) {
				return true;
			} else {
				Log.e("cms", "failed response of resetPassword, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

        return false;
    }

    /**
     * 회원탈퇴 API
     */
    public boolean unregister() {
        String requestURL = "https://cms.app-service.example/api/v.1.0/app/auth/unregister";

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			HttpGet getRequest = new HttpGet(requestURL);
			getRequest.addHeader("Content-Type", "application/json");
			getRequest.addHeader("Referer", "app-service.example");
			getRequest.addHeader("User-Agent", Util.getHttpUserAgent());

			HttpResponse response = mHttpClient.execute(getRequest);
			if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return false;
			}
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("cms", "failed response of unregister, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return false;
			}

            logoutForce();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
            return false;
        } catch (ClientProtocolException e) {
			e.printStackTrace();
            return false;
        } catch (IOException e) {
			e.printStackTrace();
            return false;
        } finally {
			Util.close(is);
		}

        return true;
    }

}
