/*
 * Holds the settings handed to the native layer at initialisation, plus the enums that callers use
 * to tag content and read verdicts. Callers fill a Builder through chained setters and call build,
 * which returns that same object typed as CPConfig. CPManager later flattens it with toNativeValue
 * and also reads mScenes directly to decide whether a scene was registered.
 */
package com.bytedance.mobile.cpsdk;

import java.util.ArrayList;
import java.util.List;

public class CPConfig {
    public enum CPScenes {
        kCPSceneTypeGeneralPublicChat(0x1),//公屏
        kCPSceneTypeGeneralGroupChat(0x2),//群聊
        kCPSceneTypeGeneralPrivateChat(0x3),//私聊
        kCPSceneTypeRoleName(0x4);//昵称

        /**
         * Stored as long although the constructor takes an int, so getScene can be compared
         * against the Long values kept in mScenes.
         */
        private long mScene;

        CPScenes(int Scene)
        {
            mScene = Scene;
        }
        public long getScene() { return mScene; }
    }

    public enum ContentType {
        kCPContentTypeText(0x1),//文字
        kCPContentTypeAudio(0x2),//音频
        kCPContentTypeImage(0x3),//图片
        kCPContentTypeVideo(0x4);//视频

        private long mContentType;
        ContentType(long ContentType)
        {
            mContentType = ContentType;
        }
        public long getContentType() { return mContentType; }
    }

    public enum CPVerrificationResult {
        CPVerificationResultPass(0x0),//正常
        CPVerificationResultReject(0x1),//屏蔽
        CPVerificationResultSelf(0x2);//自定义错误码

        private int mResult;
        CPVerrificationResult(int Result)
        {
            mResult = Result;
        }
        public int getResult() { return mResult; }
    }

    /**
     * Defaults to an empty string, which build accepts; only an explicit null is rejected.
     */
    public String mAppID = "";//必填 APPid
    public String mChannel = "";//选填 渠道号
    public String mDeviceID = "";//选填 设备ID
    public String mSessionID = "";//选填 会话ID
    public List<Long> mScenes = new ArrayList<Long>();//场景ID

    private CPConfig() {}

    /**
     * Turns null into an empty string and trims whitespace, so the native side never receives
     * null.
     */
    String wrap(String s) {
        if (s == null) {
            return "";
        }
        return s.trim();
    }

    /**
     * Zero is encoded as an empty string, the same as an unset value.
     */
    String wrap(int i) {
        if (i == 0) {
            return "";
        }
        return i + "";
    }

    /**
     * Output layout: app ID, channel, device ID and session ID first, then one entry per scene in
     * insertion order. Example: app ID "7", no other fields, and scenes public chat then private
     * chat give ["7", "", "", "", "1", "3"].
     */
    public String[] toNativeValue() {
        List<String> list = new ArrayList<String>();
        list.add(wrap(mAppID));
        list.add(wrap(mChannel));
        list.add(wrap(mDeviceID));
        list.add(wrap(mSessionID));
        for (Long l : mScenes) {
            // Scene values are narrowed to int; the enum values are 1 to 4, so nothing is lost.
            list.add(wrap(l.intValue()));
        }
        return list.toArray(new String[0]);
    }

    /**
     * Extends CPConfig, so the setters mutate the very object that build returns, and later setter
     * calls still change an already-built config.
     */
    public static class Builder extends CPConfig {

        public Builder() {
            super();
        }

        public Builder setAppID(String AppID) {
            mAppID = AppID;
            return this;
        }

        public Builder setChannel(String Channel) {
            mChannel = Channel;
            return this;
        }

        public Builder setDeviceID(String deviceID) {
            mDeviceID = deviceID;
            return this;
        }

        public Builder setSecssionID(String SecssionID) {
            mSessionID = SecssionID;
            return this;
        }

        public Builder addScene(CPScenes Scene) {
            // Duplicates are not filtered; adding a scene twice stores it twice and toNativeValue
            // emits it twice.
            mScenes.add(Scene.getScene());
            return this;
        }

        /**
         * Only checks for null; an empty or blank app ID passes.
         */
        public CPConfig build() {
            if (mAppID != null) {
                return this;
            } else {
                throw new IllegalArgumentException("appID must be set!");
            }
        }
    }
}
