/*
 * Holds UC's three integer identifiers, cpId, gameId and serverId, each 0 until it is set; it has
 * no other logic.
 */
package com.talvirex.mobile.pay.agent.uc;

/**
 * UC配置: cpId, gameId, serverId
 */
public class UCModel {
	private int cpId;
	private int gameId;
	private int serverId;

	public int getCpId() {
		return cpId;
	}

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
}
