package com.pelvavia.android.broadcast;

/**
 * 接收GCM的广播(REGISTRATION、RECEIVE)，交给配置的通知服务。清单中只收持有c2dm SEND权限者发来的广播
 */
public class GcmBroadcastReceiver extends PushBroadcastReceiver {
}
