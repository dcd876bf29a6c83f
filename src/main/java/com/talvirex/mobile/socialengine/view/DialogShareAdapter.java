/*
 * Builds the rows of a share-target list, where each item is a string key such as "weibo" or "qq".
 * getView inflates a new row layout, chooses an icon and a Chinese label for the key, and marks
 * the final row by hiding its divider and showing a spacer. Every layout, view id and drawable is
 * looked up by name through ResourceUtil.getResource instead of through generated R fields.
 */
package com.talvirex.mobile.socialengine.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;

import java.util.List;

public class DialogShareAdapter extends BaseAdapter{
	
	private LayoutInflater mLayoutInflater;
	/**
	 * Kept as the caller's list reference; when it is null, getCount reports no rows and getItem
	 * returns null.
	 */
	private List<String> mPlatformStrings;
	
	public DialogShareAdapter(Context context,List<String> data) {
		mLayoutInflater = LayoutInflater.from(context);
		mPlatformStrings = data;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero rows, so a list view never calls getView and never reaches the
		// unguarded get(position) there.
		return mPlatformStrings != null ? mPlatformStrings.size():0;
	}

	@Override
	public Object getItem(int position) {
		return mPlatformStrings != null ? mPlatformStrings.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Each position doubles as its id, so an id follows the row's place in the list and not
		// the key stored there.
		return mPlatformStrings == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and replaces the convertView argument, so every
		// branch below starts from the layout's default icon, text and visibilities.
		convertView = mLayoutInflater.inflate(ResourceUtil.getResource("R.layout.se_dialog_share_listview_item" ), null);
		TextView tv = (TextView) convertView.findViewById(ResourceUtil.getResource("R.id.se_dialog_share_listview_textview" ));
		ImageView imageView = (ImageView) convertView.findViewById(ResourceUtil.getResource("R.id.se_dialog_share_listview_imageview"));
		
		// The key is matched with exact, case-sensitive equals against the chain below; a key that
		// matches no branch keeps the layout's default icon and text.
		String platform = mPlatformStrings.get(position);
		
		//如果是新浪微博
		if(platform.equals("weibo")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_sina_normal"));
			tv.setText("新浪微博");
		}
		//如果是腾讯微博
		else if(platform.equals("tqq")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_weibo"));
			tv.setText("腾讯微博");
		}
		//如果是人人网
		else if(platform.equals("renren")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_renren_normal"));
			tv.setText("人人网");
		}
		//如果是QQ好友
		else if(platform.equals("qq")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_qq_normal"));
			tv.setText("QQ好友");
		}
		//如果是微信好友
		else if(platform.equals("wechat_friend")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_weichat_normal"));
			tv.setText("微信好友");
		}
		//如果是微信朋友圈
		else if(platform.equals("wechat_friend_circle")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_weixin2_normal"));
			tv.setText("微信朋友圈");
		}
		//如果是QQ空间
		else if(platform.equals("qzone")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_qzone_normal"));
			tv.setText("QQ空间");
		}
		//如果是豆瓣
		else if(platform.equals("douban")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.se_douban_normal"));
			tv.setText("豆瓣");
		}
		//如果是邮箱
		else if(platform.equals("email")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.douban_normal"));
			tv.setText("邮件");
		}
		//如果是短信
		else if(platform.equals("short_message")){
			imageView.setImageResource(ResourceUtil.getResource("R.drawable.douban_normal"));
			tv.setText("信息");
		}
		
		
		View lineView = convertView.findViewById(ResourceUtil.getResource("R.id.se_dialog_share_listview_line"));
		View emptyView = convertView.findViewById(ResourceUtil.getResource("R.id.se_dialog_share_listview_empty"));
		
		// Only the last index gets the spacer instead of the divider; with five keys, position 4
		// shows the spacer and positions 0 to 3 show the line.
		if(position == mPlatformStrings.size()-1){
			lineView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
			lineView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}
