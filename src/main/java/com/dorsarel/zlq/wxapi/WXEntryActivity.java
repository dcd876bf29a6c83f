/*
 * Subclasses a social-engine activity unchanged, placing it under this app's wxapi package.
 */
package com.dorsarel.zlq.wxapi;

public class WXEntryActivity extends com.talvirex.mobile.socialengine.wxapi.WXEntryActivity {
}
