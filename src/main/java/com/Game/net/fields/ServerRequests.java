/*
 * Builds and sends the game's server requests. Each public method checks that the network is up,
 * allows at most one send per game-loop frame, and turns its arguments into a list of strings. It
 * passes that list to CocServerClient.runAsync with a request code and a request name, and returns
 * runAsync's result. The frame check compares GameSurfaceView.loopCount with currentRequestId, and
 * every method shares that state, so a second request of any kind in the same frame is dropped.
 * initBuffers must run before sendChallenges or uploadSaving, because those two copy their payload
 * into buffers it allocates.
 */
package com.Game.net.fields;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.gl.GlState;
import com.VelmeTec.l.ProgressManager;
import com.VelmeTec.net.TaskRunner;
import com.Game.common.GameCallbacks;
import com.Game.asset.GameConstants;

import java.util.ArrayList;

public final class ServerRequests implements GameConstants, MessageFields, GameCallbacks {
    /**
     * Payload area for sendChallenges, fixed at 371 bytes by initBuffers, so challenge data must
     * be at most 371 bytes long.
     */
    private static byte[] challengeBuffer;
    /**
     * Payload area for uploadSaving, sized by initBuffers' savingSize; save data longer than that
     * does not fit.
     */
    private static byte[] savingBuffer;
    /**
     * Frame number seen by the call before the current one; every send method writes it before
     * comparing.
     */
    private static int previousRequestId;
    /**
     * Loop frame of the latest send attempt; both this and previousRequestId start at -1 after
     * initBuffers.
     */
    private static int currentRequestId;
    /**
     * Low three bits are set by login from the provider: 1, 2 or 4. Bits above them are kept
     * across logins.
     */
    public static int loginProviderFlags;

    /**
     * Drops both payload buffers and stops the task runner and the client, so initBuffers must run
     * again before another payload send.
     */
    public static void releaseBuffers() {
        challengeBuffer = null;
        savingBuffer = null;
        TaskRunner.shutdown();
        CocServerClient.release();
    }

    /**
     * Clears the provider flags and resets both request ids to -1, so the next request is not held
     * back by a frame number from an earlier session.
     */
    public static void initBuffers(int savingSize) {
        loginProviderFlags = 0;
        challengeBuffer = new byte[371];
        savingBuffer = new byte[savingSize];
        TaskRunner.initialize();
        CocServerClient.initialize();
        currentRequestId = -1;
        previousRequestId = -1;
    }

