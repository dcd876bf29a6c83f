/*
 * Holds one social account's tokens, expiry values, open id and optional UserInfo, and persists it
 * in a single private SharedPreferences file. Each account is stored as one JSON string under a
 * caller-supplied snsKey. saveAccount writes the current object and getAccount rebuilds one from
 * the stored text. removeAccount deletes one key and removeAll deletes every key. Every static
 * method and saveAccount first fetch the application Context from AugSnsSDK.
 */
package com.talvirex.mobile.socialengine.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 帐号数据
 */
public class SnsAccount {

    public final static String AUG_TOKEN_KEY           = "AUG_TOKEN_KEY";
    public final static String AUG_USER_ID           = "AUG_USER_ID";

    /**
     * Every account lives in this one file, with one entry per snsKey.
     */
    private static final String PREFERENCE_KEY         = "AugShareSDK_PREFERENCE_KEY";

    /**
     * These defaults mean an account built by the private constructor reads as empty rather than
     * null. A constructor given null replaces them.
     */
    private String              mAccessToken           = "";
    private long                mExpriedIn;
    private String              mOpenId               = "";
    private String              mRefreshToken         = "";
    private long                mRefreshTokenExpiresIn = 0;
    private UserInfo              mUserInfo;

    /**
     * Only getAccount uses this, to return an empty account when nothing is stored or the JSON
     * fails to parse.
     */
    private SnsAccount() {

    }
    public SnsAccount(String access_token, long expried_in) {
        mAccessToken = access_token;
        mExpriedIn = expried_in;
    }

    public SnsAccount(String access_token,
                      long expried_in, String open_id ) {
        mAccessToken = access_token;
        mExpriedIn = expried_in;
        mOpenId = open_id;

    }

    public SnsAccount(String access_token,
                      long expried_in,
                      String open_id,
                      String refresh_token,
                      long refresh_token_expires_in) {
        mAccessToken = access_token;
        mExpriedIn = expried_in;
        mOpenId = open_id;
        mRefreshToken = refresh_token;
        mRefreshTokenExpiresIn = refresh_token_expires_in;
    }

    public SnsAccount(String accessToken,long expriedIn,String openId,String refreshToken,long refreshTokenExpiresIn,
                      UserInfo userInfo){
        this.mAccessToken=accessToken;
        this.mExpriedIn=expriedIn;
        this.mOpenId=openId;
        this.mRefreshToken=refreshToken;
        this.mRefreshTokenExpiresIn=refreshTokenExpiresIn;
        this.mUserInfo=userInfo;
    }


    /**
     * 保存其账户信息
     * 
     * @param snsKey snskey
     */
    public void saveAccount(String snsKey) {

        Context context = AugSnsSDK.getAppContext();

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // user_info is nested as a Gson JSON string inside this object, so getAccount has to parse
        // it in a second step.
        try {
            JSONObject obj = new JSONObject();
            obj.put("access_token", mAccessToken);
            obj.put("expried_in", mExpriedIn);
            obj.put("open_id", mOpenId);
            obj.put("refresh_token", mRefreshToken);
            obj.put("refresh_token_expires_in", mRefreshTokenExpiresIn);
            // A null mUserInfo is written as the text null, which Gson reads back as a null
            // UserInfo.
            obj.put("user_info", new Gson().toJson(mUserInfo));
            editor.putString(snsKey, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.commit();
    }

    /**
     * 删除账户信息
     *
     * @param snsKey snskey
     */
    public static void removeAccount( String snsKey ) {
        Context context = AugSnsSDK.getAppContext() ;

        SharedPreferences sp = context
                .getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove( snsKey);
        editor.commit();
    }


    /**
     * 获取帐号信息
     * 
     * @param snsKey snskey
     * @return 保存的帐号，没有时为空帐号
     */
    public static SnsAccount getAccount(String snsKey) {

        Context context = AugSnsSDK.getAppContext();

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(snsKey, null);
        SnsAccount acc;
        // This covers both a missing key (the null default) and an empty stored string.
        if (TextUtils.isEmpty(jsonStr)) {
            acc = new SnsAccount();
        } else {
            try {

                JSONObject obj = new JSONObject(jsonStr);

                // optString and optLong give an empty string and 0 for absent fields, so entries
                // without refresh fields still load. A missing or null user_info yields a null
                // UserInfo.
                acc = new SnsAccount(obj.optString("access_token"),
                        obj.optLong("expried_in"),
                        obj.optString("open_id"),
                        obj.optString("refresh_token"),
                        obj.optLong("refresh_token_expires_in"),
                        new Gson().fromJson(obj.optString("user_info"),UserInfo.class));

            } catch (JSONException e) {
                // A corrupt entry is not removed, so each later call for this key fails the same
                // way and returns an empty account.
                e.printStackTrace();
                acc = new SnsAccount();
            }

        }
        return acc;
    }

    public static void removeAll() {
        Context context = AugSnsSDK.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear().commit();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpriedIn() {
        return mExpriedIn;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public long getRefreshTokenExpiresIn() {
        return mRefreshTokenExpiresIn;
    }

    public UserInfo getUserInfo() {
        return this.mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo){
        this.mUserInfo=userInfo;
    }

    @Override
    public String toString() {
        // Gson writes the private field names here, such as mAccessToken, not the keys used by
        // saveAccount. getAccount therefore cannot read this output.
        return new Gson().toJson(this);
    }
}
