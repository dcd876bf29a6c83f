package cn.uc.gamesdk.info;

/** Stand-in for the UC SDK's payment. */
public class PaymentInfo {
	private float amount;

	public void setAllowContinuousPay(boolean allow) {
	}

	public void setServerId(int serverId) {
	}

	public void setCustomInfo(String customInfo) {
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}
}
