package com.Game.net.fields;

import com.VelmeTec.DeviceUtils;
import com.VelmeTec._social.Facebook.v2.P_CFacebook;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.l.InputDialogs;
import com.VelmeTec.net.TaskRunner;
import com.Game.battle.Battle;
import com.Game.battle.Dispatcher;
import com.Game.battle.SaveManager;
import com.bravotix.SpriteRenderer;
import com.calnodor.font.FontRenderer;

import java.util.Arrays;

/**
 * The front-end's starts of the online requests: the login menu (popup 34) and its e-mail
 * dialog, the multiplayer screen (state 4: login, cloud save, device report, challenge inbox,
 * matchmaking, the week's quests and leaderboard) and the library (state 2: its comic page).
 * ServerRequests lets one request out per loop step, so step() sends the next one of the
 * current screen once the previous reply is in.
 */
public final class OnlineMenu {
    /** The login methods of popup 34, left to right (saveData[12] values 1, 2, 3). */
    static final String[] METHODS = { "Facebook", "Account", "E-mail" };
    /** The week's two quests: the friends' and the community's. */
    static final String[] QUESTS = { "Friends", "Community" };
    static int screen = -1;
    static int phase;
    /** The e-mail dialog is open; its answer is read on the next steps. */
    static boolean credentialsOpen;
    /** The friend search's dialog is open; the login id typed goes out as reqIsAPlayer. */
    static boolean friendOpen;
    /** The library page whose comic address is asked for. */
    public static int comicPage;

    /** A choice in the login menu: method 3 asks for the e-mail address first. */
    public static void choose(int method) {
        if (method == 3) {
            InputDialogs.clear();
            InputDialogs.setDialogTexts("OK", "Cancel");
            InputDialogs.showCredentialsDialog(METHODS[2], null, null);
            credentialsOpen = true;
            return;
        }
        SaveManager.saveData[12] = (byte) method;
        SaveManager.submitLogin();
    }

    /** The friend search (multiplayer screen, page 48): asks for the friend's e-mail login. */
    public static void findFriend() {
        InputDialogs.clear();
        InputDialogs.setDialogTexts("OK", "Cancel");
        InputDialogs.showCredentialsDialog(FontRenderer.getStringFromTable(478, 37), null, null);
        friendOpen = true;
    }

    /** Popup 34: the three methods side by side on the popup at x, y, w x h. */
    public static void drawLoginMenu(GlDrawer g, int x, int y, int w, int h) {
        for (int i = 0; i < 3; i++) {
            GlDrawer.drawQuadAlpha(g, x + i * w / 3 + 8, y + h / 3, w / 3 - 16, h / 3, 0xFF3060A0 + i * 0x203000, 255);
            FontRenderer.drawText(g, METHODS[i], 0, METHODS[i].length(), x + i * w / 3 + 16, y + h / 2, 2);
        }
        if (InputDialogs.getError() != null) {
            FontRenderer.drawText(g, InputDialogs.getError(), 0, InputDialogs.getError().length(), x + 8, y + h - 24, 2);
        }
    }

    /** The login menu's choice for a tap at x on a popup spanning left..left + w. */
    public static void tapLoginMenu(int x, int left, int w) {
        if (x >= left && x < left + w) {
            choose(1 + (x - left) * 3 / w);
        }
    }

    /**
     * The multiplayer screen's list: the matched opponent (-1) first while no slot holds him and one
     * is free, then the challenge slots in use.
     */
    static int[] inbox() {
        int[] rows = new int[5];
        int n = 0;
        int free = SaveManager.findCurrentSlot();
        if (SessionState.pendingPlayerId > 0 && free >= 0 && SaveManager.getSlotCookieId(free) != SessionState.pendingPlayerId) {
            rows[n++] = -1;
        }
        for (int slot = 0; slot < 50 && n < rows.length; slot++) {
            if (SaveManager.getSlotCookieId(slot) > 0) {
                rows[n++] = slot;
            }
        }
        return Arrays.copyOf(rows, n);
    }

