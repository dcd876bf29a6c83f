package com.qihoopay.insdk.activity;

import android.app.Activity;

/** Stand-in for the 360 SDK's activity that hosts its pages; the Matrix stand-in answers without showing it. */
public class ContainerActivity extends Activity {
}
