/*
 * Maps a platform key string to one concrete AugPayAgent and caches it in a static field for the
 * life of the process. The key is compared exactly, case-sensitively, against the PlatformType
 * constants. Once an agent has been stored, later calls return it at once without looking at the
 * key. A key with no agent (unknown, null, or one of the keys explicitly given none) leaves the
 * cache null, so the next call tries again.
 */
package com.talvirex.mobile.pay;

import android.util.Log;

import com.talvirex.mobile.pay.agent.AugPayAgent;
import com.talvirex.mobile.pay.agent.AugPayCoolpadAgent;
import com.talvirex.mobile.pay.agent.AugPayDuoKuAgent;
import com.talvirex.mobile.pay.agent.AugPayE7WanAgent;
import com.talvirex.mobile.pay.agent.AugPayGfanAgent;
import com.talvirex.mobile.pay.agent.AugPayHuaweiAgent;
import com.talvirex.mobile.pay.agent.AugPayJiuYaoAgent;
import com.talvirex.mobile.pay.agent.AugPayLenovoAgent;
import com.talvirex.mobile.pay.agent.AugPayOppoAgent;
import com.talvirex.mobile.pay.agent.AugPayPaoJiaoAgent;
import com.talvirex.mobile.pay.agent.AugPayQihooAgent;
import com.talvirex.mobile.pay.agent.AugPaySnailAgent;
import com.talvirex.mobile.pay.agent.AugPayUCAgent;
import com.talvirex.mobile.pay.agent.AugPayXiaomiAgent;

public class AugPayFactory {
	/**
	 * Shared by createPayAgent and getPayAgent. It is written only while it is null, so the first
	 * platform that resolves wins.
	 */
	private static AugPayAgent agent = null;

	public static AugPayAgent createPayAgent(String platform) {
		if(agent != null){
			return agent;
		}

		Log.e(AugPayFacade.class.getName(),"platform is "+platform);

		// The constant is the receiver of equals, so a null platform matches nothing and simply
		// falls through.
		if (PlatformType.HUAWEI.equals(platform)) {
			Log.e(AugPayFacade.class.getName(),"inside if "+platform);
			agent = new AugPayHuaweiAgent();
		} else if (PlatformType.LENOVO.equals(platform)) {
			agent = new AugPayLenovoAgent();
		} else if (PlatformType.XIAOMI.equals(platform)) {
			agent = new AugPayXiaomiAgent();
		} else if (PlatformType.OPPO.equals(platform)) {
			agent = new AugPayOppoAgent();
		} else if (PlatformType.JIUYAO.equals(platform)||PlatformType.ANZSC.equals(platform)) {
			agent = new AugPayJiuYaoAgent();
		} else if (PlatformType.PAOJIAO.equals(platform)) {
			agent = new AugPayPaoJiaoAgent();
		} else if (PlatformType.SNAIL.equals(platform)) {
			agent = new AugPaySnailAgent();
		} else if (PlatformType.DUOKU.equals(platform)) {
			agent = new AugPayDuoKuAgent();
		} else if (PlatformType.GAMEUC.equals(platform)) {
			agent = new AugPayUCAgent();
		} else if (PlatformType.GFAN.equals(platform)) {
			agent = new AugPayGfanAgent();
		} else if (PlatformType.TIANYI.equals(platform) || PlatformType.HUPU.equals(platform)|| PlatformType.TENCENT.equals(platform)) {
			// no agent available for these platforms
		} else if (PlatformType.EQIWAN.equals(platform)) {
			agent = new AugPayE7WanAgent();
		} else if (PlatformType.QIHOO.equals(platform)) {
			agent = new AugPayQihooAgent();
		} else if (PlatformType.COOLPAD.equals(platform)) {
			agent = new AugPayCoolpadAgent();
		}

		// Reached both for keys with no matching branch and for the explicitly empty branch.
		if(agent == null){
			Log.e(AugPayFacade.class.getName(),"agent is null "+platform);
		}

		return agent;
	}

	/**
	 * Returns the cached agent without creating one. It is null until createPayAgent has succeeded
	 * once.
	 */
	public static AugPayAgent getPayAgent() {
		return agent;
	}
}
