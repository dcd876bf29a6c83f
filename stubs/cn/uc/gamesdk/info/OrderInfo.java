package cn.uc.gamesdk.info;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the UC SDK's paid order. */
public class OrderInfo {
	private final String orderId;
	private final float orderAmount;

	public OrderInfo(String orderId, float orderAmount) {
		this.orderId = orderId;
		this.orderAmount = orderAmount;
	}

	public JSONObject getJsonObject() {
		try {
			return new JSONObject().put("orderId", orderId).put("orderAmount", orderAmount);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
