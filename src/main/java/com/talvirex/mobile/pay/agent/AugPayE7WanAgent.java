package com.talvirex.mobile.pay.agent;

/**
 * 7wan: 没有接入SDK, 与机锋一样回复
 */
public class AugPayE7WanAgent extends AugPayGfanAgent {
}
