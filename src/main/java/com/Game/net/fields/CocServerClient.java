/*
 * Sends named form requests to a remote game server and turns each JSON reply into calls on
 * SessionState. initialize() must run first: it installs the shared TaskRunner instance, builds
 * three endpoint URLs from a host read out of coc.bin, and binds each request's send and receive
 * key arrays from MessageFields. process() then picks a handler by request name. Each handler
 * posts the form, checks that the reply's "COC" field names the matching response, reads values by
 * key position, and passes them on or reports an error code. It always ends with
 * SessionState.clearPending(). Only reqLogin runs before a login has set loggedIn; release()
 * clears the instance, URLs and keys again.
 */
package com.Game.net.fields;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.LineSplitter;
import com.VelmeTec.cache.ResourceCache;
import com.VelmeTec.dlc.lifecycle.ModuleLifecycle;
import com.VelmeTec.net.FormRequest;
import com.VelmeTec.net.JsonArrayReader;
import com.VelmeTec.net.JsonObjectReader;
import com.VelmeTec.net.TaskRunner;
import com.Game.battle.Callback;
import com.Game.common.GameCallbacks;

import java.util.ArrayList;

/**
 * Every handler below follows the same sequence: post the form, then report code 1 if no reply
 * came back. Otherwise it reads the fields, reports code 2 if the reader flagged errors, and
 * applies the values if not. It then clears the reader and the pending state.
 */
public final class CocServerClient extends TaskRunner implements MessageFields, Callback, GameCallbacks
{
    /**
     * Each pair holds the keys sent with one request and the keys read from its reply. Replies are
     * read by array index, so the order of a MessageFields array must match the order the handler
     * reads it in. All of these stay null until initialize() runs and become null again after
     * release().
     */
    private static String[] reqLoginSendKeys;
    private static String[] reqLoginReceiveKeys;
    private static String[] reqIsAPlayerSendKeys;
    private static String[] reqIsAPlayerReceiveKeys;
    private static String[] reqGetChallengesSendKeys;
    private static String[] reqGetChallengesReceiveKeys;
    private static String[] reqGetChallengesReceivePlayerKeys;
    private static String[] reqSendChallengesSendKeys;
    private static String[] reqSendChallengesReceiveKeys;
    private static String[] reqGetFriendsNotChallengedSendKeys;
    private static String[] reqGetFriendsNotChallengedReceiveKeys;
    private static String[] reqGetFriendsNotChallengedReceivePlayerKeys;
    private static String[] reqGetPlayerOfSameRankSendKeys;
    private static String[] reqGetPlayerOfSameRankReceiveKeys;
    private static String[] reqGetQuestResultsSendKeys;
    private static String[] reqGetQuestResultsReceiveKeys;
    private static String[] reqGetBestPlayersSendKeys;
    private static String[] reqGetBestPlayersReceiveKeys;
    private static String[] reqNotifyPlayerSendKeys;
    private static String[] reqNotifyPlayerReceiveKeys;
    private static String[] reqUploadSavingSendKeys;
    private static String[] reqUploadSavingReceiveKeys;
    private static String[] reqComicPageSendKeys;
    private static String[] reqComicPageReceiveKeys;
    private static String[] reqDeviceInfoSendKeys;
    private static String[] reqDeviceInfoReceiveKeys;
    /**
     * All three share the one host from coc.bin. Quest results go to the stats URL, best players
     * go to the score URL, and every other request goes to gameServerUrl.
     */
    private static String gameServerUrl;
    private static String statsServerUrl;
    private static String scoreServerUrl;
    // Only requests other than reqLogin are processed once this is set by a successful login.
    private boolean loggedIn = false;

    /**
     * In the shown code, instances come only from initialize(), which stores one in the inherited
     * static taskObject.
     */
    protected CocServerClient() {
    }