    /**
     * Request code 7. Fields are time, week, player id and two fixed "0" fields. The byte week is
     * printed as a decimal int, so week 5 gives "5" and a negative byte gives a negative number.
     */
    public static boolean requestBestPlayers(byte week, int playerId) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            // Offline calls only raise the flag and return false, leaving both request ids
            // untouched.
            SessionState.networkUnavailable = true;
        } else {
            // Example: loopCount 120 on the first call sets currentRequestId to 120 and sends; a
            // second call in frame 120 finds previous and current both 120 and returns false.
            previousRequestId = currentRequestId;
            // at most one request per loop frame
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                // Seconds come from integer division of the millisecond clock, so 12345678 ms
                // becomes "12345".
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String weekText = String.valueOf(week);
                String playerText = String.valueOf(playerId);
                String zero1 = String.valueOf(0);
                String zero2 = String.valueOf(0);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(weekText);
                list.add(playerText);
                list.add(zero1);
                list.add(zero2);
                // Requests with no binary payload pass null, length 0 and no key.
                sent = CocServerClient.runAsync(7, new String("reqGetBestPlayers"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * Request code 6. The seven fields follow the parameter order, led by the time in seconds.
     */
    public static boolean requestQuestResults(byte week, int playerId, int friendQuestId, int communityQuestId, int friendScore,
            int communityScore) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String weekText = String.valueOf(week);
                String playerText = String.valueOf(playerId);
                String friendQuestText = String.valueOf(friendQuestId);
                String communityQuestText = String.valueOf(communityQuestId);
                String friendScoreText = String.valueOf(friendScore);
                String communityScoreText = String.valueOf(communityScore);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(weekText);
                list.add(playerText);
                list.add(friendQuestText);
                list.add(communityQuestText);
                list.add(friendScoreText);
                list.add(communityScoreText);
                sent = CocServerClient.runAsync(6, new String("reqGetQuestResults"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * Request code 3. Offline, it also raises syncRequested so the challenge can be sent later. A
     * dropped frame leaves saveRequested as it was.
     */
    public static boolean sendChallenges(int playerId, int slot, String status, int level, int rank,
            String playerName, int avatar, int receiverId, byte[] data, String language) {
        boolean sent;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
            SessionState.syncRequested = true;
            sent = false;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) == previousRequestId) {
                sent = false;
            } else {
                // saveRequested is cleared only when the request actually goes out.
                SessionState.saveRequested = false;
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String playerText = String.valueOf(playerId);
                String slotText = String.valueOf(slot);
                // String.valueOf turns a null status into "null", while playerName and language must
                // not be null for the copies below
                String statusText = String.valueOf(status);
                String levelText = String.valueOf(level);
                String rankText = String.valueOf(rank);
                String avatarText = String.valueOf(avatar);
                String receiverText = String.valueOf(receiverId);
                // e.g. player 12, slot 3, receiver 45 give "12_3_45", sent as a field and as
                // the last argument
                String challengeKey = playerText + "_" + slotText + "_" + receiverText;
                String nameText = new String(playerName);
                String languageText = new String(language);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(playerText);
                list.add(slotText);
                list.add(statusText);
                list.add(challengeKey);
                list.add(levelText);
                list.add(rankText);
                list.add(nameText);
                // Platform field, also used in the same form by requestPlayerOfSameRank, login and
                // sendDeviceInfo.
                list.add("android");
                list.add(avatarText);
                list.add(receiverText);
                list.add(languageText);
                // Only data.length bytes are copied, and that length goes to runAsync. Bytes
                // beyond it in the shared buffer may still hold an earlier challenge.
                DeviceUtils.copyArray(data, 0, challengeBuffer, data.length);
                // The challenge key is passed again as the last argument, next to the payload.
                sent = CocServerClient.runAsync(3, new String("reqSendChallenges"), list, challengeBuffer,
                        data.length, challengeKey);
            }
        }
        return sent;
    }

    /**
     * request code 9; the format version goes before the saving version, unlike the parameter
     * order, and the slot text is also the last argument
     */
    public static boolean uploadSaving(int playerSlot, long savingVersion, byte[] saveData, int formatVersion) {
        // Returns false when offline or when another request already went out in this frame.
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String slotText = String.valueOf(playerSlot);
                String formatVersionText = String.valueOf(formatVersion);
                String savingVersionText = String.valueOf(savingVersion);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(slotText);
                list.add(formatVersionText);
                list.add(savingVersionText);
                // saveData.length must not exceed the savingSize given to initBuffers.
                DeviceUtils.copyArray(saveData, 0, savingBuffer, saveData.length);
                // The slot text goes as the key argument; the shared saving buffer carries
                // saveData.length valid bytes.
                sent = CocServerClient.runAsync(9, new String("reqUploadSaving"), list, savingBuffer,
                        saveData.length, slotText);
            }
        }
        return sent;
    }

    /**
     * request code 8; the name goes before the receiver id; playerName must not be null
     */
    public static boolean notifyPlayer(int playerId, String playerName, int receiverId) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String playerText = String.valueOf(playerId);
                String receiverText = String.valueOf(receiverId);
                String nameText = new String(playerName);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(playerText);
                list.add(nameText);
                list.add(receiverText);
                // No payload; the server gets the four string fields only.
                sent = CocServerClient.runAsync(8, new String("reqNotifyPlayer"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * request code 5; playerName and language must not be null
     */
    public static boolean requestPlayerOfSameRank(int playerId, String playerName, int avatar, int rank, int level,
            String language) {
        // Offline, it sets networkUnavailable only, unlike sendChallenges.
        boolean sent;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
            sent = false;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) == previousRequestId) {
                sent = false;
            } else {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String playerText = String.valueOf(playerId);
                String avatarText = String.valueOf(avatar);
                String rankText = String.valueOf(rank);
                String levelText = String.valueOf(level);
                String nameText = new String(playerName);
                String languageText = new String(language);
                ArrayList<String> list = new ArrayList<>();
                // Field order differs from the parameters: the name comes right after the player
                // id.
                list.add(time);
                list.add(playerText);
                list.add(nameText);
                list.add(avatarText);
                list.add(rankText);
                list.add(levelText);
                list.add("android");
                list.add(languageText);
                sent = CocServerClient.runAsync(5, new String("reqGetPlayerOfSameRank"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * request code 1; login and connectionType must not be null
     */
    public static boolean requestIsAPlayer(int playerSlot, String login, String connectionType) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String slotText = String.valueOf(playerSlot);
                String loginText = new String(login);
                String connectionTypeText = new String(connectionType);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(slotText);
                list.add(loginText);
                list.add(connectionTypeText);
                // Code 1 carries no payload or key.
                sent = CocServerClient.runAsync(1, new String("reqIsAPlayer"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * Request code 0. Offline, it raises loginRequested and dismisses the progress display instead
     * of setting networkUnavailable. The list starts with the account, not the time, and the time
     * comes seventh. All string arguments must be non-null.
     */
    public static boolean login(String account, String password, String playerName, int avatar, int level,
            int rank, String provider, String language) {
        boolean sent;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.loginRequested = true;
            ProgressManager.dismiss();
            sent = false;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) == previousRequestId) {
                sent = false;
            } else {
                // Clears bits 0-2 before setting one. Example: flags 0b1101 with provider "email"
                // become 0b1000 | 2 = 0b1010. An unrecognised provider leaves all three bits
                // clear.
                loginProviderFlags &= ~7;
                if (provider.equals("facebook")) {
                    loginProviderFlags |= 1;
                } else if (provider.equals("calbevel")) {
                    loginProviderFlags |= 4;
                } else if (provider.equals("email")) {
                    loginProviderFlags |= 2;
                }
                long time = DeviceUtils.getCurrentTime() / 1000L;
                String levelText = String.valueOf(level);
                String rankText = String.valueOf(rank);
                String timeText = String.valueOf(time);
                String avatarText = String.valueOf(avatar);
                // Reads the stored registration id from the "gcmu_prefs" preferences, with mode 0
                // (private) and "" as the default when none is saved.
                String pushId = GameSurfaceView.activity.getSharedPreferences("gcmu_prefs", 0)
                        .getString("registrationId", "");
                // A null or empty id is sent as the fixed text "NoPushId", so the field is never
                // blank.
                if (pushId == null) {
                    pushId = "NoPushId";
                } else if (pushId.length() == 0) {
                    pushId = "NoPushId";
                }
                String passwordText = new String(password);
                String accountText = new String(account);
                String nameText = new String(playerName);
                String providerText = new String(provider);
                String languageText = new String(language);
                ArrayList<String> list = new ArrayList<>();
                list.add(accountText);
                list.add(passwordText);
                list.add(nameText);
                list.add(avatarText);
                list.add(levelText);
                list.add(rankText);
                list.add(timeText);
                list.add("android");
                list.add(providerText);
                list.add(pushId);
                list.add(languageText);
                // Code 0 with no payload; the reply is handled apart from this call.
                sent = CocServerClient.runAsync(0, new String("reqLogin"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * Request code 2. Fields are the time and the slot.
     */
    public static boolean requestChallenges(int playerSlot) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String slotText = String.valueOf(playerSlot);
                // Stale is cleared only when the request is actually sent, not when offline or
                // dropped in the same frame.
                SessionState.challengesStale = false;
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(slotText);
                sent = CocServerClient.runAsync(2, new String("reqGetChallenges"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * request code 4: the friends with no open challenge; the reply makes each new one the
     * pending opponent in turn (SessionState.setPendingPlayer)
     */
    public static boolean requestFriendsNotChallenged(int playerSlot) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                ArrayList<String> list = new ArrayList<>();
                // Seconds since the millisecond clock, as in the other requests.
                list.add(String.valueOf(DeviceUtils.getCurrentTime() / 1000L));
                list.add(String.valueOf(playerSlot));
                sent = CocServerClient.runAsync(4, new String("reqGetFriendsNotChallenged"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * request code 10; page and language must not be null
     */
    public static boolean requestComicPage(int playerSlot, String page, String language) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String time = String.valueOf(DeviceUtils.getCurrentTime() / 1000L);
                String slotText = String.valueOf(playerSlot);
                // Both copies throw if page or language is null.
                String pageText = new String(page);
                String languageText = new String(language);
                ArrayList<String> list = new ArrayList<>();
                list.add(time);
                list.add(slotText);
                list.add(pageText);
                list.add(languageText);
                sent = CocServerClient.runAsync(10, new String("reqComicPage"), list, null, 0, null);
            }
        }
        return sent;
    }

    /**
     * Request code 11, and the only request here without a time field: the player id comes first.
     * Memory is divided by 1024, so 2097152 becomes "2048". Two fields are the fixed text
     * "UNKNOWN".
     */
    public static boolean sendDeviceInfo(int playerId) {
        boolean sent = false;
        if (!DeviceUtils.isNetworkAvailable()) {
            SessionState.networkUnavailable = true;
        } else {
            previousRequestId = currentRequestId;
            if ((currentRequestId = GameSurfaceView.loopCount) != previousRequestId) {
                String memoryKb = String.valueOf(DeviceUtils.getTotalMemory() / 1024L);
                String playerText = String.valueOf(playerId);
                String model = DeviceUtils.getModel();
                String manufacturer = DeviceUtils.getManufacturer();
                String renderer = GlState.getRenderer();
                String memoryText = new String(memoryKb);
                String unknownField1 = new String("UNKNOWN");
                String unknownField2 = new String("UNKNOWN");
                String language = DeviceUtils.getLanguage2();
                String osVersion = DeviceUtils.getOsVersion();
                // Read from the app metadata under the key "AppVersion".
                String appVersion = DeviceUtils.getAppMeta("AppVersion");
                ArrayList<String> list = new ArrayList<>();
                list.add(playerText);
                list.add(model);
                list.add(manufacturer);
                list.add(renderer);
                list.add(memoryText);
                list.add(unknownField1);
                list.add(unknownField2);
                list.add(language);
                list.add("android");
                list.add(osVersion);
                list.add(appVersion);
                sent = CocServerClient.runAsync(11, new String("reqDeviceInfo"), list, null, 0, null);
            }
        }
        return sent;
    }
}
