/*
 * Holds fixed lists of field names, one String array per kind of server message. Because the
 * arrays are interface constants, every implementing class inherits them and can use them
 * unqualified. Most lists include a date entry.
 */
package com.Game.net.fields;

public interface MessageFields {
	public final static String[] profileFields = { "login", "emailPassword",
			"pseudo", "avatar", "level", "rank", "date", "os",
			"connectionType", "pushId", "language" };
	public final static String[] authorizationFields = { "date", "authorized",
			"playerId", "emailPassword", "isPlaying", "savingVersion",
			"savingUrl", "calbevelPseudo", "calbevelError" };
	public final static String[] connectionFields = { "date", "playerId",
			"login", "connectionType" };
	public final static String[] confirmationFields = { "confirmation",
			"playerId", "pseudo", "avatar", "level", "date" };
	/**
	 * Same names in the same order as playerIdDateFields.
	 */
	public final static String[] playerFields = { "date", "playerId" };
	public final static String[] baseUrlListFields = { "baseUrl", "list",
			"date" };
	/**
	 * Twelve names in two blocks of six: the receiver's id, number, status, pseudo, avatar and box
	 * URL, then the same six for the sender.
	 */
	public final static String[] receiverFields = { "idReceiver",
			"numberReceiver", "statusReceiver", "pseudoReceiver",
			"avatarReceiver", "urlBoxReceiver", "idSender", "numberSender",
			"statusSender", "pseudoSender", "avatarSender", "urlBoxSender" };
	public final static String[] senderFields = { "date", "idSender",
			"numberSender", "statusSender", "boxNameSender", "levelSender",
			"rankSender", "pseudoSender", "osSender", "avatarSender",
			"idReceiver", "language" };

	/**
	 * Same contents and order as errorConfirmationFields.
	 */
	public final static String[] confirmationErrorFields = { "confirmation",
			"error", "date" };
	public final static String[] playerIdDateFields = { "date", "playerId" };
	public final static String[] listFields = { "list", "date" };
	public final static String[] friendFields = { "friendId", "friendPseudo" };
	public final static String[] rankingFields = { "date", "playerId", "pseudo",
			"avatar", "rank", "level", "os", "language" };
	public final static String[] opponentFields = { "found", "opponentId",
			"pseudoOpponent", "avatarOpponent", "levelOpponent", "date" };
	/**
	 * Begins with the five names of questFields in the same order, then adds the two scores.
	 */
	public final static String[] questScoreFields = { "date", "week",
			"playerId", "questIdFriend", "questIdCommunity",
			"scoreQuestFriend", "scoreQuestCommunity" };
	public final static String[] sumScoreFields = { "sumScoreQuestFriend",
			"sumScoreQuestCommunity", "date" };
	public final static String[] questFields = { "date", "week", "playerId",
			"questIdFriend", "questIdCommunity" };
	/**
	 * Three ranked groups of playerId, pseudo, avatar and score, then the same twelve names with a
	 * C suffix, then date, for 25 names in all.
	 */
	public final static String[] topScoreFields = { "playerId1", "pseudo1",
			"avatar1", "score1", "playerId2", "pseudo2", "avatar2", "score2",
			"playerId3", "pseudo3", "avatar3", "score3", "playerId1C",
			"pseudo1C", "avatar1C", "score1C", "playerId2C", "pseudo2C",
			"avatar2C", "score2C", "playerId3C", "pseudo3C", "avatar3C",
			"score3C", "date" };
	public final static String[] inviteFields = { "date", "idSender",
			"pseudoSender", "idReceiver" };
	public final static String[] resultFields = { "result", "date" };

	public final static String[] savingFields = { "date", "playerId",
			"formatVersion", "savingVersion" };
	public final static String[] errorConfirmationFields = { "confirmation",
			"error", "date" };
	public final static String[] pageFields = { "date", "playerId", "page",
			"language" };
	public final static String[] urlConfirmationFields = { "confirmation",
			"url", "date" };
	/**
	 * This array, receiverFields and friendFields are the only lists here without a date entry.
	 */
	public final static String[] deviceFields = { "playerId", "model",
			"manufacturer", "renderer", "ram", "cpu", "cpuSpeed",
			"deviceLanguage", "os", "osVersion", "gameVersion" };

	public final static String[] confirmationOnlyFields = { "confirmation",
			"date" };

}
