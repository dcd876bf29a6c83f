/*
 * Dialog that lists platform names and, on a tap, reports the choice and may start a share or
 * invite for it. The caller's OnClickListViewItem hears first. Then, only if the static
 * mSnsInfoListener is set, that listener fills mSnsInfo for the chosen name, and AugSnsSDK is
 * called with the static mSnsSsoListener. Both listeners are static, so every instance uses
 * whatever they hold at tap time. Each tap closes the dialog.
 */
package com.talvirex.mobile.socialengine.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirex.mobile.socialengine.AugSnsSDK;
import com.talvirex.mobile.socialengine.common.utils.ResourceUtil;
import com.talvirex.mobile.socialengine.controller.listeners.SnsListeners;
import com.talvirex.mobile.socialengine.model.SnsInfo;

import java.util.List;

public class ChoosePlatformDialog extends Dialog {

    private Activity mActivity;

    private DialogShareAdapter mDialogShareAdapter;

    private ListView mListView;

    private TextView mShowTitle; // 提示文字

    /**
     * Set on each tap to the chosen name, and read only inside the click handler.
     */
    private String mPlatform; // 返回选择项平台

    private int mShareOrInvite; // 标示是分享界面还是邀请界面，点击item后跳转页面。0：分享；1：邀请。

    /**
     * 设置微博信息
     */
    public SnsInfo mSnsInfo;

    /**
     * 微博信息回调，有监听者时，会自行去调用接口。
     */
    public static SnsListeners.SnsInfoListener mSnsInfoListener;

    /**
     * 微博sso回调
     */
    public static SnsListeners.SnsSsoListener mSnsSsoListener;

    /**
     * Because it extends View.OnClickListener, implementers must also supply onClick. This dialog
     * only calls onCustomClick.
     */
    public interface OnClickListViewItem extends View.OnClickListener {

        /**
         *
         * @param platform
         *            返回内容为当前选择的社交平台
         * @param shareOrInvite
         * 			标示是分享界面还是邀请界面，点击item后跳转页面。0：分享；1：邀请。
         */
        void onCustomClick(String platform, int shareOrInvite);
    }