    /**
     * Must be called before any request is processed. Until then the URLs and key arrays are null,
     * and every handler builds its request from them.
     */
    public static void initialize() {
        taskObject = new CocServerClient();
        final String gameServerBaseUrl = "https://" + loadServerHost() + "/";
        gameServerUrl = gameServerBaseUrl + "index.php";
        statsServerUrl = gameServerBaseUrl + "computeStatsPerPlayer_release.php";
        scoreServerUrl = gameServerBaseUrl + "computeHighscore_release.php";
        // Each request name is tied here to its send and receive key sets. A new request type
        // needs a field pair, an assignment here, a reset in release() and a branch in process().
        reqLoginSendKeys = MessageFields.profileFields;
        reqLoginReceiveKeys = MessageFields.authorizationFields;
        reqIsAPlayerSendKeys = MessageFields.connectionFields;
        reqIsAPlayerReceiveKeys = MessageFields.confirmationFields;
        reqGetChallengesSendKeys = MessageFields.playerFields;
        reqGetChallengesReceiveKeys = MessageFields.baseUrlListFields;
        reqGetChallengesReceivePlayerKeys = MessageFields.receiverFields;
        reqSendChallengesSendKeys = MessageFields.senderFields;
        reqSendChallengesReceiveKeys = MessageFields.confirmationErrorFields;
        reqGetFriendsNotChallengedSendKeys = MessageFields.playerIdDateFields;
        reqGetFriendsNotChallengedReceiveKeys = MessageFields.listFields;
        reqGetFriendsNotChallengedReceivePlayerKeys = MessageFields.friendFields;
        reqGetPlayerOfSameRankSendKeys = MessageFields.rankingFields;
        reqGetPlayerOfSameRankReceiveKeys = MessageFields.opponentFields;
        reqGetQuestResultsSendKeys = MessageFields.questScoreFields;
        reqGetQuestResultsReceiveKeys = MessageFields.sumScoreFields;
        reqGetBestPlayersSendKeys = MessageFields.questFields;
        reqGetBestPlayersReceiveKeys = MessageFields.topScoreFields;
        reqNotifyPlayerSendKeys = MessageFields.inviteFields;
        reqNotifyPlayerReceiveKeys = MessageFields.resultFields;
        reqUploadSavingSendKeys = MessageFields.savingFields;
        reqUploadSavingReceiveKeys = MessageFields.errorConfirmationFields;
        reqComicPageSendKeys = MessageFields.pageFields;
        reqComicPageReceiveKeys = MessageFields.urlConfirmationFields;
        reqDeviceInfoSendKeys = MessageFields.deviceFields;
        reqDeviceInfoReceiveKeys = MessageFields.confirmationOnlyFields;
    }
    
    /**
     * Undoes initialize(): it drops the shared instance and nulls every URL and key array. Any
     * request processed after this would build its form from null values.
     */
    public static void release() {
        if (taskObject != null) {
            final TaskRunner serverClient = taskObject;
            taskObject = null;
        }
        // The endpoint URLs are reset along with the key arrays below, so calling initialize()
        // again rebuilds everything from coc.bin.
        gameServerUrl      = null;
        statsServerUrl     = null;
        scoreServerUrl     = null;
        reqLoginSendKeys   = null;
        reqLoginReceiveKeys   = null;
        reqIsAPlayerSendKeys   = null;
        reqIsAPlayerReceiveKeys   = null;
        reqGetChallengesSendKeys   = null;
        reqGetChallengesReceiveKeys   = null;
        reqGetChallengesReceivePlayerKeys   = null;
        reqSendChallengesSendKeys   = null;
        reqSendChallengesReceiveKeys   = null;
        reqGetFriendsNotChallengedSendKeys   = null;
        reqGetFriendsNotChallengedReceiveKeys   = null;
        reqGetFriendsNotChallengedReceivePlayerKeys   = null;
        reqGetPlayerOfSameRankSendKeys   = null;
        reqGetPlayerOfSameRankReceiveKeys   = null;
        reqGetQuestResultsSendKeys   = null;
        reqGetQuestResultsReceiveKeys   = null;
        reqGetBestPlayersSendKeys   = null;
        reqGetBestPlayersReceiveKeys   = null;
        reqNotifyPlayerSendKeys   = null;
        reqNotifyPlayerReceiveKeys   = null;
        reqUploadSavingSendKeys   = null;
        reqUploadSavingReceiveKeys   = null;
        reqComicPageSendKeys   = null;
        reqComicPageReceiveKeys   = null;
        reqDeviceInfoSendKeys   = null;
        reqDeviceInfoReceiveKeys   = null;
    }
    
