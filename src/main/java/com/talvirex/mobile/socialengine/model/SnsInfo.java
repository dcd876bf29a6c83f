/*
 * Share content passed from the dialog through the SnsInfoListener to the share calls: a title,
 * body, link, image-link string and an optional Bitmap. It implements Parcelable, so writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.talvirex.mobile.socialengine.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * sns 相关
 */
public class SnsInfo implements Parcelable {

    /**
     * 微博标题
     */
    public String         mTitle   = "";
    /**
     * 微博内容
     */
    public String         mContent = "";
    /**
     * 微博链接
     */
    public String         mLink    = "";

    /**
     * 微博图片链接
     */
    public String mImage = "";

    /**
     * 分享图片
     */
    public Bitmap mBitmap = null;


    public SnsInfo() {
    }

    /**
     * @param title 微博标题
     * @param content 微博内容
     * @param link 微博链接
     * @param image 微博图片链接
     * @param defaultImage 网络图片或本地设置的图片
     */
    public SnsInfo(String title, String content, String link, String image, Bitmap defaultImage) {
        mTitle = title;
        mContent = content;
        mLink = link;
        mImage = image;
        mBitmap = defaultImage;
    }

    /**
     * @param title 微博标题
     * @param content 微博内容
     * @param link 微博链接
     * @param image 微博图片链接
     */
    public SnsInfo(String title, String content, String link, String image) {
        // Delegates with a null Bitmap, so only the image link describes the picture.
        this(title, content, link, image, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeString(mLink);
        dest.writeString(mImage);
        // A null Bitmap is written as a null Parcelable and is read back as null.
        dest.writeParcelable(mBitmap, 0);
    }

    public final static Parcelable.Creator<SnsInfo> CREATOR = new Parcelable.Creator<SnsInfo>() {

        @Override
        public SnsInfo createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel wrote: four strings, then the Bitmap using
            // Bitmap's class loader.
            SnsInfo snsInfo = new SnsInfo();
            snsInfo.mTitle = source.readString();
            snsInfo.mContent = source.readString();
            snsInfo.mLink = source.readString();
            snsInfo.mImage = source.readString();
            snsInfo.mBitmap = source.readParcelable(Bitmap.class.getClassLoader());
            return snsInfo;
        }

        @Override
        public SnsInfo[] newArray(int size) {
            return null;
        }
    };

}
