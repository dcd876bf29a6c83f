/*
 * Connects a Unity game to the Snail payment SDK. init loads the app id and key from
 * snail_pay.properties into a shared static model and starts the SDK. login, startPay and logout
 * then drive the SDK and report back as JSON strings, sent through UnityPlayer.UnitySendMessage to
 * the game object and method names held by the base agent. SDK calls and replies are posted to the
 * main looper, so callers may be on any thread. init has to run before the others, because the SDK
 * setup it posts reads the model it fills.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import com.talvirex.mobile.pay.agent.snail.SnailModel;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.snailgame.mobilesdk.OnInitCompleteListener;
import com.snailgame.mobilesdk.OnLoginProcessListener;
import com.snailgame.mobilesdk.OnPayProcessListener;
import com.snailgame.mobilesdk.SnailCommplatform;
import com.snailgame.mobilesdk.entry.SnailAppInfo;
import com.snailgame.mobilesdk.entry.SnailBuyInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPaySnailAgent extends AugPayBaseAgent {
    /**
     * Static, so the app id and key set by init are shared by every instance of this agent.
     */
    private static SnailModel model = new SnailModel();
    JSONObject jsonOnFinish = new JSONObject();

    @Override
    public void login(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The login result arrives later through this listener, and nothing is sent to
                // Unity until it fires.
                SnailCommplatform.getInstance().snailLogin(activity, new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int code) {
                        JSONObject json;
                        // Code 0 is success and carries the uin from getLoginUin; -2 is reported
                        // as cancel, and any other code as failed.
                        if (code == 0) {
                            String uin = SnailCommplatform.getInstance().getLoginUin();
                            json = JsonUtil.generateJsonLogin("ok", uin, "", "");
                        } else if (-2 == code) {
                            json = JsonUtil.generateJsonLogin("cancel", "", "", "");
                        } else {
                            json = JsonUtil.generateJsonLogin("failed", "", "", "");
                        }

                        String result = json.toString();
                        UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, result);
                    }
                });
            }
        });
    }

    @Override
    public void startPay(final Activity activity, final HashMap<String, String> map) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SnailBuyInfo buyInfo = new SnailBuyInfo();
                // Each key is optional, and a missing key leaves that field of the buy info at its
                // default.
                if (map.containsKey("orderId")) {
                    buyInfo.setSerial(map.get("orderId"));
                }

                if (map.containsKey("count")) {
                    // Integer.valueOf throws NumberFormatException on a non-numeric count, and it
                    // is not caught inside this posted runnable.
                    buyInfo.setCount(Integer.valueOf(map.get("count")));
                }

                if (map.containsKey("productCode")) {
                    buyInfo.setProductId(map.get("productCode"));
                }
                if (map.containsKey("price")) {
                    // Integer division, so a price of 250 gives 2 and the remainder is dropped.
                    buyInfo.setProductPrice(Integer.valueOf(map.get("price")) / 100);
                }
                if (map.containsKey("cpprivateinfo")) {
                    buyInfo.setPayDescription(map.get("cpprivateinfo"));
                }
                SnailCommplatform.getInstance().snailUniPay(buyInfo, activity, new OnPayProcessListener() {
                    @Override
                    public void finishPayProcess(int code) {
                        JSONObject json;
                        // Only 0 reports ok. -2002, -2004 and every other code report failed, and
                        // the body keeps the raw code with a message so the game can tell them
                        // apart.
                        switch (code) {
                            case 0:
                                json = JsonUtil.generateJsonPay("ok", generateJsonBody(code, "支付成功"));
                                break;
                            case -2002:
                                json = JsonUtil.generateJsonPay("failed",
                                        generateJsonBody(code, "支付取消"));
                                break;
                            case -2004:
                                json = JsonUtil.generateJsonPay("failed",
                                        generateJsonBody(code, "关闭充值界面"));
                                break;
                            default:
                                json = JsonUtil.generateJsonPay("failed",
                                        generateJsonBody(code, "支付失败"));
                                break;
                        }

                        String result = json.toString();
                        UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, result);
                    }
                });
            }
        });
    }

    @Override
    public void init(final Activity activity) {
        // The properties are read on the calling thread before posting, so the runnable below sees
        // the values already stored in the model.
        Properties properties = ReadFileUtil.readProperties("snail_pay.properties", activity);
        // A missing file or key leaves the model's earlier value in place, and a non-numeric appid
        // throws NumberFormatException.
        if (properties != null && properties.getProperty("appid") != null) {
            model.setAppId(Integer.valueOf(properties.getProperty("appid")));
        }
        if (properties != null && properties.getProperty("appkey") != null) {
            model.setAppKey(properties.getProperty("appkey"));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SnailAppInfo appInfo = new SnailAppInfo();
                appInfo.setAppId(model.getAppId());
                appInfo.setAppKey(model.getAppKey());

                // Set before snailInit in the same posted runnable, so the orientation call always
                // comes first.
                SnailCommplatform.getInstance().snailSetScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                SnailCommplatform.getInstance().snailInit(activity, appInfo, new OnInitCompleteListener() {
                    @Override
                    public void onComplete(int snailFlag) {
                    }
                });
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        // snailLogout runs on the calling thread and its outcome is not checked, so ok is always
        // reported afterwards.
        SnailCommplatform.getInstance().snailLogout(activity);
        final String result = generateJsonMsg("ok").toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(logoutGameObj, logoutCallbackMethod, result);
            }
        });
    }

    /**
     * Builds {"status": status}. A JSONException is only printed, which leaves an empty object.
     */
    private JSONObject generateJsonMsg(String status) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("status", String.valueOf(status));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Builds the pay body with msg and code. On a JSONException the returned object may lack these
     * keys.
     */
    private JSONObject generateJsonBody(int code, String msg) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("msg", msg);
            jsonObj.put("code", code);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