    /**
     * A slot whose turn is the player's: one that SessionState.countActiveSlots counts (the
     * opponent moved last, or it expired) that has not expired.
     */
    static boolean playable(int slot) {
        int type = SaveManager.getSlotType(slot);
        return SaveManager.isExpired(slot) && !SaveManager.hasOwner(slot, 8) && type != 7 && type != 8;
    }

    /**
     * The list in rows of 48 px from y 96, x 112..612: the opponent's name and level badge on blue
     * for the matched player, green for the player's turn, red once removed or expired, grey while
     * waiting; a slot's red box at the right end removes it. Right of it, once they came: the
     * week's quest sums (friends', community) each over its top three players and their scores.
     */
    public static void drawInbox(GlDrawer g) {
        int[] rows = inbox();
        for (int i = 0; i < rows.length; i++) {
            int slot = rows[i];
            int y = 96 + i * 48;
            int state = slot < 0 ? 0 : SaveManager.getSlotState(slot);
            String name = slot < 0 ? SessionState.pendingPlayerName : SaveManager.getPlayerNameAt(slot);
            GlDrawer.drawQuadAlpha(g, 112, y, 500, 44, slot < 0 ? 0xFF3060A0 : state == 7 || state == 8 ? 0xFF902828
                    : playable(slot) ? 0xFF2C8C3C : 0xFF606060, 255);
            if (name != null) {
                FontRenderer.drawText(g, name, 0, name.length(), 128, y + 30, 2);
            }
            Dispatcher.drawValueIcon(g, 520, y + 22, slot < 0 ? SessionState.pendingLevel : SaveManager.getSlotIndex(slot));
            if (slot >= 0) {
                GlDrawer.drawQuadAlpha(g, 552, y + 4, 56, 36, 0xFFD02020, 255);
                FontRenderer.drawText(g, "X", 0, 1, 572, y + 30, 2);
            }
        }
        for (int board = 0; board < 2 && SessionState.rankingsLoaded; board++) {
            int y = 96 + board * 128;
            FontRenderer.drawText(g, QUESTS[board], 0, QUESTS[board].length(), 640, y + 24, 2);
            FontRenderer.drawInt(g, SaveManager.getCounterByIndex(board + 1), 900, y + 24, 0, -1, 2);
            for (int e = board * 3; e < board * 3 + 3; e++) {
                y += 28;
                if (SaveManager.slotNames[e] != null) {
                    FontRenderer.drawText(g, SaveManager.slotNames[e], 0, SaveManager.slotNames[e].length(), 656, y + 24, 2);
                }
                FontRenderer.drawInt(g, SaveManager.counters[e * 3 + 2], 900, y + 24, 0, -1, 2);
            }
        }
    }

    /**
     * A tap on the list: the matched player is challenged (mode 4, in the slot kept for him), a
     * slot whose turn is the player's is played (mode 3), a slot's right end removes it and the
     * inbox is asked for again.
     */
    public static void tapInbox(int x, int y) {
        int[] rows = inbox();
        int i = (y - 96) / 48;
        if (y < 96 || i >= rows.length || x < 112 || x >= 612) {
            return;
        }
        int slot = rows[i];
        if (slot >= 0 && x >= 552) {
            SaveManager.reportSlotResult(slot, 0, 0);
            phase = 2;
        } else if (slot < 0 || playable(slot)) {
            // As the rematch does: the event data start from the save.
            SaveManager.backupSave();
            Battle.gameMode = slot < 0 ? 4 : 3;
            Battle.currentStage = slot < 0 ? SaveManager.findCurrentSlot() : slot;
            Dispatcher.changeState(8, 1);
        }
    }