    // Reads the server host from the first line of coc.bin that has an "IP" entry.
    private static String loadServerHost() {
        String s = null;
        // If the resource is missing, loadRaw returns null, the loop is skipped, and null is
        // returned as the host.
        final byte[] bin = (byte[])ResourceCache.loadRaw("coc.bin", 16);
        if (bin != null) {
            // The file is split on CRLF line breaks. A file using bare LF endings comes back as a
            // single line, so only that line is searched.
            final String[] split = LineSplitter.split(new String(bin), "\r\n");
            int i = 0;
            do {
                s = DeviceUtils.parseKeyValue(split[i], "IP");
                ++i;
            } while (i < split.length && s == null);
        }
        return s;
    }
    
    /**
     * Runs when the request itself fails. It reports code 1 with the request name, the same code
     * process() reports when send() returns no reply, and then clears the pending state.
     */
    @Override
    public final void onFailure(final String s) {
        new SessionState();
        SessionState.handleRequestResult(1, s);
        SessionState.clearPending();
    }
    
    /**
     * s is the request name and list holds the form values. The array, n and s2 arguments are
     * forwarded only by reqSendChallenges and reqUploadSaving; every other request sends null, 0
     * and null in their place.
     */
    @Override
    public final void process(final String s, final ArrayList<String> list, final byte[] array, final int n, final String s2) {
        // Login is the only branch that runs whatever loggedIn holds, and every exit from it sets
        // loggedIn again.
        if (s.equals("reqLogin")) {
            final FormRequest formRequest = new FormRequest(gameServerUrl, "COC");
            new SessionState();
            // The request name, its key set, the URL and the values in list go into one form post.
            // The return value is a JSON reader over the reply, or null when nothing usable came
            // back.
            final JsonObjectReader send = formRequest.send(s, reqLoginSendKeys, gameServerUrl, list, null, 0, null);
            // With no reply, code 1 is reported and the session counts as logged out, so later
            // requests are ignored until a login succeeds.
            if (send == null) {
                SessionState.handleRequestResult(1, s);
                SessionState.clearPending();
                loggedIn = false;
                return;
            }
            // A reply of another type is dropped without calling handleRequestResult. It still
            // clears the pending state and logs the session out.
            if (!send.getString("COC").equals("resLogin")) {
                send.clear();
                SessionState.clearPending();
                loggedIn = false;
                return;
            }
            // Eight values are read by position: server time, authorized flag, player id, the
            // emailPassword string, playing flag, saving version, saving URL, and the
            // calbevelPseudo string.
            final String[] reqLoginReceiveKeys = CocServerClient.reqLoginReceiveKeys;
            final long serverTime = send.getLong(reqLoginReceiveKeys[0]);
            final boolean authorized = send.getBoolean(reqLoginReceiveKeys[1]);
            final int playerId = send.getInt(reqLoginReceiveKeys[2]);
            final String emailPassword = send.getString(reqLoginReceiveKeys[3]);
            final boolean isPlaying = send.getBoolean(reqLoginReceiveKeys[4]);
            final int savingVersion = send.getInt(reqLoginReceiveKeys[5]);
            final String savingUrl = send.getString(reqLoginReceiveKeys[6]);
            final String calbevelPseudo = send.getString(reqLoginReceiveKeys[7]);
            // The login data goes to SessionState only when no field failed to read. Otherwise
            // code 2 is reported instead.
            if (send.hasErrors()) {
                SessionState.handleRequestResult(2, s);
            }
            else {
                SessionState.applyLoginResult(serverTime, authorized, playerId, emailPassword, isPlaying, savingVersion, savingUrl, calbevelPseudo);
            }
            send.clear();
            SessionState.clearPending();
            // The login state comes from the authorized field as it was read, even on the
            // hasErrors path, where code 2 was reported and nothing was applied.
            loggedIn = authorized;
            return;
        }
        // Before a login sets this flag, every other request name falls through without a reply
        // and without clearPending(). A name that matches no branch below is skipped the same way.
        if (loggedIn) {
            // Six values come back in this order: a flag, an int, a string, two ints and a long.
            // They are handed to handleRankedOpponent in the same order.
            if (s.equals("reqIsAPlayer")) {
                final FormRequest formRequest2 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send2 = formRequest2.send(s, reqIsAPlayerSendKeys, gameServerUrl, list, null, 0, null);
                if (send2 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                // If the reply is not a resIsAPlayer reply, the handler reports nothing and just
                // clears the reader and the pending state. The handlers below do the same.
                if (send2.getString("COC").equals("resIsAPlayer")) {
                    final String[] reqIsAPlayerReceiveKeys = CocServerClient.reqIsAPlayerReceiveKeys;
                    final boolean boolean3 = send2.getBoolean(reqIsAPlayerReceiveKeys[0]);
                    final int int3 = send2.getInt(reqIsAPlayerReceiveKeys[1]);
                    final String string4 = send2.getString(reqIsAPlayerReceiveKeys[2]);
                    final int int4 = send2.getInt(reqIsAPlayerReceiveKeys[3]);
                    final int int5 = send2.getInt(reqIsAPlayerReceiveKeys[4]);
                    final long long2 = send2.getLong(reqIsAPlayerReceiveKeys[5]);
                    if (send2.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.handleRankedOpponent(boolean3, int3, string4, int4, int5, long2);
                    }
                }
                send2.clear();
                SessionState.clearPending();
                return;
            }
            // Fetches the challenge list. Each entry may pull one or two saved files, named by the
            // entry's box ids, from the baseUrl the reply supplies.
            if (s.equals("reqGetChallenges")) {
                final FormRequest formRequest3 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send3 = formRequest3.send(s, reqGetChallengesSendKeys, gameServerUrl, list, null, 0, null);
                if (send3 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send3.getString("COC").equals("resGetChallenges")) {
                    final String[] reqGetChallengesReceiveKeys = CocServerClient.reqGetChallengesReceiveKeys;
                    final String[] reqGetChallengesReceivePlayerKeys = CocServerClient.reqGetChallengesReceivePlayerKeys;
                    final String baseUrl = send3.getString(reqGetChallengesReceiveKeys[0]);
                    // Reply keys are used by position: 0 is the file base URL, 1 is the challenge
                    // array and 2 is the server time.
                    final JsonArrayReader challenges = send3.getArray(reqGetChallengesReceiveKeys[1]);
                    final long serverTime = send3.getLong(reqGetChallengesReceiveKeys[2]);
                    final int size = challenges.size();
                    // An empty list still produces one queueOpponent call. That call has count 0
                    // and index 0, uses 0 for both ids, "pending" as both statuses, "NoPseudo_" as
                    // both pseudos and -1 as both avatars, has no data, and carries the server
                    // time.
                    if (size == 0) {
                        SessionState.queueOpponent(0, 0, 0, "pending", "NoPseudo_", -1, null, 0, "pending", "NoPseudo_", -1, null, serverTime);
                    }
                    else {
                        // Each entry is passed with the total count and its own index. With 3
                        // challenges, queueOpponent is called with (3, 0, ...), then (3, 1, ...),
                        // then (3, 2, ...).
                        for (int i = 0; i < size; ++i) {
                            final JsonObjectReader item = challenges.getItem(i);
                            // The twelve per-entry keys split in half. Indices 0 to 5 describe the
                            // receiver and 6 to 11 the sender, each half read as id, number,
                            // status, pseudo, avatar and box id.
                            final int receiverId = item.getInt(reqGetChallengesReceivePlayerKeys[0]);
                            final int receiverNumber = item.getInt(reqGetChallengesReceivePlayerKeys[1]);
                            final String receiverStatus = item.getString(reqGetChallengesReceivePlayerKeys[2]);
                            final String receiverPseudo = item.getString(reqGetChallengesReceivePlayerKeys[3]);
                            final int receiverAvatar = item.getInt(reqGetChallengesReceivePlayerKeys[4]);
                            final String receiverBox = item.getString(reqGetChallengesReceivePlayerKeys[5]);
                            final int senderId = item.getInt(reqGetChallengesReceivePlayerKeys[6]);
                            final int senderNumber = item.getInt(reqGetChallengesReceivePlayerKeys[7]);
                            final String senderStatus = item.getString(reqGetChallengesReceivePlayerKeys[8]);
                            final String senderPseudo = item.getString(reqGetChallengesReceivePlayerKeys[9]);
                            final int senderAvatar = item.getInt(reqGetChallengesReceivePlayerKeys[10]);
                            final String senderBox = item.getString(reqGetChallengesReceivePlayerKeys[11]);
                            // "0_0_0" marks a side without a saved file
                            byte[] receiverData;
                            byte[] senderData;
                            // Each side's file is baseUrl + id + ".bin". For example, id "3_1_2"
                            // loads baseUrl + "3_1_2.bin". If both ids are "0_0_0", this first
                            // branch wins: receiverData stays null and senderData is requested
                            // under the "0_0_0" name.
                            if (receiverBox.equals("0_0_0")) {
                                receiverData = null;
                                senderData = ModuleLifecycle.loadFile(baseUrl + senderBox + ".bin");
                            }
                            else if (senderBox.equals("0_0_0")) {
                                receiverData = ModuleLifecycle.loadFile(baseUrl + receiverBox + ".bin");
                                senderData = null;
                            }
                            else {
                                receiverData = ModuleLifecycle.loadFile(baseUrl + receiverBox + ".bin");
                                senderData = ModuleLifecycle.loadFile(baseUrl + senderBox + ".bin");
                            }
                            // The check runs again on every entry. Once the reader has flagged an
                            // error, each later entry reports code 2 instead of being queued.
                            if (send3.hasErrors()) {
                                SessionState.handleRequestResult(2, s);
                            }
                            else {
                                SessionState.queueOpponent(size, i, receiverId, receiverStatus, receiverPseudo, receiverAvatar, receiverData, senderId, senderStatus, senderPseudo, senderAvatar, senderData, serverTime);
                            }
                            item.clear();
                        }
                    }
                }
                send3.clear();
                SessionState.clearPending();
                return;
            }

            // Sends a challenge, forwarding the extra array, n and s2 arguments with the form. The
            // reply carries a flag, a string and a time; the flag and time go to setSyncFlag.
            if (s.equals("reqSendChallenges")) {
                final FormRequest formRequest4 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send4 = formRequest4.send(s, reqSendChallengesSendKeys, gameServerUrl, list, array, n, s2);
                if (send4 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send4.getString("COC").equals("resSendChallenges")) {
                    final String[] reqSendChallengesReceiveKeys = CocServerClient.reqSendChallengesReceiveKeys;
                    final boolean boolean4 = send4.getBoolean(reqSendChallengesReceiveKeys[0]);
                    final String string12 = send4.getString(reqSendChallengesReceiveKeys[1]);
                    final long long4 = send4.getLong(reqSendChallengesReceiveKeys[2]);
                    if (send4.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.setSyncFlag(boolean4, long4);
                    }
                }
                send4.clear();
                SessionState.clearPending();
                return;
            }

            // The friends list and best players requests are handled by the static helpers further
            // down. They follow the same reply and clearing rules.
            if (s.equals("reqGetFriendsNotChallenged")) {
                fetchFriendsNotChallenged(list);
            }
            else if (s.equals("reqGetPlayerOfSameRank")) {
                final FormRequest formRequest5 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send5 = formRequest5.send(s, reqGetPlayerOfSameRankSendKeys, gameServerUrl, list, null, 0, null);
                if (send5 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send5.getString("COC").equals("resGetPlayerOfSameRank")) {
                    final String[] reqGetPlayerOfSameRankReceiveKeys = CocServerClient.reqGetPlayerOfSameRankReceiveKeys;
                    final boolean boolean5 = send5.getBoolean(reqGetPlayerOfSameRankReceiveKeys[0]);
                    final int int12 = send5.getInt(reqGetPlayerOfSameRankReceiveKeys[1]);
                    final String string13 = send5.getString(reqGetPlayerOfSameRankReceiveKeys[2]);
                    final int int13 = send5.getInt(reqGetPlayerOfSameRankReceiveKeys[3]);
                    final int int14 = send5.getInt(reqGetPlayerOfSameRankReceiveKeys[4]);
                    final long long5 = send5.getLong(reqGetPlayerOfSameRankReceiveKeys[5]);
                    if (send5.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.setOpponentAccepted(boolean5, int12, string13, int13, int14, long5);
                    }
                }
                send5.clear();
                SessionState.clearPending();
            }
            else if (s.equals("reqNotifyPlayer")) {
                final FormRequest formRequest6 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send6 = formRequest6.send(s, reqNotifyPlayerSendKeys, gameServerUrl, list, null, 0, null);
                if (send6 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send6.getString("COC").equals("resNotifyPlayer")) {
                    final String[] reqNotifyPlayerReceiveKeys = CocServerClient.reqNotifyPlayerReceiveKeys;
                    final int int15 = send6.getInt(reqNotifyPlayerReceiveKeys[0]);
                    final long long6 = send6.getLong(reqNotifyPlayerReceiveKeys[1]);
                    if (send6.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.setServerTime(long6);
                    }
                }
                send6.clear();
                SessionState.clearPending();
            }
            else if (s.equals("reqUploadSaving")) {
                final FormRequest formRequest7 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send7 = formRequest7.send(s, reqUploadSavingSendKeys, gameServerUrl, list, array, n, s2);
                if (send7 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send7.getString("COC").equals("resUploadSaving")) {
                    final String[] reqUploadSavingReceiveKeys = CocServerClient.reqUploadSavingReceiveKeys;
                    final boolean boolean6 = send7.getBoolean(reqUploadSavingReceiveKeys[0]);
                    final String string14 = send7.getString(reqUploadSavingReceiveKeys[1]);
                    final long long7 = send7.getLong(reqUploadSavingReceiveKeys[2]);
                    if (send7.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.syncServerTime(long7);
                    }
                }
                send7.clear();
                SessionState.clearPending();
            }
            else if (s.equals("reqComicPage")) {
                final FormRequest formRequest8 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send8 = formRequest8.send(s, reqComicPageSendKeys, gameServerUrl, list, null, 0, null);
                if (send8 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send8.getString("COC").equals("resComicPage")) {
                    final String[] reqComicPageReceiveKeys = CocServerClient.reqComicPageReceiveKeys;
                    final boolean boolean7 = send8.getBoolean(reqComicPageReceiveKeys[0]);
                    final String string15 = send8.getString(reqComicPageReceiveKeys[1]);
                    final long long8 = send8.getLong(reqComicPageReceiveKeys[2]);
                    if (send8.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.setServerMessage(boolean7, string15, long8);
                    }
                }
                send8.clear();
                SessionState.clearPending();
            }
            else if (s.equals("reqDeviceInfo")) {
                final FormRequest formRequest9 = new FormRequest(gameServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send9 = formRequest9.send(s, reqDeviceInfoSendKeys, gameServerUrl, list, null, 0, null);
                if (send9 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send9.getString("COC").equals("resDeviceInfo")) {
                    final String[] reqDeviceInfoReceiveKeys = CocServerClient.reqDeviceInfoReceiveKeys;
                    final boolean boolean8 = send9.getBoolean(reqDeviceInfoReceiveKeys[0]);
                    final long long9 = send9.getLong(reqDeviceInfoReceiveKeys[1]);
                    if (send9.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.refreshServerTime(long9);
                    }
                }
                send9.clear();
                SessionState.clearPending();
            }
            else if (s.equals("reqGetQuestResults")) {
                final FormRequest formRequest10 = new FormRequest(statsServerUrl, "COC");
                new SessionState();
                final JsonObjectReader send10 = formRequest10.send(s, reqGetQuestResultsSendKeys, statsServerUrl, list, null, 0, null);
                if (send10 == null) {
                    SessionState.handleRequestResult(1, s);
                    SessionState.clearPending();
                    return;
                }
                if (send10.getString("COC").equals("resGetQuestResults")) {
                    final String[] reqGetQuestResultsReceiveKeys = CocServerClient.reqGetQuestResultsReceiveKeys;
                    final int int16 = send10.getInt(reqGetQuestResultsReceiveKeys[0]);
                    final int int17 = send10.getInt(reqGetQuestResultsReceiveKeys[1]);
                    final long long10 = send10.getLong(reqGetQuestResultsReceiveKeys[2]);
                    if (send10.hasErrors()) {
                        SessionState.handleRequestResult(2, s);
                    }
                    else {
                        SessionState.setQuestSums(int16, int17, long10);
                    }
                }
                send10.clear();
                SessionState.clearPending();
            }
            else if (s.equals("reqGetBestPlayers")) {
                fetchBestPlayers(list);
            }
        }
    }

    /**
     * Each friend in the reply becomes one setPendingPlayer call with its id, its name and the
     * shared server time. An empty list makes no such calls and only clears the state.
     */
    private static void fetchFriendsNotChallenged(final ArrayList<String> list) {
        final FormRequest formRequest = new FormRequest(gameServerUrl, "COC");
        new SessionState();
        final JsonObjectReader send = formRequest.send("reqGetFriendsNotChallenged", reqGetFriendsNotChallengedSendKeys, gameServerUrl, list, null, 0, null);
        if (send == null) {
            SessionState.handleRequestResult(1, "reqGetFriendsNotChallenged");
            SessionState.clearPending();
            return;
        }
        // An unexpected reply type is dropped with no error report, as in the handlers inside
        // process().
        if (!send.getString("COC").equals("resGetFriendsNotChallenged")) {
            send.clear();
            SessionState.clearPending();
            return;
        }
        final String[] reqGetFriendsNotChallengedReceiveKeys = CocServerClient.reqGetFriendsNotChallengedReceiveKeys;
        final String[] reqGetFriendsNotChallengedReceivePlayerKeys = CocServerClient.reqGetFriendsNotChallengedReceivePlayerKeys;
        // Key 0 names the friend array and key 1 the server time. Inside each entry, key 0 is an
        // int id and key 1 is a string.
        final JsonArrayReader array = send.getArray(reqGetFriendsNotChallengedReceiveKeys[0]);
        final long long1 = send.getLong(reqGetFriendsNotChallengedReceiveKeys[1]);
        for (int i = 0; i < array.size(); ++i) {
            final JsonObjectReader item = array.getItem(i);
            final int int1 = item.getInt(reqGetFriendsNotChallengedReceivePlayerKeys[0]);
            final String string = item.getString(reqGetFriendsNotChallengedReceivePlayerKeys[1]);
            // hasErrors is checked on the outer reader for each friend. After a failed read, every
            // later friend reports code 2 instead of being stored.
            if (send.hasErrors()) {
                SessionState.handleRequestResult(2, "reqGetFriendsNotChallenged");
            }
            else {
                SessionState.setPendingPlayer(int1, string, long1);
            }
            item.clear();
        }
        send.clear();
        SessionState.clearPending();
    }
    
    /**
     * Posts to the score endpoint and reads a fixed table of six ranked players. The whole table
     * goes to loadRankings in one call.
     */
    private static void fetchBestPlayers(final ArrayList<String> list) {
        final FormRequest formRequest = new FormRequest(scoreServerUrl, "COC");
        new SessionState();
        final JsonObjectReader send = formRequest.send("reqGetBestPlayers", reqGetBestPlayersSendKeys, scoreServerUrl, list, null, 0, null);
        if (send == null) {
            SessionState.handleRequestResult(1, "reqGetBestPlayers");
            SessionState.clearPending();
            return;
        }
        if (!send.getString("COC").equals("resGetBestPlayers")) {
            send.clear();
            SessionState.clearPending();
            return;
        }
        final String[] reqGetBestPlayersReceiveKeys = CocServerClient.reqGetBestPlayersReceiveKeys;
        // The table is fixed at six rows. The reply key array must hold at least 25 keys: six rows
        // of four, then the time.
        final int[] ids = new int[6];
        final String[] names = new String[6];
        final int[] avatars = new int[6];
        final int[] scores = new int[6];
        // six entries of four keys each, followed by the server time key
        for (int i = 0, n = 0; i < 6; ++i, n += 4) {
            ids[i] = send.getInt(reqGetBestPlayersReceiveKeys[n]);
            names[i] = send.getString(reqGetBestPlayersReceiveKeys[n + 1]);
            avatars[i] = send.getInt(reqGetBestPlayersReceiveKeys[n + 2]);
            scores[i] = send.getInt(reqGetBestPlayersReceiveKeys[n + 3]);
        }
        // Index 24 is the key just after the last row, which ends at 6 × 4 − 1 = 23.
        final long long1 = send.getLong(reqGetBestPlayersReceiveKeys[24]);
        if (send.hasErrors()) {
            SessionState.handleRequestResult(2, "reqGetBestPlayers");
        }
        else {
            // The table is passed only when all 25 reads succeeded; otherwise code 2 is reported
            // and no rankings are loaded.
            SessionState.loadRankings(ids, names, avatars, scores, long1);
        }
        send.clear();
        SessionState.clearPending();
    }
}
