/*
 * Connects a Unity game to the UC game SDK. init reads cpId, gameId and serverId from
 * uc_pay.properties into a shared static model and starts the SDK. login, startPay, exit and
 * logout then call the SDK, and their listeners turn SDK codes into JSON strings sent to the game
 * through UnityPlayer.UnitySendMessage. Each public entry stores its Activity in mContext, which
 * the float-button helpers read later when their posted runnables run on the main looper. A
 * successful login creates and shows the float button, logout hides it, and a confirmed exit
 * destroys it.
 */
package com.talvirex.mobile.pay.agent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.talvirex.mobile.pay.agent.uc.UCModel;
import com.talvirex.mobile.pay.util.JsonUtil;
import com.talvirex.mobile.pay.util.ReadFileUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AugPayUCAgent extends AugPayBaseAgent {
    /**
     * Static, so the ids loaded by init are shared with startPay, which reads the server id from
     * it.
     */
    private static UCModel model = new UCModel();
    private String TAG = AugPayUCAgent.class.getName();

    JSONObject jsonOnFinish = new JSONObject();
    /**
     * Holds the last Activity passed to any public method. The float-button helpers read it when
     * their runnables run, not when they are posted, so a later call can change which Activity
     * they use.
     */
    private Activity mContext = null;

    @Override
    public void login(final Activity activity) {
        mContext = activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    UCGameSDK.defaultSDK().login(activity, new UCCallbackListener<String>() {

                        @Override
                        public void callback(int code, String msg) {
                            // A code other than 0 or -10 is answered as failed too.
                            JSONObject json = JsonUtil.generateJsonLogin("failed", "", "", "");
                            // On success the role data is submitted at once, while create and show
                            // are posted and run later in posting order, so the button is created
                            // before it is shown. The reply carries the session id from getSid.
                            if (code == 0) {  //登录成功
                                ucSdkSubmitExtendData();
                                ucSdkCreateFloatButton();
                                showSdkFloatButton();
                                json = JsonUtil.generateJsonLogin("ok", UCGameSDK.defaultSDK().getSid(), "", "");
                            }
                            if (code == -10) {  //没有初始化就进行登录调用，需要游戏调用SDK初始化方法
                                json = JsonUtil.generateJsonLogin("failed", "", "", "");
                            }

                            final String result = json.toString();
                            // Posted rather than sent directly, so the message leaves from the
                            // main thread whatever thread the SDK calls back on.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(loginGameObj, loginCallbackMethod, result);
                                }
                            });
                        }
                    });

                } catch (UCCallbackListenerNullException e) {     //UCCallbackListenerNullException - 监听器为空异常
                    // A null-listener exception is only logged, and the game then gets no login
                    // reply.
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    @Override
    public void exit(final Activity activity) {
        mContext = activity;
        // With a null activity nothing is posted, and no exit reply is sent.
        if (mContext != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UCGameSDK.defaultSDK().exitSDK(mContext, new UCCallbackListener<String>() {
                        // -703: 取消退出, -702: 确认退出
                        @Override
                        public void callback(int code, String data) {
                            // Codes other than -703 and -702 send nothing to the game.
                            if (-703 == code) {
                                UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("cancel").toString());
                            } else if (-702 == code) {
                                Log.e("UCGameSDK", "退出SDK");
                                // The button is destroyed in its own posted runnable, so the ok
                                // reply here can reach the game before that runnable runs.
                                ucSdkDestoryFloatButton();
                                UnityPlayer.UnitySendMessage(exitGameObj, exitCallbackMethod, JsonUtil.generateJsonStatus("ok").toString());
                            }
                        }
                    });
                }
            });
        }
    }

    private void ucSdkDestoryFloatButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reads mContext when the runnable runs, and a null value skips the call.
                if (mContext != null) {
                    UCGameSDK.defaultSDK().destoryFloatButton(mContext);
                }
            }
        });
    }

    private void ucSdkCreateFloatButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // mContext is passed without a null check here. The status callback is only
                    // logged.
                    UCGameSDK.defaultSDK().createFloatButton(mContext, new UCCallbackListener<String>() {
                        @Override
                        public void callback(int statuscode, String data) {
                            Log.d("SelectServerActivity`floatButton Callback", "statusCode == " + statuscode + "  data == " + data);
                        }
                    });
                } catch (UCCallbackListenerNullException e) {
                    Log.e(TAG, e.toString());
                } catch (UCFloatButtonCreateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    private void showSdkFloatButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext != null) {
                    try {
                        // Same call as in hideSdkFloatButton except for the last argument, which
                        // is true here to show and false there to hide. 0 and 0.2 are passed
                        // unchanged in both.
                        UCGameSDK.defaultSDK().showFloatButton(mContext, 0, 0.2, true);
                    } catch (UCCallbackListenerNullException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });
    }

    private void hideSdkFloatButton() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContext != null) {
                    try {
                        UCGameSDK.defaultSDK().showFloatButton(mContext, 0, 0.2, false);
                    } catch (UCCallbackListenerNullException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });
    }

    // 仅供参考，参数传递方式取决于游戏自身
    private void ucSdkSubmitExtendData() {
        // Any exception from building the JSON or from submitExtendData is caught and logged, so
        // login still goes on to its reply.
        try {
            JSONObject jsonExData = new JSONObject();
            jsonExData.put("roleId", "R0010");
            jsonExData.put("roleName", "令狐一冲");
            jsonExData.put("roleLevel", "99");
            jsonExData.put("zoneId", 192825); // 区服ID
            jsonExData.put("zoneName", "游戏一区-逍遥谷");
            UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);

            Log.i("UCGameSDK", "提交游戏扩展数据功能调用成功");
        } catch (Exception e) {
            Log.e("UCGameSDK", "提交游戏扩展数据功能调用失败");
        }
    }

    @Override
    public void startPay(final Activity activity, final HashMap<String, String> map) {
        mContext = activity;
        // Built and sent on the calling thread, unlike login, which posts to the main looper.
        PaymentInfo pInfo = new PaymentInfo();
        pInfo.setAllowContinuousPay(true);                  //允许连续充值
        // Uses the server id loaded by init; before init this is whatever value the model holds.
        pInfo.setServerId(model.getServerId());             // 设置服务器ID至pInfo
        pInfo.setCustomInfo("callback");                    // 设置游戏方自定返回信息至pInfo
        if (map.containsKey("price")) {
            // Cents to yuan, so 250 becomes 2.5. Without a price key the amount stays unset.
            pInfo.setAmount(Integer.valueOf(map.get("price")) / 100f);
        }
        try {
            UCGameSDK.defaultSDK().pay(activity, pInfo  //充值接口需要传递paymentinfo对象参数,注册pay回调的监听
                    , new UCCallbackListener<OrderInfo>() {
                        // statudcode为0时data可以正常解析, 非0时data数据无意义
                        @Override
                        public void callback(int statudcode, OrderInfo data) {
                            // json stays null unless one of the three known codes matches. The
                            // null check below then gives every other code a failed reply with an
                            // empty message.
                            JSONObject json = null;
                            if (statudcode == -10) {
                                json = JsonUtil.generateJsonPay("failed", generateJsonBody(statudcode, "没有初始化就进行登录调用，需要游戏调用SDK初始化方法 "));
                            }
                            if (statudcode == 0) {
                                // data is read only here, in line with the note that it is
                                // meaningful just for 0.
                                json = JsonUtil.generateJsonPay("ok", data.getJsonObject());
                            }
                            if (statudcode == -500) {
                                json = JsonUtil.generateJsonPay("failed", generateJsonBody(statudcode, "用户退出充值界面 "));
                            }
                            if (json == null) {
                                json = JsonUtil.generateJsonPay("failed", generateJsonBody(statudcode, ""));
                            }

                            final String result = json.toString();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(payGameObj, payCallbackMethod, result);
                                }
                            });
                        }
                    });
        } catch (UCCallbackListenerNullException e) {
            // If the listener is rejected, the game gets no pay reply.
            Log.e(TAG, e.toString());                       //监听为空时抛出此异常
        }
    }

    @Override
    public void init(final Activity activity) {
        mContext = activity;
        Properties properties = ReadFileUtil.readProperties("uc_pay.properties", activity);
        // A missing file or key leaves the model's previous value, and a non-numeric value throws
        // NumberFormatException.
        if (properties != null && properties.getProperty("cpId") != null) {
            model.setCpId(Integer.valueOf(properties.getProperty("cpId")));
        }
        if (properties != null && properties.getProperty("gameId") != null) {
            model.setGameId(Integer.valueOf(properties.getProperty("gameId")));
        }
        if (properties != null && properties.getProperty("serverId") != null) {
            model.setServerId(Integer.valueOf(properties.getProperty("serverId")));
        }

        // The ids are copied from the model after loading, so a value missing from the file is
        // sent as whatever the model held.
        GameParamInfo gpi = new GameParamInfo();
        gpi.setCpId(model.getCpId());
        gpi.setGameId(model.getGameId());
        gpi.setServerId(model.getServerId());

        gpi.setFeatureSwitch(new FeatureSwitch(true, false));
        //设置登录页面的横竖屏显示 必须在初始化之前进行
        UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE); //游戏如果竖屏显示,此行代码不用设置; 游戏如果横屏显示,此行代码必须要设置
        // Both settings are applied before initSDK below.
        UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);

        try {
            // Called directly on the calling thread. The result codes are only logged, so the game
            // is never told whether init succeeded.
            UCGameSDK.defaultSDK().initSDK(activity, UCLogLevel.DEBUG, false, gpi                 //注意此日志输出等级设置
                    , new UCCallbackListener<String>() {                    //输入初始化日志输出等级,是否是竖屏模式,游戏参数信息以及回调监听

                        @Override
                        public void callback(int code, String msg) {
                            switch (code) {
                                case 0:
                                    Log.i(TAG, "初始化成功,可以执行后续的登录充值操作");
                                    break;
                                case -100:
                                    Log.e(TAG, "初始化失败,不能进行后续操作");
                                    break;
                                default:
                                    break;
                            }

                        }
                    });
        } catch (UCCallbackListenerNullException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void logout(Activity activity) {
        mContext = activity;

        // hideSdkFloatButton posts its own runnable, so the button is hidden only after logout()
        // has been called in this one. This method sends nothing to Unity; the listener registered
        // in setLogoutListener is the route for any logout reply.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    hideSdkFloatButton();
                    UCGameSDK.defaultSDK().logout();
                } catch (UCCallbackListenerNullException e) {
                    Log.e(TAG, "未设置退出侦听器 " + e.toString());
                }
            }
        });

    }

    @Override
    public void setLogoutListener(final Activity activity,
                                  final String gameObj, final String callbackMethod) {
        mContext = activity;
        try {
            // Registers a single listener for the SDK's logout notices. gameObj and callbackMethod
            // come from the arguments, not from the base agent's logout fields.
            UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
                @Override
                public void callback(int statuscode, String data) {
                    JSONObject json;
                    // Only 0 reports ok; -11, -10, -2 and every other code report failed.
                    switch (statuscode) {
                        case 0:
                            json = generateJsonMsg("ok");
                            break;

                        case -11:
                        case -10:
                        case -2:
                            json = generateJsonMsg("failed");
                            break;
                        default:
                            json = generateJsonMsg("failed");
                            break;
                    }

                    final String result = json.toString();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            UnityPlayer.UnitySendMessage(gameObj, callbackMethod, result);
                        }
                    });
                }
            });

        } catch (UCCallbackListenerNullException e) {
            // If registration fails, no logout reply will reach the game.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Builds {"status": status}, and a JSONException is only printed.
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
     * Body for failed pay replies, holding msg and the raw SDK code so the game can tell failures
     * apart.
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
