/*
 * Holds the client's session state as static flags and fields, and applies server results to it
 * and to SaveManager's slot buffer. Most handlers first convert the server time from seconds to
 * milliseconds and pass it to updateServerClock, which keeps serverTimeOffset. They then set flags
 * or pending-opponent fields for other code to poll; ServerRequests also sets several of these
 * flags. queueOpponent merges one opponent pair into a free 742-byte slot made of two 371-byte
 * halves, and resetSaveSlot gives one half its blank layout. clearSession and resetFlags put the
 * state back to defaults, and the last three methods scan slots 0-49.
 */
package com.Game.net.fields;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec.l.ProgressManager;
import com.Game.common.GameCallbacks;
import com.Game.battle.Callback;
import com.Game.battle.SaveManager;
import com.Game.asset.GameConstants;
import com.Game.asset.ItemCatalog;
import com.bravotix.SpriteRenderer;
import com.calnodor.font.FontRenderer;

public final class SessionState implements GameConstants, ItemCatalog,
        MessageFields, Callback, GameCallbacks {
    /**
     * Opponent picked by setPendingPlayer, handleRankedOpponent or setOpponentAccepted; resetFlags
     * sets it to -1, meaning none.
     */
    public static int pendingPlayerId;
    public static int pendingAvatar;
    public static String pendingPlayerName;
    public static int pendingLevel;
    public static boolean refreshNeeded;
    public static boolean connected;
    public static boolean pendingConfirm;
    public static boolean resultReady;
    public static boolean settingsChanged;
    public static boolean syncBlocked;
    public static boolean saveRequested;
    public static boolean challengesStale;
    public static boolean stateChanged;
    public static boolean questDirty;
    public static boolean rankDirty;
    public static boolean mailDirty;
    public static boolean playerRequestSent;
    public static boolean syncRequested;
    public static boolean opponentUnavailable;
    public static boolean ownPlayerFound;
    public static boolean loginNeeded;
    public static boolean loginRequested;
    public static boolean notifyPending;
    public static boolean networkUnavailable;
    public static boolean questsLocked;
    public static boolean unknownRequest;
    public static boolean bannerShown;
    public static boolean rankingsLoaded;
    public static boolean dailyRewardsDone;
    // nothing sets it; once it is set, as for an agreed rematch, Battle restarts the fight
    public static boolean rematchReady;
    // set by Battle after a challenge turn is sent; read by the front-end on return to the map
    public static boolean returnToMap;
    public static int savingVersion;
    public static String savingUrl;
    public static String serverMessage;
    /**
     * Raised by queueOpponent's score comparison; nothing in this class resets it.
     */
    public static int conflictCount;
    /**
     * Server time in milliseconds, written only by applyLoginResult and zeroed by clearSession.
     */
    public static long lastServerTime;
    /**
     * Signed milliseconds between server and local time, as computed by updateServerClock; zero
     * means none is stored yet.
     */
    public static long serverTimeOffset;

    public static String buildLookupKey(int playerId, boolean flag) {
        // each slot holds 742 bytes: two 371-byte halves, the name sits at offset 230 of a half
        int lookupKey = playerId * 742;
        if (!flag) {
            lookupKey += 371;
        }
        lookupKey += 230;
        // Example: player 2 with flag false reads at 1484 + 371 + 230 = 2085; with flag true it
        // reads at 1714.
        return SaveManager.readStringAtBuf(lookupKey, SaveManager.slotBuffer);
    }

    public static void clearPending() {
    }

    /**
     * stores one opponent pair as two 371-byte halves in a free slot; itemCount <= 0 only raises
     * refreshNeeded and writes nothing
     */
    public static void queueOpponent(int itemCount, int itemIndex, int firstPlayerId, String firstStatus, String firstLabel,
            int firstValue, byte[] firstData, int secondPlayerId, String secondStatus, String secondLabel,
            int secondValue, byte[] secondData, long serverTimeSeconds) {
        // The clock is updated even for an empty list.
        updateServerClock(1000L * serverTimeSeconds, false);
        if (itemCount <= 0) {
            refreshNeeded = true;
        } else {
            // -1 leaves the state bytes alone. "removed" on either side gives 8 and wins over
            // "hasExpired", which gives 7.
            int newState = -1;
            if (!firstStatus.equals("removed") && !secondStatus.equals("removed")) {
                if (firstStatus.equals("hasExpired") || secondStatus.equals("hasExpired")) {
                    newState = 7;
                }
            } else {
                newState = 8;
            }
            int slot = SaveManager.findFreeSlot();
            // Example: free slot 3 starts at byte 2226 of slotBuffer.
            int offset = slot * 742;
            if (firstData == null && secondData == null) {
                // resetSaveSlot covers only the 371 bytes of the first half. Both halves then get
                // just their player id at offset 28.
                resetSaveSlot(SaveManager.slotBuffer, offset, true);
                SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 28, firstPlayerId);
                SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 371 + 28, secondPlayerId);
                if (newState != 8) {
                    newState = 7;
                }
            } else if (firstData == null || secondData == null) {
                resetSaveSlot(SaveManager.slotBuffer, offset, true);
                if (secondData == null) {
                    for (int i = 0; i < 371; i++) {
                        SaveManager.slotBuffer[offset + i] = firstData[i];
                    }
                    SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 371 + 28, secondPlayerId);
                } else {
                    for (int i = 0; i < 371; i++) {
                        SaveManager.slotBuffer[offset + 371 + i] = secondData[i];
                    }
                    if (secondPlayerId == SaveManager.getSaveSlot()) {
                        // firstValue is truncated to a byte.
                        SaveManager.slotBuffer[offset + 11] = (byte) firstValue;
                    }
                    SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 28, firstPlayerId);
                }
            } else {
                // The first side is swapped into the second half when its byte 23 is 1 or 2, and
                // either the other's is not, or its int at 24 is the larger. Example: byte 23
                // values 2 and 0 swap; values 1 and 2 with ints 9 and 4 also swap. Statuses move
                // with their data, but the ids, values and labels do not.
                if ((firstData[23] == 2 || firstData[23] == 1)
                        && (secondData[23] != 2 && secondData[23] != 1
                                || SpriteRenderer.readIntLE(firstData, 24) > SpriteRenderer.readIntLE(secondData, 24))) {
                    String status = firstStatus;
                    firstStatus = secondStatus;
                    secondStatus = status;
                    byte[] data = firstData;
                    firstData = secondData;
                    secondData = data;
                }
                for (int i = 0; i < 371; i++) {
                    SaveManager.slotBuffer[offset + i] = firstData[i];
                    SaveManager.slotBuffer[offset + 371 + i] = secondData[i];
                }
            }
            // These name the arrays after any swap and may still be null.
            byte[] second = secondData;
            byte[] first = firstData;
            if (first != null && second != null) {
                byte[] other;
                byte[] own;
                // The half whose int at 28 matches the save slot counts as own.
                if (SaveManager.getSaveSlot() == SpriteRenderer.readIntLE(first, 28)) {
                    other = second;
                    own = first;
                } else {
                    other = first;
                    own = second;
                }
                long weekStart = SaveManager.encodeTime(SaveManager.currentTime());
                long ownTime = SpriteRenderer.readLongLE(own, 1);
                // counted only for a week start more than one and less than two weeks away
                if (ownTime - weekStart > SaveManager.getWeekMillis()
                        || ownTime - weekStart < -604800000L) {
                    SaveManager.getWeekMillis();
                    if (ownTime - weekStart < 1209600000L) {
                        SaveManager.getWeekMillis();
                        if (ownTime - weekStart > -1209600000L) {
                            // Example: own[49] = 10 and other[18] = 3 give 13; other[49] = 8 and
                            // own[18] = 2 give 10. Since 13 > 10, the counter goes up.
                            int ownTotal = SpriteRenderer.readIntLE(own, 49) + SpriteRenderer.readIntLE(other, 18);
                            int ownCount = SpriteRenderer.readIntLE(own, 18);
                            if (ownTotal > SpriteRenderer.readIntLE(other, 49) + ownCount) {
                                conflictCount++;
                            }
                        }
                    }
                }
            }
            if (second != null) {
                if (second[23] == 2) {
                    // The ints at 49 and 18 are zeroed in the second half whenever its byte 23 is
                    // 2. The first half's are zeroed as well when its state byte is 7 or 8, or
                    // when it is not own and its int at 24 is smaller.
                    SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 371 + 49, 0);
                    SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 371 + 18, 0);
                    if (first != null && (first[0] == 7 || first[0] == 8
                            || SpriteRenderer.readIntLE(first, 28) != SaveManager.getSaveSlot()
                                    && SpriteRenderer.readIntLE(first, 24) < SpriteRenderer.readIntLE(second, 24))) {
                        SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 49, 0);
                        SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 18, 0);
                    }
                }
            }
            if (newState != -1) {
                boolean applyState = true;
                // Exception: only the first side is "removed", while the second has byte 23 = 2
                // and the larger int at 24. The state is then not applied. Instead the first half
                // is zeroed except bytes 69-148, and its state byte is set to 1.
                if (firstStatus.equals("removed") && second != null && first != null && second[23] == 2
                        && !secondStatus.equals("removed")
                        && SpriteRenderer.readIntLE(second, 24) > SpriteRenderer.readIntLE(first, 24)) {
                    applyState = false;
                    for (int i = 0; i < 371; i++) {
                        if (i < 69 || i >= 149) {
                            SaveManager.slotBuffer[offset + i] = 0;
                        }
                    }
                    SaveManager.slotBuffer[offset] = 1;
                }
                if (applyState) {
                    if (newState == 8) {
                        // The ids are read before the reset so they can be put back.
                        int firstId = SpriteRenderer.readIntLE(SaveManager.slotBuffer, offset + 28);
                        int secondId = SpriteRenderer.readIntLE(SaveManager.slotBuffer, offset + 371 + 28);
                        // Clears the first half only. Then each removed side gets state 8 in its
                        // own state byte along with its saved id.
                        resetSaveSlot(SaveManager.slotBuffer, offset, true);
                        if (firstStatus.equals("removed")) {
                            SaveManager.slotBuffer[offset] = (byte) newState;
                            SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 28, firstId);
                        }
                        if (secondStatus.equals("removed")) {
                            SaveManager.slotBuffer[offset + 371] = (byte) newState;
                            SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 371 + 28, secondId);
                        }
                    } else {
                        // States other than 8 go into both halves' first byte.
                        SaveManager.slotBuffer[offset] = (byte) newState;
                        SaveManager.slotBuffer[offset + 371] = (byte) newState;
                    }
                }
            }
            // When the second id is the save slot, the first side is the opponent: its positive
            // value goes to byte 229 of the first half and its label is stored. Otherwise the
            // second side's value and label are used.
            if (secondPlayerId == SaveManager.getSaveSlot()) {
                if (firstValue > 0) {
                    SaveManager.slotBuffer[offset + 229] = (byte) firstValue;
                    SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 28, firstPlayerId);
                }
                SaveManager.setPlayerLabel(slot, firstLabel);
            } else {
                if (secondValue > 0) {
                    SaveManager.slotBuffer[offset + 371 + 229] = (byte) secondValue;
                    SpriteRenderer.writeIntLE(SaveManager.slotBuffer, offset + 371 + 28, secondPlayerId);
                }
                SaveManager.setPlayerLabel(slot, secondLabel);
            }
            // a refresh is asked for once the last item of the list arrives
            if (itemCount == itemIndex + 1) {
                // itemIndex counts from zero, so a list of 5 items refreshes at index 4.
                refreshNeeded = true;
            }
        }
    }

    public static void setQuestSums(int friendQuestSum, int communityQuestSum, long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
        // Both sums are copied unchanged into SaveManager after the clock is updated.
        SaveManager.recentSaveCount = friendQuestSum;
        SaveManager.fallbackIndex = communityQuestSum;
    }

    public static void handleRequestResult(int requestType, String requestName) {
        // Only type 1 is told apart by name. reqLogin raises loginRequested and dismisses the
        // progress display; reqSendChallenges raises syncRequested. reqNotifyPlayer and
        // reqUploadSaving change nothing. Every other name raises notifyPending, and reqComicPage
        // also dismisses the progress display. requestName must not be null for type 1.
        switch (requestType) {
            case 1:
                if (requestName.equals("reqLogin")) {
                    loginRequested = true;
                    ProgressManager.dismiss();
                    break;
                }
                if (requestName.equals("reqSendChallenges")) {
                    syncRequested = true;
                    break;
                }
                if (!requestName.equals("reqNotifyPlayer") && !requestName.equals("reqUploadSaving")) {
                    if (requestName.equals("reqComicPage")) {
                        ProgressManager.dismiss();
                    }
                    notifyPending = true;
                }
                break;
            default:
                // Any type other than 1 just raises this flag, whatever the name.
                unknownRequest = true;
                break;
        }
    }

    public static void setPendingPlayer(int playerId, String playerName, long serverTimeSeconds) {
        boolean known = false;
        updateServerClock(1000L * serverTimeSeconds, false);
        // Checks all 100 slot cookie ids. A match, or the own save slot, only raises
        // ownPlayerFound. Otherwise only the id and name become pending; avatar and level keep
        // their old values.
        for (int i = 0; i < 100; i++) {
            if (SaveManager.getSlotCookieId(i) == playerId) {
                known = true;
                break;
            }
        }
        if (known) {
            ownPlayerFound = true;
        } else if (playerId == SaveManager.getSaveSlot()) {
            ownPlayerFound = true;
        } else {
            pendingPlayerId = playerId;
            pendingPlayerName = playerName;
        }
    }

    public static void setServerTime(long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
    }

    /**
     * now is local milliseconds, and each encodeTime result is treated as the start of a 604800000
     * ms (7-day) window. If now lies inside the remote window, the delta is the difference between
     * the local and remote time left in their windows. Otherwise it is remoteTime - now. Example:
     * both windows start at 0, now 1000 and remote 5000 give 604799000 - 604795000 = 4000.
     */
    private static void updateServerClock(long remoteTime, boolean force) {
        long now = DeviceUtils.getCurrentTime();
        long localRemaining = SaveManager.encodeTime(now) + 604800000L - now;
        long remoteWeekStart = SaveManager.encodeTime(remoteTime);
        long remoteWeekEnd = 604800000L + remoteWeekStart;
        long remoteRemaining = remoteWeekEnd - remoteTime;
        long timeDelta;
        if (now >= remoteWeekStart && now <= remoteWeekEnd) {
            timeDelta = localRemaining - remoteRemaining;
        } else {
            timeDelta = remoteTime - now;
        }
        // Without force, every branch stores the delta at once if the offset is still zero; the
        // 14400000 ms (4-hour) bounds do not change that. A non-zero offset goes on to the
        // one-hour check. force, used by applyLoginResult, always stores the delta.
        if (!force) {
            boolean changed;
            if (timeDelta < 0L && timeDelta <= -14400000L) {
                if (serverTimeOffset != 0L) {
                    changed = true;
                } else {
                    serverTimeOffset = timeDelta;
                    changed = false;
                }
            } else if (timeDelta > 0L && timeDelta >= 14400000L) {
                if (serverTimeOffset != 0L) {
                    changed = true;
                } else {
                    serverTimeOffset = timeDelta;
                    changed = false;
                }
            } else if (serverTimeOffset != 0L) {
                changed = true;
            } else {
                serverTimeOffset = timeDelta;
                changed = false;
            }

            if (!changed) {
                return;
            }

            // Only magnitudes are compared. Example: a stored -2 h and a new +2 h count as equal,
            // so the sign is kept; 2 h going to 3.5 h is replaced.
            long prevOffset = serverTimeOffset > 0L ? serverTimeOffset : -serverTimeOffset;
            long newOffset = timeDelta > 0L ? timeDelta : -timeDelta;
            // keep the stored offset unless it moved by at least an hour
            if ((newOffset <= prevOffset || newOffset - prevOffset < 3600000L)
                    && (newOffset >= prevOffset || prevOffset - newOffset < 3600000L)) {
                return;
            }
        }
        serverTimeOffset = timeDelta;
    }

    public static void applyLoginResult(long serverTimeSeconds, boolean success, int saveSlot, String accountId,
            boolean retryAllowed, int newSavingVersion, String newSavingUrl, String pseudo) {
        connected = success;
        pendingConfirm = false;
        // lastServerTime is kept in milliseconds, and this is the only caller that forces the
        // clock.
        updateServerClock(lastServerTime = 1000L * serverTimeSeconds, true);
        if (!connected) {
            // On failure, pendingConfirm is raised only when retry is allowed and saveData[12] is
            // 3; any other failure asks for a new login.
            if (retryAllowed && SaveManager.saveData[12] == 3) {
                pendingConfirm = true;
            } else {
                loginNeeded = true;
            }
        } else {
            SaveManager.setSaveSlot(saveSlot);
            resultReady = true;
            if (SaveManager.saveData[12] == 2) {
                // A name starting with "NoPseudo_" is replaced only by a non-null, non-empty
                // pseudo. The account id is then stored in both cases 2 and 3.
                if (SaveManager.playerName.startsWith("NoPseudo_") && pseudo != null && pseudo.length() > 0) {
                    SaveManager.setPlayerName(pseudo, 2);
                    SaveManager.rewriteName();
                    SaveManager.refreshPlayerName();
                }
                SaveManager.setAccountId(accountId);
                SaveManager.rewriteAccountName();
                SaveManager.refreshAccountName();
            } else if (SaveManager.saveData[12] == 3) {
                SaveManager.setAccountId(accountId);
                SaveManager.rewriteAccountName();
                SaveManager.refreshAccountName();
            }
            savingVersion = newSavingVersion;
            // the saving url is kept only with a non-zero saving version so no stale url survives
            if (newSavingVersion != 0) {
                savingUrl = newSavingUrl;
            } else {
                savingUrl = null;
            }
        }
        // The progress display is dismissed on both success and failure.
        ProgressManager.dismiss();
    }

    public static void handleRankedOpponent(boolean found, int playerId, String playerName, int avatar, int level,
            long serverTimeSeconds) {
        boolean known = false;
        updateServerClock(1000L * serverTimeSeconds, false);
        // The own save slot is checked before found, so it raises playerRequestSent even when the
        // server found a player.
        if (playerId == SaveManager.getSaveSlot()) {
            playerRequestSent = true;
        } else {
            if (found) {
                for (int i = 0; i < 100; i++) {
                    if (SaveManager.getSlotCookieId(i) == playerId) {
                        known = true;
                        break;
                    }
                }
                if (known) {
                    ownPlayerFound = true;
                    return;
                }
                pendingPlayerId = playerId;
                pendingPlayerName = playerName;
                pendingLevel = level;
                pendingAvatar = avatar;
                return;
            }
            // Reached only when the server found no player.
            opponentUnavailable = true;
        }
    }

    /**
     * A true result raises saveRequested and a false one raises syncRequested; neither flag is
     * cleared here.
     */
    public static void setSyncFlag(boolean accepted, long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
        if (accepted) {
            saveRequested = true;
        } else {
            syncRequested = true;
        }
    }

    public static void setServerMessage(boolean hasMessage, String message, long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
        // Without a message, any earlier text is dropped to null.
        serverMessage = !hasMessage ? null : message;
    }

    /**
     * Covers one 371-byte half starting at offset: bytes 69-148 become -1 and all others 0.
     * Without keepName, the table text is written at 230 with limit 141, which ends the field
     * exactly at byte 371 of the half.
     */
    public static void resetSaveSlot(byte[] saveData, int offset, boolean keepName) {
        for (int i = 0; i < 371; i++) {
            if (i >= 69 && i < 149) {
                saveData[offset + i] = -1;
            } else {
                saveData[offset + i] = 0;
            }
        }
        if (!keepName) {
            SaveManager.writeString(FontRenderer.getStringFromTable(480, 164), offset + 230, 141, saveData);
        }
    }

    /**
     * always reads exactly 6 entries, so every array needs at least 6; avatars is changed in place
     */
    public static void loadRankings(int[] ids, String[] names, int[] avatars, int[] scores, long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
        // counters holds triples of id, avatar and score, so entry 2 lands in counters[6..8].
        int counterIdx = 0;
        int entry = 0;
        while (entry < 6) {
            // An avatar of -1 is replaced with 0 in the caller's array as well.
            if (avatars[entry] == -1) {
                avatars[entry] = 0;
            }
            SaveManager.counters[counterIdx] = ids[entry];
            SaveManager.counters[counterIdx + 1] = avatars[entry];
            SaveManager.counters[counterIdx + 2] = scores[entry];
            SaveManager.slotNames[entry] = names[entry];
            entry++;
            counterIdx += 3;
        }
        rankingsLoaded = true;
    }

    /**
     * Zeroing serverTimeOffset lets the next clock update store its delta directly.
     */
    public static void clearSession() {
        pendingPlayerName = null;
        savingUrl = null;
        serverMessage = null;
        playerRequestSent = false;
        lastServerTime = 0L;
        serverTimeOffset = 0L;
        resetFlags();
    }

    public static void syncServerTime(long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
    }

    public static void setOpponentAccepted(boolean found, int playerId, String playerName, int avatar, int level,
            long serverTimeSeconds) {
        boolean known = false;
        updateServerClock(1000L * serverTimeSeconds, false);
        if (found) {
            for (int i = 0; i < 100; i++) {
                if (SaveManager.getSlotCookieId(i) == playerId) {
                    known = true;
                    break;
                }
            }
            if (known) {
                playerRequestSent = true;
                return;
            }
            pendingPlayerId = playerId;
            pendingPlayerName = playerName;
            pendingLevel = level;
            pendingAvatar = avatar;
            return;
        }
        playerRequestSent = true;
    }

    /**
     * Clears only the pending name and the saving url; pendingPlayerId stays as it is.
     */
    public static void clearSelection() {
        pendingPlayerName = null;
        savingUrl = null;
    }

    public static void refreshServerTime(long serverTimeSeconds) {
        updateServerClock(1000L * serverTimeSeconds, false);
    }

    /**
     * Leaves loginRequested, notifyPending, playerRequestSent, rematchReady, returnToMap,
     * conflictCount, pendingAvatar and pendingLevel as they are. pendingPlayerId goes to -1, not
     * 0.
     */
    public static void resetFlags() {
        opponentUnavailable = false;
        syncRequested = false;
        loginNeeded = false;
        rankDirty = false;
        ownPlayerFound = false;
        stateChanged = false;
        pendingConfirm = false;
        refreshNeeded = false;
        connected = false;
        saveRequested = false;
        bannerShown = false;
        rankingsLoaded = false;
        questDirty = false;
        pendingPlayerId = -1;
        syncBlocked = false;
        dailyRewardsDone = false;
        questsLocked = false;
        syncBlocked = false;
        resultReady = false;
        savingVersion = 0;
        settingsChanged = false;
        unknownRequest = false;
        challengesStale = false;
        mailDirty = false;
        networkUnavailable = false;
    }

    public static void markExpiredPlayers() {
        // Only slots where hasOwner is false for 0, 7 and 8 and the slot type is not 8 are looked
        // at.
        for (int slot = 0; slot < 50; slot++) {
            if (!SaveManager.hasOwner(slot, 0) && !SaveManager.hasOwner(slot, 7) && !SaveManager.hasOwner(slot, 8)
                    && SaveManager.getSlotType(slot) != 8) {
                long now = SaveManager.currentTime();
                // A slot is left alone while its time, taken from the window start, is below
                // getWeekMillis() and above -604800000. Otherwise both halves' state byte is set
                // to 7.
                if (SaveManager.getSlotTime(slot) - SaveManager.encodeTime(now) < SaveManager.getWeekMillis()) {
                    long age = SaveManager.getSlotTime(slot) - SaveManager.encodeTime(now);
                    SaveManager.getWeekMillis();
                    if (age > -604800000L) {
                        continue;
                    }
                }
                int offset = slot * 742;
                SaveManager.slotBuffer[offset] = 7;
                SaveManager.slotBuffer[offset + 371] = 7;
            }
        }
    }

    public static int countActiveSlots() {
        int count = 0;
        for (int slot = 0; slot < 50; slot++) {
            // The count can range from 0 to 50.
            if (SaveManager.isExpired(slot) && !SaveManager.hasOwner(slot, 8) && SaveManager.getSlotType(slot) != 8) {
                count++;
            }
        }
        return count;
    }

    public static int countInactiveSlots() {
        int count = 0;
        for (int slot = 0; slot < 50; slot++) {
            // Counts slots for which isExpired is false and hasOwner is false for both 0 and 8;
            // the slot type is not checked here.
            if (!SaveManager.isExpired(slot) && !SaveManager.hasOwner(slot, 0) && !SaveManager.hasOwner(slot, 8)) {
                count++;
            }
        }
        return count;
    }
}
