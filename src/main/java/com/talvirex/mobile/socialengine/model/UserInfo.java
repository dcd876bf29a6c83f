/*
 * Profile of one social user, with Gson output and parsing of platform JSON. Both public parsers
 * feed each JSON object to the private parse helper, which fills fields only when type is "weibo".
 * JSON errors are printed and turn into a null result.
 */
package com.talvirex.mobile.socialengine.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable{
	private static final long serialVersionUID = -948312953878841884L;
	public String userId;
	public String provider;
    public String nickName;//用户名称
    public String firstChar;//首字母
    public String province;
    public String city;
    public String id;//社交平台ID
    public String birthday;
    public String gender;
    /**
     * The constructor sets this to an empty HashSet, and no parse code here adds to it.
     */
    public Set<String> numbers;  //电话号码
    public String avatarurl; //头像URL
    public String homepageurl;  //主页URL
    public String description;//自定义说明
    public boolean active;

    public UserInfo(){
        numbers = new HashSet<String>();
    }
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	/**
	 * Writes only eight fields as a flat JSON map. Gson drops entries with null values by default.
	 */
	public String toUnityString() {
		HashMap<String, String> info=new HashMap<String, String>();
		info.put("avatarurl", avatarurl);
		info.put("birthday", birthday);
		info.put("city", city);
		info.put("description", description);
		info.put("gender", gender);
		info.put("homepageurl", homepageurl);
		info.put("id", id);
		info.put("nickName", nickName);
		return new Gson().toJson(info);
	}
    //解析服务回调好友列表JSON转ModelList
    public static List<UserInfo> parseFriendsWithLocalMode(String jsonString,String type){
        try {
            List<UserInfo> list = new ArrayList<UserInfo>();
            JSONArray jsonArray = new JSONObject(jsonString)
                    .getJSONArray("users");

            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject jsonObject = jsonArray.getJSONObject(k);

                list.add(parse(jsonObject, type));
            }

            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    //解析服务回调用户信息JSON转Model
    public static UserInfo parseUserInfoWithLocalMode(String jsonString,String type){
        UserInfo user = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            user = parse(jsonObject, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;

    }

    /**
     * "weibo".equals also handles a null type. Any type other than "weibo" gets a UserInfo with
     * default fields only.
     */
    private static UserInfo parse(JSONObject jsonObject,String type){
        UserInfo user = null;
        if(jsonObject == null){
            return null;
        }else{
            user = new UserInfo();
            if("weibo".equals(type)){
                user.avatarurl = jsonObject.optString("avatar_large","");
                // The location is split on spaces. "A B" gives province A and city B, while "A"
                // leaves city null. An empty or missing location gives an empty province, because
                // splitting an empty string yields one empty element.
                String[] localtion = jsonObject.optString("location", "").split(" ");
                user.province = localtion[0];
                if(localtion.length>1){
                    user.city = jsonObject.optString("location", "").split(" ")[1];
                }
                user.description = jsonObject.optString("description","");
                user.gender = jsonObject.optString("gender", "");
                user.id = jsonObject.optString("id", "");
                // Built from the id, so an absent id leaves only the fixed prefix.
                user.homepageurl = "http://www.weibo.com/u/"+ user.id;
                user.nickName = jsonObject.optString("name", "");
                user.provider = "weibo";
                user.active = true;
            }
        }
        return user;
    }
}