    /**
     * Row positions index data directly, so the adapter is expected to show data in the same
     * order. share_or_invite sets both the title and the mode used on tap.
     */
    public ChoosePlatformDialog(final Context context, final List<String> data, int share_or_invite,
                                final OnClickListViewItem onClickListener) {
        // Style, layout and view ids are looked up by name through ResourceUtil. setContentView
        // has to run before the findViewById calls, which would otherwise find nothing.
        super(context, ResourceUtil.getResource("R.style.se_share_dialog"));
        // The Context is cast, so anything other than an Activity throws ClassCastException here.
        mActivity = (Activity) context;
        setContentView(ResourceUtil.getResource("R.layout.se_dialog_share_view"));
        mDialogShareAdapter = new DialogShareAdapter(context, data);
        mShowTitle = (TextView) findViewById(ResourceUtil.getResource("R.id.se_show_title"));
        // Any value other than 0 or 1 leaves mShareOrInvite at its default of 0, giving share
        // mode. The title then keeps whatever the layout defines.
        switch (share_or_invite) {
            case 0:
                mShowTitle.setText("分享到");
                mShareOrInvite = 0;
                break;
            case 1:
                mShowTitle.setText("邀请到");
                mShareOrInvite = 1;
                break;

            default:
                break;
        }
        mListView = (ListView) findViewById(ResourceUtil.getResource("R.id.se_dialog_share_listview"));
        mListView.setAdapter(mDialogShareAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The caller is told first on every tap, even when the dialog then starts no SDK
                // call itself.
                onClickListener.onCustomClick(data.get(position), mShareOrInvite);
                mPlatform = data.get(position);

                /**
                 * 使用微博分享sdk(com.talvirex.mobile.socialengine.AugSnsSDK)
                 */
                if (mSnsInfoListener == null) {
                    // With no SnsInfoListener set, nothing is shared or invited here. The dialog
                    // just closes and leaves any action to onCustomClick.
                    dismiss();
                } else {

                    // Created once and then kept, so a later tap hands the listener the same
                    // object with whatever it held before.
                    if ( mSnsInfo == null) {
                        mSnsInfo = new SnsInfo();
                    }
                    // Each branch passes the listener the same object it then gives to AugSnsSDK,
                    // so fields the listener sets are what is sent. A name matching no branch gets
                    // no SDK call, only the dismiss.
                    if (mPlatform.equals("weibo")) {
                        mSnsInfoListener.setSnsInfo( "weibo", mSnsInfo);
                        // Only the "weibo", "qq", "wechat_friend" and "short_message" branches
                        // check the mode. The other names always call shareToSns, even in invite
                        // mode.
                        switch (mShareOrInvite) {
                            case 0:
                                AugSnsSDK.shareToSns(mActivity,  "weibo", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            case 1:
                                AugSnsSDK.inviteToSns(mActivity,  "weibo", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            // mShareOrInvite is only ever 0 or 1, so this default is not reached.
                            default:
                                break;
                        }

                    } else if (mPlatform.equals("tqq")) {
                        mSnsInfoListener.setSnsInfo( "tqq", mSnsInfo);
                        AugSnsSDK.shareToSns(mActivity, "tqq", mSnsInfo,
                                mSnsSsoListener);
                    } else if (mPlatform.equals("renren")) {
                        mSnsInfoListener.setSnsInfo( "renren", mSnsInfo);
                        AugSnsSDK.shareToSns(mActivity, "renren", mSnsInfo,
                                mSnsSsoListener);
                    } else if (mPlatform.equals("qq")) {
                        mSnsInfoListener.setSnsInfo( "qq", mSnsInfo);
                        switch (mShareOrInvite) {
                            case 0:
                                AugSnsSDK.shareToSns(mActivity, "qq", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            case 1:
                                AugSnsSDK.inviteToSns(mActivity, "qq", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            default:
                                break;
                        }

                    } else if (mPlatform.equals("wechat_friend")) {
                        mSnsInfoListener.setSnsInfo( "wechat_friend", mSnsInfo);
                        switch (mShareOrInvite) {
                            case 0:
                                AugSnsSDK.shareToSns(mActivity, "wechat_friend", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            case 1:
                                AugSnsSDK.inviteToSns(mActivity, "wechat_friend", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            default:
                                break;
                        }
                    } else if (mPlatform.equals("wechat_friend_circle")) {
                        mSnsInfoListener.setSnsInfo( "wechat_friend_circle", mSnsInfo);
                        AugSnsSDK.shareToSns(mActivity, "wechat_friend_circle", mSnsInfo,
                                mSnsSsoListener);
                    } else if (mPlatform.equals("qzone")) {
                        mSnsInfoListener.setSnsInfo( "qzone", mSnsInfo);
                        AugSnsSDK.shareToSns(mActivity, "qzone", mSnsInfo,
                                mSnsSsoListener);
                    } else if (mPlatform.equals("douban")) {
                        mSnsInfoListener.setSnsInfo( "douban", mSnsInfo);
                        AugSnsSDK.shareToSns(mActivity, "douban", mSnsInfo,
                                mSnsSsoListener);
                    } else if (mPlatform.equals("email")) {
                        mSnsInfoListener.setSnsInfo( "email", mSnsInfo);
                        AugSnsSDK.shareToSns(mActivity, "email", mSnsInfo, mSnsSsoListener);
                    } else if (mPlatform.equals("short_message")) {
                        mSnsInfoListener.setSnsInfo( "short_message", mSnsInfo);
                        switch (mShareOrInvite) {
                            case 0:
                                AugSnsSDK.shareToSns(mActivity, "short_message", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            case 1:
                                AugSnsSDK.inviteToSns(mActivity, "short_message", mSnsInfo,
                                        mSnsSsoListener);
                                break;


                            default:
                                break;
                        }
                    }

                    // Runs as soon as the SDK call returns; the dialog does not wait for any
                    // callback on mSnsSsoListener.
                    dismiss();
                }

            }
        });

    }

}