    /** One front-end step in state. */
    public static void step(int state) {
        if (state != screen) {
            screen = state;
            phase = 0;
        }
        if (credentialsOpen && InputDialogs.getLogin() != null) {
            credentialsOpen = false;
            String email = InputDialogs.validateEmail();
            // A malformed address is refused here: nothing is sent and the login menu opens again
            // with the error.
            if (email != null) {
                SaveManager.setAccountId(email);
                SaveManager.saveData[12] = 3;
                SaveManager.submitLogin();
            } else {
                Dispatcher.menus.open(34, 0);
            }
        }
        // A Facebook sign-in that submitLogin started: once it ends signed in, the login goes out
        // with the Facebook id.
        if (Dispatcher.facebookRequest == 1 && (P_CFacebook.fb_sFlags & 2) == 0) {
            Dispatcher.facebookRequest = -1;
            if ((P_CFacebook.fb_sFlags & 1) != 0) {
                SaveManager.setFacebookId(P_CFacebook.fb_sUserId);
                SaveManager.submitLogin();
            }
        }
        if (TaskRunner.hasActiveTasks()) {
            return;
        }
        // A sent turn or removal that the server confirmed is announced to the opponent (the
        // pending player that the battle or the removal set).
        if (SessionState.saveRequested) {
            SessionState.saveRequested = false;
            SaveManager.reportSlotResult(0, 5, SessionState.pendingPlayerId);
            return;
        }
        int id = SaveManager.getSaveSlot();
        String language = SaveManager.getLanguageCode();
        // The reply makes the friend the pending opponent (SessionState.handleRankedOpponent).
        if (friendOpen && InputDialogs.getLogin() != null) {
            if (ServerRequests.requestIsAPlayer(id, InputDialogs.getLogin(), "email")) {
                friendOpen = false;
            }
            return;
        }
        if (state == 4) {
            switch (phase) {
                case 0:
                    if (!SessionState.connected) {
                        SaveManager.submitLogin();
                    }
                    phase = 1;
                    break;
                case 1:
                    if (SessionState.connected) {
                        // A newer save on the server replaces the local one once per login.
                        if (SessionState.savingVersion != 0) {
                            SaveManager.importSave(SessionState.savingVersion, SessionState.savingUrl);
                            SessionState.savingVersion = 0;
                        }
                        if (ServerRequests.sendDeviceInfo(id)) {
                            phase = 2;
                        }
                    }
                    break;
                case 2:
                    // The inbox is rebuilt from the server's list: the challenge slots are freed first.
                    for (int slot = 0; slot < 50; slot++) {
                        SessionState.resetSaveSlot(SaveManager.slotBuffer, slot * 742, true);
                        SessionState.resetSaveSlot(SaveManager.slotBuffer, slot * 742 + 371, true);
                    }
                    SessionState.refreshNeeded = false;
                    if (ServerRequests.requestChallenges(id)) {
                        phase = 3;
                    }
                    break;
                case 3:
                    // The inbox is in: a challenge whose week is over turns expired.
                    SessionState.markExpiredPlayers();
                    // A Facebook player is offered his friends not yet challenged, the others a
                    // player of the nearest rank.
                    if (SaveManager.saveData[12] == 1 ? ServerRequests.requestFriendsNotChallenged(id) : ServerRequests.requestPlayerOfSameRank(id, SaveManager.playerName, SaveManager.saveData[11],
                            SaveManager.computeChance(), SpriteRenderer.readIntLE(SaveManager.saveData, 1324), language)) {
                        phase = 4;
                    }
                    break;
                case 4:
                    // The friend quest and the community quest: id byte and score int at 92/93 and 102/103.
                    if (ServerRequests.requestQuestResults(DeviceUtils.getWeekOfYear(), id, SaveManager.saveData[92] & 255,
                            SaveManager.saveData[102] & 255, SpriteRenderer.readIntLE(SaveManager.saveData, 93),
                            SpriteRenderer.readIntLE(SaveManager.saveData, 103))) {
                        phase = 5;
                    }
                    break;
                case 5:
                    if (ServerRequests.requestBestPlayers(DeviceUtils.getWeekOfYear(), id)) {
                        phase = 6;
                    }
                    break;
                default:
                    break;
            }
        } else if (state == 2 && phase == 0 && SessionState.connected) {
            if (ServerRequests.requestComicPage(id, String.valueOf(comicPage), language)) {
                phase = 1;
            }
        }
    }
}
