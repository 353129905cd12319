/*
 * Holds the player's persistent profile in static byte buffers and moves it between storage,
 * memory and the server. loadGame sizes the regions and reads the stored file into fileBuffer. It
 * checks a three-byte header and a byte-sum checksum, then copies the record at activeSlot into
 * saveData, or builds a new profile through resetSave. saveGame reverses this path: it writes the
 * strings, bumps the revision, copies saveData back, rewrites header and checksum, stores the file
 * and may upload it. Most other methods read or write little-endian ints and longs at fixed
 * offsets of saveData, a caller's buffer, or slotBuffer, whose 742-byte entries hold two 371-byte
 * halves. loadGame must run first because it allocates every buffer.
 */
package com.Game.battle;

import com.VelmeTec._social.Facebook.v2.P_CFacebook;
import com.VelmeTec.DeviceUtils;
import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.GameSystem;
import com.VelmeTec.dlc.lifecycle.ModuleLifecycle;
import com.VelmeTec.draw.GlDrawer;
import com.VelmeTec.l.InputDialogs;
import com.VelmeTec.math.fast.FastMath;
import com.Game.asset.Effects;
import com.Game.asset.ItemCatalog;
import com.Game.events.EventLogger;
import com.Game.events.SpriteManager;
import com.Game.net.fields.ServerRequests;
import com.Game.net.fields.SessionState;
import com.bravotix.SpriteRenderer;
import com.bravotix.assets.Assets;
import com.calnodor.font.FontRenderer;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class SaveManager implements Effects, Callback {
    static short[] skillCosts;
    public static short[] priceTable;
    public static short[] itemLevels;

    /**
     * loadGame points stationIds and most tables below at ItemCatalog arrays rather than copying
     * them, so a write through one of these fields changes the catalog array itself.
     */
    public static int[] stationIds;
    /**
     * Read in groups of four ints per slot by showSlot and drawSlot: type or level, state or rank,
     * tier, then amount or customer id.
     */
    public static int[] slotData;
    public static short[] stationTimes;
    /**
     * getTableValue reads this in rows of seven and takes column 6.
     */
    public static int[] recipeIds;
    public static short[] orderCosts;

    public static int[] menuOrder;
    public static int[] queueIndex;

    public static short[] prepTimes;

    public static short[] ovenTimes;
    public static int[] tableNumbers;
    /**
     * Rows of seven shorts per unit type; pickRandomDrop picks one of columns 3, 4 and 5.
     */
    public static short[] chanceTable;
    public static int[] bonusTable;
    public static int[] discountTable;
    /**
     * Rows of three shorts; initRandomState uses column 2 as a bitmask of allowed values 0..4.
     */
    public static short[] comboTable;
    public static short[] upgradeTable;
    public static int[] ingredientTable;
    public static int[] rewardTable;
    public static String[] dishLabels;
    public static String[] dishKeys;

    // Serialization
    static byte[] scratchBytes;
    /**
     * The working copy of one save record, dataSize bytes long; nearly every counter accessor
     * reads a fixed offset in here.
     */
    public static byte[] saveData;
    /**
     * Same size as saveData; backupSave and restoreSave copy the whole record between the two.
     */
    public static byte[] backupData;
    /**
     * Allocated as 74200 bytes, which is 100 entries of 742 bytes, each split into two 371-byte
     * halves at +0 and +371.
     */
    public static byte[] slotBuffer;
    /**
     * One 371-byte half of a slot entry, built by sendSaveRecord or reportSlotResult and passed to
     * ServerRequests.
     */
    public static byte[] recordBuffer;
    /**
     * Laid out as fileSize + 256 bytes. The bit-packed header takes bytes 0..8, the strings sit at
     * 9, 26 and 91, and record index n starts at byte 256 + n * dataSize.
     */
    public static byte[] fileBuffer;       // file buffer

    public static String[] cutterNames;
    public static String[] duoModeNames;
    public static String[] ingredientNames;
    public static String[] kitchenModeNames;
    public static String[] libraryPageNames;
    public static String[] soloChapterNames;

    public static String[] recipeNames;
    public static String[] avatarNames;

    /**
     * sendSaveRecord stores this as byte 61 of the outgoing record; getSlotField reads the same
     * byte back from a slot's second half.
     */
    public static int selectedMode;
    /**
     * getCounterByIndex returns recentSaveCount for index 1 and fallbackIndex for any index other
     * than 0 or 1.
     */
    public static int recentSaveCount;
    public static int fallbackIndex;

    /**
     * Both ids are kept in plain form here but stored in fileBuffer base64-encoded, at offsets 26
     * and 91; resetSave sets each to "none".
     */
    private static String facebookId;
    private static String accountId;

    /**
     * The player's server id. Slot accessors compare it with the int at offset 28 of a half to
     * tell the player's half from the other one; resetSave sets it to -1.
     */
    private static int saveSlot;

    /**
     * With every bit count at zero, loadGame computes 6409 here, so fileSize is 6409 and
     * fileBuffer is 6665 bytes.
     */
    static int dataSize;           // bytes per save record
    static int fileSize;
    /**
     * Record index used by readSaveRecord; loadGame sets 0, so the record starts at byte 256.
     */
    static int activeSlot;

    static int headerSize;

    /**
     * Byte offsets of the bit regions that loadGame lays out after the header; they equal
     * headerSize while the bit counts are zero.
     */
    public static int extraOffset;
    static int counterOffset;
    static int nameOffset;
    static int stateOffset;
    static int cookieBits;
    static int achievementBits;
    static int flagBits;
    static int statBits;


    /**
     * sendSaveRecord adds this to the slot value it writes at offset 53, then zeroes it so each
     * pending amount is sent once.
     */
    public static int pendingLosses;
    /**
     * Stored as header byte 3. saveGame sets bit 0 on every save, and a newly created profile
     * starts from 0x60.
     */
    public static int statusFlags;     // status flags bitmask

    /**
     * Header byte 4; values 1..4 map to fr, de, es, it in getLanguageCode and anything else to en.
     */
    public static int languageId;
    /**
     * loadGame allocates 100 entries, and resetSave fills them with "player 0" through "player
     * 99".
     */
    public static String[] playerNames;
    public static String[] slotNames;
    public static int[] counters;

    /**
     * Kept at 16 characters or fewer by setPlayerName and stored in the 17-byte field at offset 9
     * of fileBuffer.
     */
    public static String playerName;
    /**
     * Set by startNameEntry and cleared once takeEnteredName consumes an answer, so one dialog
     * gives one name change.
     */
    static boolean nameEntryOpen;
    public static String[] pricePurchaseLabels;

    public static String[] purchaseLabels;

    public static String[] gameModeLabels;

    public static String[] clickLabels;

    /**
     * The int at 1324 is the level that addExperience advances and caps at 200.
     */
    public static int readCounter(byte[] data) {
        return SpriteRenderer.readIntLE(data, 1324);
    }

    /**
     * initRandomState uses this day value as the key that detects a new day.
     */
    public static long encodeTime(long time) {
        return DeviceUtils.startOfDay(time);
    }

    /**
     * Reads a length-prefixed string from the file buffer.
     *
     * @param offset position of the length byte
     * @return the decoded string
     */
    static String readStringAt(int offset) {
        // The length byte is masked to 0..255, so a field holds at most 255 bytes, and a zero
        // length yields an empty string. Example: bytes 3, 'a', 'b', 'c' at offset 9 read back as
        // "abc" from bytes 10..12. Decoding uses the platform default charset, matching
        // writeString's getBytes.
        int src = offset + 1;
        byte[] bytes = new byte[fileBuffer[offset] & 255];

        for (int i = 0; i < bytes.length; ++src) {
            bytes[i] = fileBuffer[src];
            ++i;
        }

        return new String(bytes);
    }

    /**
     * Reads a length-prefixed string from the given buffer.
     *
     * @param offset position of the length byte
     * @param data   source buffer
     * @return the decoded string
     */
    public static String readStringAtBuf(int offset, byte[] data) {
        // Same decoding as readStringAt, but over any buffer, such as a record half of slotBuffer.
        int src = offset + 1;
        byte[] bytes = new byte[data[offset] & 255];

        for (int i = 0; i < bytes.length; ++src) {
            bytes[i] = data[src];
            ++i;
        }

        return new String(bytes);
    }

    /**
     * Sets the player name: strips an '@' suffix, truncates to 16 characters and,
     * when a font is given, shortens it until it fits the frame width.
     *
     * @param rawName the name to store
     * @param fontId  font used to measure the name, or a value &lt;= 0 to skip measuring
     * @return the stored name
     */
    public static String setPlayerName(final String rawName, final int fontId) {
        // Example: "chef@mail" becomes "chef", and a 20-character name keeps its first 16. The '@'
        // cut happens before the length cut.
        String name = rawName;
        final int at = rawName.indexOf('@');

        if (at != -1) {
            name = rawName.substring(0, at);
        }

        if (name.length() > 16) {
            name = name.substring(0, 16);
        }

        if (fontId > 0 && SpriteManager.spawnParams != null) {
            SpriteRenderer.loadFrameTransform(1, SpriteManager.spawnParams, 4938, (byte[]) Assets.resources[SpriteManager.soundHandles[24]]);
            // The frame box coordinates carry eight fractional bits, so the difference is shifted
            // down; a box from 0 to 25600 gives a width of 100 pixels. Characters are dropped from
            // the end until the text is narrower than that.
            final int maxWidth = SpriteManager.spawnParams[2] - SpriteManager.spawnParams[0] >> 8;

            while (FontRenderer.textWidth(fontId, name, 0, name.length()) >= maxWidth) {
                name = name.substring(0, name.length() - 1);
            }
        }

        playerName = null;
        playerName = name;
        return name;
    }

    /**
     * Adds delta to one of the 17-byte counter records; with checkMax the
     * secondary value is read and written back.
     */
    public static void addToCounter(int index, int delta, boolean checkMax, byte[] data) {
        // Counter records are 17 bytes long and start at 1424, holding an int at +0 and a flag
        // byte at +16. For example, index 2 has its count at 1458.
        int base = index * 17 + 1424;
        int count = SpriteRenderer.readIntLE(data, base);
        SpriteRenderer.writeIntLE(data, base, count + delta);

        if (checkMax) {
            int secBase = index * 17 + 1428;
            int secCount = SpriteRenderer.readIntLE(data, secBase);
            SpriteRenderer.writeIntLE(data, secBase, secCount);
        }
    }

    /**
     * A negative state skips the menu and sends customer id 0; menu 3 opens only when notify is
     * set and the state is zero or more.
     */
    public static void showSlot(int slot, boolean notify) {
        int base = slot * 4;
        int type = slotData[base + 0];
        int state = slotData[base + 1];
        int customerId = slotData[base + 3];

        if (notify && state >= 0) {
            Dispatcher.menus.open(3, slot);
        } else if (state < 0) {
            customerId = 0;
        }

        Dispatcher.applySlot(type, state, customerId);
    }

    /**
     * Draws a slot's frame and its amount centred in the given box.
     */
    public static void drawSlot(final GlDrawer owner, int left, int top, int right, int bottom, int slot, final int startValue, final int endValue) {
        // A negative slot draws nothing. spawnParams 0 and 1 take startValue, and 2..5 take
        // endValue before the sprite list for frame 4005 and the slot's tier is drawn.
        if (slot >= 0) {
            final int base = slot * 4;
            final int lvl = slotData[base + 0];
            final int rank = slotData[base + 1];
            final int tier = slotData[base + 2];
            final int reward = slotData[base + 3];
            int centerX = left + right >> 1;
            int centerY = top + bottom >> 1;
            SpriteManager.spawnParams[0] = startValue;
            SpriteManager.spawnParams[1] = startValue;
            SpriteManager.spawnParams[2] = endValue;
            SpriteManager.spawnParams[3] = endValue;
            SpriteManager.spawnParams[4] = endValue;
            SpriteManager.spawnParams[5] = endValue;
            SpriteRenderer.drawSpriteListArrays(owner, centerX, centerY, 4005, tier, -1, 0, (byte[]) Assets.resources[SpriteManager.soundHandles[24]], SpriteManager.spawnParams, 2, null, 0, SpriteManager.spawnParams, 0);
            int textWidth;

            // Types 0, 1, 3 and 10 draw the amount 30 pixels below the centre with an 'x' to its
            // left; type 4 may add a '+'; any other type draws only the sprite.
            switch (lvl) {
                case 0:
                case 1:
                case 3:
                case 10:
                    // Measuring with a null owner gives the text width, halved here. An amount 30
                    // pixels wide puts the 'x' at centerX - 35.
                    textWidth = FontRenderer.drawInt(null, reward, 0, 0, 0, -1, 11) >> 1;
                    FontRenderer.drawTextCentered(owner, reward, centerX, centerY + 30, 0, -1, 11);
                    FontRenderer.drawChar(owner, 'x', centerX - 20 - textWidth, centerY + 30, 11, -1, true);
                    return;
                case 4:
                    FontRenderer.drawInt(null, reward, 0, 0, 0, -1, 11);
                    textWidth = FontRenderer.drawTextCentered(owner, reward, centerX, centerY + 30, 0, -1, 11);
                    // For type 4 a negative rank adds a '+' at the position returned by the
                    // centred draw.
                    if (rank < 0) {
                        FontRenderer.drawChar(owner, '+', textWidth, centerY + 30, 11, -1, false);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public static void setFacebookId(String name) {
        // Nulls first, then assigns
        facebookId = null;
        facebookId = name;
    }

    /**
     * Writes a length-prefixed string, truncated to maxLength - 1 bytes.
     *
     * @param name      string to write
     * @param offset    position of the length byte
     * @param maxLength size of the field
     * @param data      target buffer
     */
    public static void writeString(String name, int offset, int maxLength, byte[] data) {
        // A field of maxLength bytes is one length byte plus at most maxLength - 1 data bytes.
        // Example: a 20-byte name in a 17-byte field writes length 16 and fills offset..offset+16.
        // The limit counts encoded bytes, not characters, so a multi-byte character can be cut.
        byte[] bytes = name.getBytes();
        int length = bytes.length;
        if (length >= maxLength) {
            length = maxLength - 1;
        }
        int dst = offset + 1;
        data[offset] = (byte) length;

        for (int i = 0; i < length; ++dst) {
            data[dst] = bytes[i];
            ++i;
        }

    }

    /**
     * Serializes the save into the file buffer, writes it to storage and,
     * unless localOnly, uploads it.
     *
     * @param localOnly true to skip the upload
     */
    public static void saveGame(boolean localOnly) {
        // Progress is saved where it changes: the achievements it meets are marked in the file first.
        AchievementChecker.checkAchievements();
        // Player name at offset 9 (max 17 bytes)
        writeString(playerName, 9, 17, fileBuffer);

        // Facebook id at offset 26 (max 65 bytes)
        if (facebookId != null) {
            writeString(DeviceUtils.base64Encode(facebookId), 26, 65, fileBuffer);
        }

        // Account id at offset 91 (max 65 bytes)
        if (accountId != null) {
            writeString(DeviceUtils.base64Encode(accountId), 91, 65, fileBuffer);
        }

        // Increment save revision (long at offset 3)
        long revision = SpriteRenderer.readLongLE(saveData, 3);
        // The revision is bumped in saveData before the record is copied into fileBuffer, so the
        // stored file and the upload both carry revision + 1.
        SpriteRenderer.writeLongLE(saveData, 3, revision + 1L);

        // Copy active record into fileBuffer
        readSaveRecord(activeSlot, 1);

        // The header is written after the strings and the record, so the checksum below is taken
        // over their final contents. The checksum starts at byte 9 and never covers the header
        // bytes themselves.
        GameSystem.setBuffer(fileBuffer);
        GameSystem.seek(0);
        // Header bytes
        GameSystem.writeBits(6, 8);
        GameSystem.writeBits(16, 8);
        GameSystem.writeBits(1, 8);
        statusFlags |= 1;
        GameSystem.writeBits(statusFlags, 8);
        GameSystem.writeBits(languageId, 8);

        // Write checksum (32-bit, split into two 16-bit writes)
        int checksum = checksum(fileSize + 247);
        // The checksum takes header bytes 5..8; loadGame joins the two 16-bit halves in the same
        // order.
        GameSystem.writeBits(checksum >> 16, 16);
        GameSystem.writeBits(checksum & 0xFFFF, 16);

        // Mode 0 is the private mode, and it replaces any earlier file of that name. The whole
        // buffer, header included, is written.
        try (FileOutputStream fileStream = GameSurfaceView.activity.openFileOutput("savCOC", 0)) {
            fileStream.write(fileBuffer);
        } catch (Exception e) {
            // Write error — data may not persist; the stream is closed either way
        }

        if (!localOnly) {
            if (SessionState.resultReady) {
                // Byte 2 of the record is passed unsigned; the upload only happens while a server
                // result is ready.
                int saveSlotValue = saveData[2] & 0xFF;
                ServerRequests.uploadSaving(saveSlot, revision + 1L, fileBuffer, saveSlotValue);
            }
        }
    }

    /**
     * Builds the record for the given slot in recordBuffer and reports it.
     */
    public static void sendSaveRecord(boolean isSpecial, boolean isPromote, boolean isRemote, int targetId, String message) {
        // An entry is 742 bytes; isSpecial copies the second half into recordBuffer, otherwise the
        // first half.
        int src = targetId * 742;
        int copyFrom = isSpecial ? src + 371 : src;

        for (int i = 0; i < recordBuffer.length; ++i) {
            recordBuffer[i] = slotBuffer[copyFrom + i];
        }

        // Battle.activeIndex becomes the larger of the two halves' ints at offset 24, with the
        // first half's value kept on a tie.
        int r0Val = SpriteRenderer.readIntLE(slotBuffer, src + 24);
        int r1Val = SpriteRenderer.readIntLE(slotBuffer, src + 371 + 24);
        if (r0Val <= r1Val && r0Val < r1Val) {
            Battle.activeIndex = r1Val;
        } else {
            Battle.activeIndex = r0Val;
        }

        // Bytes 17, 22, 229 and 62 take the heading, the stage, byte 11 of the save and the low
        // byte of the battle level.
        recordBuffer[17] = (byte) BattleScreen.heading;
        recordBuffer[22] = (byte) Battle.stageId;
        recordBuffer[229] = saveData[11];
        recordBuffer[62] = (byte) SpriteRenderer.readIntLE(Battle.battleData, 1324);

        // Offset 53 receives the slot value with pendingLosses added; clearing pendingLosses right
        // after keeps it from being counted twice.
        SpriteRenderer.writeIntLE(recordBuffer, 53, getSlotValue(targetId) + pendingLosses);
        pendingLosses = 0;
        SpriteRenderer.writeIntLE(recordBuffer, 28, saveSlot);

        SpriteRenderer.writeIntLE(recordBuffer, 65, Battle.slotData[BattleScreen.side][4]);
        // Server-corrected time, the same sum that currentTime returns.
        long timestamp = DeviceUtils.getCurrentTime() + SessionState.serverTimeOffset;

        // Set timestamp — either start of today or the slot's existing one
        if (isPromote) {
            // Promotion stamps the start of today; otherwise the long at +1 of the entry's second
            // half is kept.
            SpriteRenderer.writeLongLE(recordBuffer, 1, DeviceUtils.startOfDay(timestamp));
        } else {
            long myTimestamp = SpriteRenderer.readLongLE(slotBuffer, targetId * 742 + 371 + 1);
            SpriteRenderer.writeLongLE(recordBuffer, 1, myTimestamp);
        }

        SpriteRenderer.writeLongLE(recordBuffer, 9, timestamp);
        int typeCode;

        // Remote records advance the index at 24 and take the win count at 49 from whichever
        // half's owner at 28 is saveSlot. A negative count is clamped to 0 and incremented unless
        // promoting.
        if (isRemote) {
            SpriteRenderer.writeIntLE(recordBuffer, 24, Battle.activeIndex + 1);
            int slotOff = targetId * 742;

            int winCount;
            if (SpriteRenderer.readIntLE(slotBuffer, slotOff + 28) == saveSlot) {
                winCount = SpriteRenderer.readIntLE(slotBuffer, slotOff + 49);
            } else {
                winCount = SpriteRenderer.readIntLE(slotBuffer, slotOff + 371 + 49);
            }

            if (winCount <= 0) {
                winCount = 0;
            }

            if (!isPromote) {
                SpriteRenderer.writeIntLE(recordBuffer, 49, winCount + 1);
            }

            typeCode = 4;
            // The message is cut to 140 characters or replaced by string 165 of table 480. Its
            // 141-byte field at 230 ends exactly at byte 370, the record's last byte.
            if (message != null) {
                if (message.length() > 140) {
                    message = message.substring(0, 140);
                }
            } else {
                message = FontRenderer.getStringFromTable(480, 165);
            }

            writeString(message, 230, 141, recordBuffer);
        } else {
            // Local records outside game mode 5 increment the loss count at 18, read the same way
            // as the remote win count, and lower the index at 24.
            if (Battle.gameMode != 5 && !isPromote) {
                int soloSlot = targetId * 742;
                int lossCount;
                if (SpriteRenderer.readIntLE(slotBuffer, soloSlot + 28) == saveSlot) {
                    lossCount = SpriteRenderer.readIntLE(slotBuffer, soloSlot + 18);
                } else {
                    lossCount = SpriteRenderer.readIntLE(slotBuffer, soloSlot + 371 + 18);
                }
                if (lossCount <= 0) {
                    lossCount = 0;
                }
                SpriteRenderer.writeIntLE(recordBuffer, 18, lossCount + 1);
            }

            SpriteRenderer.writeIntLE(recordBuffer, 24, Battle.activeIndex - 1);
            typeCode = 3;
        }

        recordBuffer[63] = Battle.battleData[1330];
        recordBuffer[64] = (byte) Battle.slotData[BattleScreen.side][3];

        int[] team;
        if (isSpecial) {
            team = Battle.enemyTeam;
        } else {
            team = Battle.allyTeam;
        }

        recordBuffer[61] = (byte) selectedMode;
        int typeId;

        // Promote resets the counters
        if (isPromote) {
            SpriteRenderer.writeIntLE(recordBuffer, 49, 0);
            SpriteRenderer.writeIntLE(recordBuffer, 18, 0);
            SpriteRenderer.writeIntLE(recordBuffer, 24, Battle.activeIndex + 1);
            recordBuffer[23] = (byte) 2;
            typeId = SessionState.pendingPlayerId;
        } else {
            typeId = getSlotCookieId(Battle.currentStage);
            recordBuffer[23] = (byte) BattleScreen.side;
        }

        SpriteRenderer.writeLongLE(recordBuffer, 9, timestamp);

        // Bytes 69..148 hold one unit type per team member, or -1 for an empty or skipped one.
        // Bytes 149..228 hold a marker: 1 for a nonzero kind, else 2 when flag 0x10 is set, else
        // 0. While tableReady is set, sprites in state 8 are skipped.
        for (int it = 0; it < 80; ++it) {
            recordBuffer[it + 69] = (byte) -1;
            if (team[it] != -1) {
                if (!Battle.tableReady || SpriteManager.sprites[team[it]].state != 8) {
                    recordBuffer[it + 69] = (byte) SpriteManager.sprites[team[it]].unitType;
                    recordBuffer[it + 69 + 80] = (byte) 0;

                    if (SpriteManager.sprites[team[it]].kind != 0) {
                        recordBuffer[it + 69 + 80] = (byte) 1;
                    } else if ((SpriteManager.sprites[team[it]].flags & 0x10) != 0) {
                        recordBuffer[it + 69 + 80] = (byte) 2;
                    }
                }
            }
        }

        Battle.tableReady = false;

        // The record goes out as type 4 for remote and 3 for local; byte 1340 of the battle data
        // is reset to -1 afterwards.
        reportSlotResult(targetId, typeCode, typeId);
        Battle.battleData[1340] = (byte) -1;
    }

    /**
     * Loads the save file, or starts a fresh save when none is valid.
     *
     * @return true if a valid save was read, false if a fresh save was created
     */
    public static boolean loadGame() {
        // All four bit counts are zero here, so each bit region below takes (0 + 7) >> 3 = 0
        // bytes.
        cookieBits = 0;
        achievementBits = 0;
        flagBits = 0;
        statBits = 0;

        playerNames = new String[100];
        playerName = null;
        facebookId = null;
        accountId = null;

        // === Compute data region sizes ===
        headerSize = (flagBits * 1 + 7 >> 3) + 6409;
        dataSize = headerSize;
        dataSize += (cookieBits * 2 + 7) >> 3;
        extraOffset = dataSize;
        dataSize += (achievementBits * 1 + 7) >> 3;
        counterOffset = dataSize;
        dataSize += (flagBits * 1 + 7) >> 3;
        nameOffset = dataSize;
        dataSize += (statBits * 1 + 7) >> 3;

        fileSize = dataSize * 1;
        activeSlot = 0;

        // === Allocate save buffers ===
        fileBuffer = new byte[fileSize + 256];  // record follows a 256-byte header area
        saveData = new byte[dataSize];
        backupData = new byte[dataSize];

        // Room for 100 entries of 742 bytes.
        slotBuffer = new byte[74200];
        recordBuffer = new byte[371];

        slotNames = new String[6];
        counters = new int[18];

        for (int i = 0; i < slotBuffer.length; i++) {
            slotBuffer[i] = 0;
        }
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = null;
        }

        // === Read save file ===
        try {
            // A missing file leaves the new fileBuffer all zero, so the magic bytes checked below
            // fail and a new profile is built.
            FileInputStream in = GameSurfaceView.activity.openFileInput("savCOC");
            in.read(fileBuffer, 0, fileBuffer.length);
            in.close();
        } catch (Exception e) {
            // file not found or read error — a fresh save is created below
        }

        // === Bind catalog tables ===
        stationIds = ItemCatalog.categoryIds;
        menuOrder = ItemCatalog.coinPrices;
        slotData = ItemCatalog.purchaseRules;
        tableNumbers = ItemCatalog.recipeData;
        chanceTable = ItemCatalog.unitTypes;
        bonusTable = ItemCatalog.itemTable;
        discountTable = ItemCatalog.slotIndices;
        comboTable = ItemCatalog.comboIds;
        stationTimes = ItemCatalog.itemActions;
        upgradeTable = ItemCatalog.itemTypes;
        ingredientTable = ItemCatalog.scaleFactors;
        recipeIds = ItemCatalog.rewardRules;
        rewardTable = ItemCatalog.levelCosts;
        dishLabels = ItemCatalog.itemPackageNames;
        dishKeys = ItemCatalog.itemRarities;

        // Localized label arrays fetched from the app's string-array resources.
        pricePurchaseLabels = DeviceUtils.getStringArray2(com.facebook.android.R.array.pricePurchase);
        purchaseLabels = DeviceUtils.getStringArray2(com.facebook.android.R.array.purchase);
        gameModeLabels = DeviceUtils.getStringArray2(com.facebook.android.R.array.gameMode);
        clickLabels = DeviceUtils.getStringArray2(com.facebook.android.R.array.click);
        cutterNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.cutter);
        duoModeNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.duoMode);
        ingredientNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.ingredient);
        kitchenModeNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.kitchenMode);
        libraryPageNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.libraryPage);
        soloChapterNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.soloChapter);
        recipeNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.recipe);
        avatarNames = DeviceUtils.getStringArray2(com.facebook.android.R.array.avatar);
        boolean isValid = false;

        // === Read header (bit-level) ===
        GameSystem.setBuffer(fileBuffer);

        byte magic0;
        GameSystem.seek(0);
        // The reads follow the order saveGame writes in: three magic bytes, statusFlags,
        // languageId, then the two checksum halves.
        magic0 = (byte)GameSystem.readBits(8);
        byte magic1 = (byte)GameSystem.readBits(8);
        byte magic2 = (byte)GameSystem.readBits(8);
        statusFlags = (byte)GameSystem.readBits(8);
        languageId = (byte)GameSystem.readBits(8);
        int storedChecksum = (GameSystem.readBits(16) << 16) + GameSystem.readBits(16);

        // Validate header bytes 6, 16, 1 and checksum match
        if (magic0 == 6 && magic1 == 16 && magic2 == 1) {
            // The checksum is recomputed over bytes 9 up to the end of fileBuffer and must equal
            // the stored value.
            isValid = checksum(fileSize + 247) == storedChecksum;
        }

        // === Invalid or first launch → fresh save ===
        if (!isValid) {
            // Any partial data from an invalid file is wiped before defaults are written.
            for (int i = 0; i < fileBuffer.length; i++) {
                fileBuffer[i] = 0;
            }

            // Detect preferred language from system locale
            String locale = DeviceUtils.getLanguage2();

            // Only the exact strings listed map to a language: fr gives 1, de gives 2, it gives 4
            // and es gives 3. Any other value, such as "fr_BE", gives 0, and the mapping must stay
            // in step with getLanguageCode.
            if (!locale.equals("fr") && !locale.equals("fr_FR") && !locale.equals("fr_CA")) {
                if (!locale.equals("de") && !locale.equals("de_DE")) {
                    if (!locale.equals("it") && !locale.equals("it_IT")) {
                        if (!locale.equals("es") && !locale.equals("es_ES")) {
                            languageId = 0;
                        } else {
                            languageId = 3;
                        }
                    } else {
                        languageId = 4;
                    }
                } else {
                    languageId = 2;
                }
            } else {
                languageId = 1;
            }

            statusFlags = 0;
            // isFirst is true, so the random default name is set without measuring it against a
            // font.
            resetSave(true);

            // Log first launch event
            EventLogger.logEvent("Game started");

        } else {
            // === Valid save found — read it ===
            try {
                FileInputStream in = GameSurfaceView.activity.openFileInput("savCOC");
                in.read(fileBuffer, 0, fileBuffer.length);
                in.close();
            } catch (Exception e) {
                // ignore
            }

            // Record 0 is copied into saveData before the strings are decoded from the header
            // area.
            readSaveRecord(activeSlot, 0);
            // Read player name from string at offset 9 in fileBuffer
            playerName = readStringAt(9);

            // Read Facebook id from string at offset 26
            String fbName = readStringAt(26);
            if (fbName != null) {
                facebookId = DeviceUtils.base64Decode(fbName);
            }

            // Read account id from string at offset 91
            String accountName = readStringAt(91);
            if (accountName != null) {
                accountId = DeviceUtils.base64Decode(accountName);
            }
        }

        if (!isValid) {
            // A new profile ends with statusFlags 0x60, because it was set to 0 just before
            // resetSave.
            statusFlags |= 0x60;
        }

        return isValid;
    }

    /**
     * Adds ticks to the experience counters and levels up (capped at 200)
     * when the threshold is reached.
     *
     * @return true if a level was gained
     */
    public static boolean addExperience(byte ticks, byte[] data) {
        // Nothing changes once the level at 1324 reaches 200. Otherwise the total at 1328 and the
        // progress at 1320 both gain ticks.
        boolean leveledUp = false;
        if (SpriteRenderer.readIntLE(data, 1324) < 200) {
            int real = SpriteRenderer.readIntLE(data, 1328);
            SpriteRenderer.writeIntLE(data, 1328, real + ticks);
            int display = SpriteRenderer.readIntLE(data, 1320);
            display += ticks;
            // The threshold is 300 times the int at 78. With the value 3 that resetSave writes,
            // progress 890 plus 20 ticks crosses 900, leaves 10 and adds one level. At most one
            // level is gained per call.
            if (display >= 300 * SpriteRenderer.readIntLE(data, 78)) {
                Dispatcher.levelUpTimer = 0;
                display -= 300 * SpriteRenderer.readIntLE(data, 78);
                int bonus = 300 * SpriteRenderer.readIntLE(data, 78) / 300;
                SpriteRenderer.writeIntLE(data, 1324, SpriteRenderer.readIntLE(data, 1324) + 1);
                SpriteRenderer.writeIntLE(data, 78, bonus + SpriteRenderer.readIntLE(saveData, 1324));
                // Clamps the level so it never goes above 200.
                if (SpriteRenderer.readIntLE(data, 1324) >= 200) {
                    SpriteRenderer.writeIntLE(data, 1324, 200);
                }

                leveledUp = true;
            }
            SpriteRenderer.writeIntLE(data, 1320, display);
        }

        return leveledUp;
    }

    public static boolean hasOwner(int slot, int owner) {
        // Compares byte 0 of the entry's second half with owner.
        return slotBuffer[slot * 742 + 0 + 371] == owner;
    }

    // Reads byte at offset 3984 + index*4 + dataOff, checks if (b & bit) != 0
    public static boolean hasFlag(int index, int dataOff, int bit) {
        // Flag bytes start at 3984 in steps of four per index; resetSave sets bit 1 of byte 3984,
        // so hasFlag(0, 0, 1) is true on a new profile.
        return (saveData[dataOff + 3984 + index * 4] & bit) != 0;
    }

    // Checks the given bit of the flag byte in counter record index
    public static boolean hasBit(int index, int bit, byte[] data) {
        // Example: hasBit(2, 3, data) tests bit 3 of byte 2 * 17 + 1440 = 1474.
        return (data[index * 17 + 1424 + 16] & 1 << bit) != 0;
    }

    /**
     * Replaces the file buffer with a downloaded save if it is newer than the
     * current one and has the expected size.
     *
     * @return true if the save was imported
     */
    public static boolean importSave(int lastTime, String source) {
        // Import happens only while a server result is ready and lastTime is greater than the
        // revision long at offset 3. The decoded data must be exactly as long as fileBuffer.
        boolean imported = false;
        if (SessionState.resultReady && lastTime > SpriteRenderer.readLongLE(saveData, 3)) {
            if (source != null) {
                byte[] decoded = ModuleLifecycle.decode(source);
                if (decoded != null && decoded.length == fileBuffer.length) {
                    DeviceUtils.copyArray(decoded, 0, fileBuffer, fileBuffer.length);

                    // The copied file, header area included, replaces fileBuffer; saveData and the
                    // three strings are then reloaded from it, as in loadGame.
                    readSaveRecord(activeSlot, 0);

                    // Read player name, Facebook id and account id from offsets 9, 26 and 91
                    playerName = readStringAt(9);

                    String encoded = readStringAt(26);
                    if (encoded != null) {
                        facebookId = DeviceUtils.base64Decode(encoded);
                    }

                    encoded = readStringAt(91);
                    if (encoded != null) {
                        accountId = DeviceUtils.base64Decode(encoded);
                    }
                    imported = true;
                }
            }
        }

        return imported;
    }

    static int pickRandomDrop(int unitType) {
        // rand normally lies in 0..99. Buckets: 0..5 (6 of 100) give 30, 6..75 (70) give column 3,
        // 76..96 (21) give column 4, and 97..99 (3) give column 5 of the unit's chanceTable row.
        int rand = Math.abs(FastMath.nextRandom()) % 100 + 0;
        short drop;
        if (rand <= 5) {
            drop = (short) 30;
        } else if (rand <= 75) {
            drop = chanceTable[unitType * 7 + 3];
        } else if (rand <= 96) {
            drop = chanceTable[unitType * 7 + 4];
        } else {
            drop = chanceTable[unitType * 7 + 5];
        }

        return drop;
    }

    public static int getSlotTimeOffset(int slot, boolean own) {
        // own selects the first half; byte 62 is where sendSaveRecord stores the battle level.
        int pos = slot * 742 + (!own ? 371 : 0);
        return slotBuffer[pos + 62];
    }

    /**
     * Releases all save buffers, tables and string arrays.
     */
    public static void clearAll() {
        // After this call every buffer and table is null, so loadGame must run again before other
        // methods are used.
        skillCosts = null;
        priceTable = null;
        itemLevels = null;
        stationIds = null;
        slotData = null;
        stationTimes = null;
        recipeIds = null;
        orderCosts = null;
        menuOrder = null;
        queueIndex = null;
        prepTimes = null;
        ovenTimes = null;
        tableNumbers = null;
        chanceTable = null;
        bonusTable = null;
        discountTable = null;
        comboTable = null;
        upgradeTable = null;
        ingredientTable = null;
        rewardTable = null;
        dishLabels = null;
        dishKeys = null;
        scratchBytes = null;
        saveData = null;
        backupData = null;
        slotBuffer = null;
        recordBuffer = null;
        fileBuffer = null;

        int i;
        // playerNames and slotNames are not null-checked, so this requires a prior loadGame; the
        // label arrays below are each checked.
        for (i = 0; i < 100; ++i) {
            playerNames[i] = null;
        }

        playerNames = null;

        for (i = 0; i < 6; ++i) {
            slotNames[i] = null;
        }

        slotNames = null;
        counters = null;
        playerName = null;
        facebookId = null;
        accountId = null;
        if (pricePurchaseLabels != null) {
            for (i = 0; i < pricePurchaseLabels.length; ++i) {
                pricePurchaseLabels[i] = null;
            }

            pricePurchaseLabels = null;
        }

        if (purchaseLabels != null) {
            for (i = 0; i < purchaseLabels.length; ++i) {
                purchaseLabels[i] = null;
            }

            purchaseLabels = null;
        }

        if (gameModeLabels != null) {
            for (i = 0; i < gameModeLabels.length; ++i) {
                gameModeLabels[i] = null;
            }

            gameModeLabels = null;
        }

        if (clickLabels != null) {
            for (i = 0; i < clickLabels.length; ++i) {
                clickLabels[i] = null;
            }

            clickLabels = null;
        }

        if (cutterNames != null) {
            for (i = 0; i < cutterNames.length; ++i) {
                cutterNames[i] = null;
            }

            cutterNames = null;
        }

        if (duoModeNames != null) {
            for (i = 0; i < duoModeNames.length; ++i) {
                duoModeNames[i] = null;
            }

            duoModeNames = null;
        }

        if (ingredientNames != null) {
            for (i = 0; i < ingredientNames.length; ++i) {
                ingredientNames[i] = null;
            }

            ingredientNames = null;
        }

        if (kitchenModeNames != null) {
            for (i = 0; i < kitchenModeNames.length; ++i) {
                kitchenModeNames[i] = null;
            }

            kitchenModeNames = null;
        }

        if (libraryPageNames != null) {
            for (i = 0; i < libraryPageNames.length; ++i) {
                libraryPageNames[i] = null;
            }

            libraryPageNames = null;
        }

        if (soloChapterNames != null) {
            for (i = 0; i < soloChapterNames.length; ++i) {
                soloChapterNames[i] = null;
            }

            soloChapterNames = null;
        }

        if (recipeNames != null) {
            for (i = 0; i < recipeNames.length; ++i) {
                recipeNames[i] = null;
            }

            recipeNames = null;
        }

        if (avatarNames != null) {
            for (i = 0; i < avatarNames.length; ++i) {
                avatarNames[i] = null;
            }

            avatarNames = null;
        }

    }

    /**
     * Copies a save record between fileBuffer and saveData.
     * mode=0: read fileBuffer into saveData. Otherwise: write saveData into fileBuffer.
     *
     * @param index record index
     * @param mode  direction
     */
    private static void readSaveRecord(int index, int mode) {
        int pos;

        GameSystem.setBuffer(fileBuffer);
        // + binds before <<, so the bit position is (dataSize * index + 256) * 8; index 0 gives
        // bit 2048, which is byte 256.
        pos = dataSize * index + 256 << 3;
        GameSystem.seek(pos);
        if (mode == 0) {
            for (pos = 0; pos < dataSize; ++pos) {
                saveData[pos] = (byte)GameSystem.readBits(8);
            }
        } else {
            for (pos = 0; pos < dataSize; ++pos) {
                GameSystem.writeBits(saveData[pos] & 255, 8);
            }
        }

    }

    public static void setFlag(int index, int offset, int mask) {
        // The set counterpart of hasFlag, using the same byte layout; bits are only ever added
        // here.
        saveData[offset + 3984 + index * 4] |= (byte) mask;
    }

    public static void addCapped(int slot, int val, byte[] data) {
        // Records of 17 bytes start at 2512, and totals are capped at 999. Example: 995 plus 10
        // stores 999.
        int pos = slot * 17 + 2512;
        int total = SpriteRenderer.readIntLE(saveData, pos) + val;
        SpriteRenderer.writeIntLE(data, pos, total < 999 ? total : 999);
    }

    public static void setPlayerLabel(int disp, String val) {
        playerNames[disp] = val;
    }

    public static void decrementCounter(int slot, byte[] data) {
        // The int at 1348 goes down by one with no lower bound.
        int silver = SpriteRenderer.readIntLE(data, 1348);
        SpriteRenderer.writeIntLE(data, 1348, silver - 1);
    }

    public static void setAccountId(String id) {
        accountId = null;
        accountId = id;
    }

    /**
     * Clears the save record and fills it with defaults.
     *
     * @param isFirst true on first launch
     */
    static void resetSave(boolean isFirst) {
        int i;

        // Clear save record
        for (i = 0; i < saveData.length; ++i) {
            saveData[i] = (byte)0;
        }

        // The record is rebuilt from zeros, so every offset not set below starts at 0.
        saveData[0] = (byte) 1;
        saveData[2] = (byte) 0;

        saveData[3984] |= 1;

        // Byte 12 is the login method; -1 matches no case in submitLogin, which then opens the
        // login menu.
        saveData[12] = (byte)-1;

        // -1 means no server id yet; slot accessors compare owner ints against it.
        saveSlot = -1;
        SpriteRenderer.writeIntLE(saveData, 1352, 0);

        saveData[3920] = (byte) 1;
        saveData[3921] = (byte) 1;
        saveData[3922] = (byte) 1;

        // Counter records 0, 1 and 2 each start at 3.
        addToCounter(1, 3, false, saveData);
        addToCounter(0, 3, false, saveData);
        addToCounter(2, 3, false, saveData);

        // Per-type ints at 3664 for types 0, 2 and 5 start at 5 each.
        addSlotCount(0, 5, saveData);
        addSlotCount(2, 5, saveData);
        addSlotCount(5, 5, saveData);

        SpriteRenderer.writeIntLE(saveData, 1324, 0);
        // Level 0, with 3 at offset 78, makes the first threshold in addExperience 900.
        SpriteRenderer.writeIntLE(saveData, 78, 3);

        // Random default value for byte 11
        int count = stationIds[2];
        int difficulty = 0;
        if (count != 0) {
            int rand = Math.abs(FastMath.nextRandom());
            difficulty = rand % count + 0;
        }

        saveData[11] = (byte) difficulty;
        // The suffix lies in 111111..999998, six digits, so "NoPseudo_" plus the number is 15
        // characters and fits the 16-character limit.
        count = Math.abs(FastMath.nextRandom()) % 888888 + 111111;
        String owner_name = "NoPseudo_" + count;
        if (isFirst) {
            setPlayerName(owner_name, -1);
        } else {
            setPlayerName(owner_name, 2);
        }
        // Into the file too, which the battle reads it back from (refreshPlayerName).
        rewriteName();

        // Reset login ids
        facebookId = null;
        facebookId = "none";
        accountId = null;
        accountId = "none";

        // Marks the daily random bytes as unset, so initRandomState rolls them on its next call.
        saveData[1340] = (byte) -1;

        // Bits 0 and 1 of the int at 1316, which getSaveFlags returns, are both set on a new
        // profile.
        i = SpriteRenderer.readIntLE(saveData, 1316) | 1;
        SpriteRenderer.writeIntLE(saveData, 1316, i);

        for (i = 0; i < 100; ++i) {
            count = i;
            owner_name = "player " + count;
            playerNames[i] = owner_name;
        }

        // The day key at 120 starts at -2, so the first initRandomState call sees a new day.
        SpriteRenderer.writeLongLE(saveData, 120, -2L);

        i = SpriteRenderer.readIntLE(saveData, 1316) | 2;
        SpriteRenderer.writeIntLE(saveData, 1316, i);

        SessionState.resetFlags();
    }

    public static void incrementPickupCount(byte[] data) {
        // Long counters sit at 1228, 1236, 1244, 1252, 1260, 1268, 1276 and 1284; computeChance
        // reads 1244 as losses and 1252 as wins.
        long count = SpriteRenderer.readLongLE(data, 1228);
        SpriteRenderer.writeLongLE(data, 1228, count + 1L);
    }

    public static long getPickupCount(byte[] data) {
        return SpriteRenderer.readLongLE(data, 1228);
    }

    public static String getLanguageCode() {
        String code;
        // The inverse of the locale mapping in loadGame.
        switch (languageId) {
            case 1: code = "fr"; break;
            case 2: code = "de"; break;
            case 3: code = "es"; break;
            case 4: code = "it"; break;
            default: code = "en"; break;
        }
        return code;
    }

    public static void reportSlotResult(int slot, int stage, int result) {
        boolean isRemote = true;
        String status = null;

        // Byte 0 carries the stage; case 0 overwrites it with the copied entry, then sets it to 0
        // again.
        recordBuffer[0] = (byte) stage;
        switch (stage) {
            case 0:
                // Case 0 copies the first half of the entry and takes its other player id as the
                // pending id.
                int start = slot * 742;

                SessionState.pendingPlayerId =  getSlotCookieId(slot);

                for (int i = 0; i < recordBuffer.length; ++i) {
                    recordBuffer[i] = slotBuffer[start + i];
                }

                int remoteCount = SpriteRenderer.readIntLE(slotBuffer, start + 371 + 24);
                int localCount = SpriteRenderer.readIntLE(slotBuffer, start + 24);
                // Takes the first half's int at 24 only when it is strictly larger; otherwise the
                // second half's value is used.
                if (remoteCount <= localCount && remoteCount < localCount) {
                    Battle.activeIndex = localCount;
                } else {
                    Battle.activeIndex = remoteCount;
                }

                SpriteRenderer.writeIntLE(recordBuffer, 28, saveSlot);

                SessionState.pendingPlayerName = playerNames[slot];

                SpriteRenderer.writeIntLE(recordBuffer, 24, Battle.activeIndex);

                recordBuffer[0] = 0;
                // Case 0 returns here after the "removed" request, which names the entry's slot
                // instead of 0.
                ServerRequests.sendChallenges(saveSlot, slot, "removed", SpriteRenderer.readIntLE(saveData, 1324), computeChance(), playerName, saveData[11], SessionState.pendingPlayerId, recordBuffer, getLanguageCode());
                return;
            case 1:
            case 3:
                // Stages 1 and 3 send "accepted" and stage 4 sends "pending". Stage 5 only
                // notifies the player, and every other stage sends nothing.
                status = "accepted";
                break;
            case 4:
                status = "pending";
                break;
            case 5:
                ServerRequests.notifyPlayer(saveSlot, playerName, result);
                // fall through
            default:
                isRemote = false;
                break;
        }

        if (isRemote) {
            ServerRequests.sendChallenges(saveSlot, 0, status, SpriteRenderer.readIntLE(saveData, 1324), computeChance(), playerName, saveData[11], result, recordBuffer, getLanguageCode());
        }
    }

    public static void addSlotCount(int type, int val, byte[] data) {
        // Type 13 also bumps the count at 6036, uncapped. Each type has an int at 3664 + 4 * type,
        // capped at 999; type 5 lands at 3684.
        if (type == 13) {
            int count = SpriteRenderer.readIntLE(data, 6036);
            SpriteRenderer.writeIntLE(data, 6036, count + 1);
        }

        int off = type * 4 + 3664;
        int total = SpriteRenderer.readIntLE(data, off) + val;
        SpriteRenderer.writeIntLE(data, off, total < 999 ? total : 999);
    }

    public static void incrementUsage(int typeIdx, byte[] data) {
        // One int per type from 648; incrementVisits uses the same layout from 912.
        int count = SpriteRenderer.readIntLE(data, typeIdx * 4 + 648);
        SpriteRenderer.writeIntLE(data, typeIdx * 4 + 648, count + 1);
    }

    /**
     * Logs out of Facebook if it was the login method, optionally resets the
     * save, and clears the dispatcher's login state.
     *
     * @param fromTakeover true to also reset the save
     */
    public static void resetProfile(boolean fromTakeover) {
        // Byte 12 equal to 1 means a Facebook login, which is logged out first.
        switch (saveData[12]) {
            case 1:
                P_CFacebook.dvaFbLogout();
                break;
            default:
                break;
        }

        if (fromTakeover) {
            resetSave(false);
        }

        // Every Facebook, social and sync step flag is cleared so the next login starts from its
        // first step.
        Dispatcher.changeState(-1, 1);
        Dispatcher.facebookRequest = -1;
        Dispatcher.facebookStep = 0;
        Dispatcher.facebookPending = false;
        Dispatcher.facebookReady = false;
        Dispatcher.socialTimer = 0;
        Dispatcher.socialPending = false;
        Dispatcher.socialReady = false;
        Dispatcher.syncStep = 0;
        Dispatcher.syncPending = false;
        Dispatcher.syncReady = false;
    }

    /**
     * Type 7 always counts as expired, and equal stamps never do. Otherwise, if the second half
     * belongs to saveSlot, the slot is expired only when the first stamp is larger. Example:
     * stamps 5 and 3 with the second half owned give expired.
     */
    public static boolean isExpired(int slot) {
        boolean expired = true;
        int type = slot * 742;
        int remoteStamp = SpriteRenderer.readIntLE(slotBuffer, type + 24);
        int localStamp = SpriteRenderer.readIntLE(slotBuffer, type + 371 + 24);

        if (getSlotType(slot) != 7) {
            if (remoteStamp == localStamp) {
                expired = false;
            } else if (SpriteRenderer.readIntLE(slotBuffer, type + 371 + 28) == saveSlot) {
                if (remoteStamp <= localStamp) {
                    expired = false;
                }
            } else if (remoteStamp >= localStamp) {
                expired = false;
            }
        }

        return expired;
    }

    public static int getSlotReward(int slot) {
        int type = slot * 742;
        int total;
        // Adds the win count at 49 of the half whose owner is saveSlot to the loss count at 18 of
        // the other half; getSlotRewardAlt pairs them the opposite way.
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) == saveSlot) {
            total = SpriteRenderer.readIntLE(slotBuffer, type + 49);
            total += SpriteRenderer.readIntLE(slotBuffer, type + 371 + 18);
        } else {
            total = SpriteRenderer.readIntLE(slotBuffer, type + 371 + 49);
            total += SpriteRenderer.readIntLE(slotBuffer, type + 18);
        }
        return total;
    }

    public static long getCatchCount(byte[] data) {
        return SpriteRenderer.readLongLE(data, 1236);
    }

    public static void backupSave() {
        // Both arrays have dataSize bytes, so the whole record is copied.
        for (int i = 0; i < saveData.length; i++) {
            backupData[i] = saveData[i];
        }
    }

    public static void incrementVisits(int typeIdx, byte[] data) {
        int count = SpriteRenderer.readIntLE(data, typeIdx * 4 + 912);
        SpriteRenderer.writeIntLE(data, typeIdx * 4 + 912, count + 1);
    }

    public static int getSlotRewardAlt(int slot) {
        int total;
        int type = slot * 742;
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) != saveSlot) {
            total = SpriteRenderer.readIntLE(slotBuffer, type + 49);
            total = total + SpriteRenderer.readIntLE(slotBuffer, type + 371 + 18);
        } else {
            total = SpriteRenderer.readIntLE(slotBuffer, type + 371 + 49);
            total = total + SpriteRenderer.readIntLE(slotBuffer, type + 18);
        }
        return total;
    }

    public static int getCounter6032(byte[] data) {
        return SpriteRenderer.readIntLE(data, 6032);
    }

    public static void restoreSave() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = backupData[i];
        }
    }

    public static boolean hasMask(int mask, byte[] data) {
        // Tests the mask against the int at 74; setMask ORs bits into the same int.
        return (SpriteRenderer.readIntLE(data, 74) & mask) != 0;
    }

    public static int getSaveFlags() {
        return SpriteRenderer.readIntLE(saveData, 1316);
    }

    public static int getCounter6036(byte[] data) {
        return SpriteRenderer.readIntLE(data, 6036);
    }

    public static long getSlotTime(int slot) {
        int type = slot * 742;
        // The same long that sendSaveRecord copies into a non-promote record.
        return SpriteRenderer.readLongLE(slotBuffer, type + 371 + 1);
    }

    public static void setMask(int mask, byte[] data) {
        SpriteRenderer.writeIntLE(data, 74, SpriteRenderer.readIntLE(data, 74) | mask);
    }

    public static int getSlotValue(int slot) {
        int val;
        int type = slot * 742;
        // Reads offset 53 from the second half when the first half's owner is not saveSlot, and
        // from the first half otherwise; getSlotValueAlt swaps the halves.
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) != saveSlot) {
            val = SpriteRenderer.readIntLE(slotBuffer, type + 371 + 53);
        } else {
            val = SpriteRenderer.readIntLE(slotBuffer, type + 53);
        }
        return val;
    }

    public static void refreshPlayerName() {
        // Reads fileBuffer, not saveData, so it sees a name only after setPlayerName is followed
        // by rewriteName or a load.
        playerName = readStringAt(9);
    }

    /** The name entry: a text dialog of at most 16 characters, prompted with string 36 of table 478. */
    public static void startNameEntry() {
        InputDialogs.clear();
        InputDialogs.setDialogTexts("OK", "Cancel");
        InputDialogs.showLimitedInputDialog(FontRenderer.getStringFromTable(478, 36), 16);
        // takeEnteredName acts only while this flag is set.
        nameEntryOpen = true;
    }

    /** The name entry's answer, once given, becomes the name in the file; an empty one keeps the old name. */
    public static void takeEnteredName() {
        if (nameEntryOpen && InputDialogs.getInput() != null) {
            nameEntryOpen = false;
            // The answer is trimmed with font 2 and written to fileBuffer at once, so
            // refreshPlayerName sees it before the next save.
            setPlayerName(InputDialogs.getInput(), 2);
            rewriteName();
        }
    }

    public static void incrementLong1244(byte[] data) {
        long loss = SpriteRenderer.readLongLE(data, 1244);
        SpriteRenderer.writeLongLE(data, 1244, loss + 1L);
    }

    public static int getSlotValueAlt(int slot) {
        int val;
        int type = slot * 742;
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) != saveSlot) {
            val = SpriteRenderer.readIntLE(slotBuffer, type + 53);
        } else {
            val = SpriteRenderer.readIntLE(slotBuffer, type + 371 + 53);
        }
        return val;
    }

    public static void rewriteName() {
        // The same 17-byte field that saveGame writes.
        writeString(playerName, 9, 17, fileBuffer);
    }

    public static void incrementLong1252(byte[] data) {
        long win = SpriteRenderer.readLongLE(data, 1252);
        SpriteRenderer.writeLongLE(data, 1252, win + 1L);
    }

    public static int getSlotType(int slot) {
        int val;
        int type = slot * 742;
        // getSlotType reads byte 0 of the first half when it is the player's; getSlotState reads
        // the opposite half under the same test.
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) == saveSlot) {
            val = slotBuffer[type + 0];
        } else {
            val = slotBuffer[type + 371 + 0];
        }
        return val;
    }

    public static long getLong1260(byte[] data) {
        return SpriteRenderer.readLongLE(data, 1260);
    }

    public static String getFacebookId() {
        return facebookId;
    }

    public static int getSlotState(int slot) {
        int val;
        int type = slot * 742;
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) != saveSlot) {
            val = slotBuffer[type + 0];
        } else {
            val = slotBuffer[type + 371 + 0];
        }
        return val;
    }

    public static void refreshAccountName() {
        // The counterpart of rewriteAccountName, reading the base64 field at 91.
        String encoded = readStringAt(91);
        if (encoded != null)
            accountId = DeviceUtils.base64Decode(encoded);
    }

    public static void incrementLong1268(byte[] data) {
        long gamePlayed = SpriteRenderer.readLongLE(data, 1268);
        SpriteRenderer.writeLongLE(data, 1268, gamePlayed + 1L);
    }

    public static int getSlotCookieId(int slot) {
        int type = slot * 742;
        // Returns the owner id at 28 of the second half unless that id is saveSlot, in which case
        // it returns the first half's. Example: with saveSlot 7, halves owned by 42 and 7 return
        // 42.
        if (SpriteRenderer.readIntLE(slotBuffer, type + 371 + 28) != saveSlot) {
            type += 371;
        }
        return SpriteRenderer.readIntLE(slotBuffer, type + 28);
    }

    public static long getLong1268(byte[] data) {
        return SpriteRenderer.readLongLE(data, 1268);
    }

    public static void rewriteAccountName() {
        if (accountId != null) {
            writeString(DeviceUtils.base64Encode(accountId), 91, 65, fileBuffer);
        }
    }

    // Returns the first of the 50 slots whose type byte is 0, or -1
    public static int findFreeSlot() {
        for (int i = 0; i < 50; i++) {
            // Only entries 0..49 are checked, and only the second half's byte 0.
            boolean free = slotBuffer[i * 742 + 0 + 371] == 0;
            if (free) {
                return i;
            }
        }
        return -1;
    }

    public static int getSlotLevel(int slot) {
        int type = slot * 742;
        int val;
        // Byte 229 holds byte 11 of the sender's save; it is read from the half opposite to the
        // one the player's id marks.
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) == saveSlot) {
            val = slotBuffer[type + 371 + 229];
        } else {
            val = slotBuffer[type + 229];
        }
        return val;
    }

    public static void incrementLong1276(byte[] data) {
        long kills = SpriteRenderer.readLongLE(data, 1276);
        SpriteRenderer.writeLongLE(data, 1276, kills + 1L);
    }

    public static int getSlotIndex(int slot) {
        int idx;
        int type = slot * 742;
        // Byte 62 holds the battle level written by sendSaveRecord, read from the same half as in
        // getSlotLevel.
        if (SpriteRenderer.readIntLE(slotBuffer, type + 28) == saveSlot) {
            idx = slotBuffer[type + 371 + 62];
        } else {
            idx = slotBuffer[type + 62];
        }
        return idx;
    }

    /**
     * Sends a login request for the stored login method, starting a Facebook
     * login first if needed, or opens the login screen when none is set.
     */
    public static void submitLogin() {
        switch (saveData[12]) {
            // Facebook login submission
            case 1:
                // If bit 0 of the Facebook flags is set, a stored id is sent as a Facebook login.
                // Otherwise a login is started once, and the facebookRequest guard stops repeats
                // until resetProfile clears it.
                if ((P_CFacebook.fb_sFlags & 1) != 0) {
                    if (facebookId != null) {
                        ServerRequests.login(facebookId, "none", playerName, saveData[11], SpriteRenderer.readIntLE(saveData, 1324), computeChance(), "facebook", getLanguageCode());
                        SessionState.dailyRewardsDone = true;
                    }
                } else {
                    if (Dispatcher.facebookRequest == -1) {
                        Dispatcher.facebookRequest = 1;
                        P_CFacebook.dvaFbLogin();
                    }
                }
                break;
            case 2:
            {
                // Methods 2 and 3 send both ids and differ only in the method string; each marks
                // the daily rewards as done.
                ServerRequests.login(facebookId, accountId, playerName, saveData[11], SpriteRenderer.readIntLE(saveData, 1324), computeChance(), "calbevel", getLanguageCode());
                SessionState.dailyRewardsDone = true;
            }
            break;
            case 3:
            {
                ServerRequests.login(facebookId, accountId, playerName, saveData[11], SpriteRenderer.readIntLE(saveData, 1324), computeChance(), "email", getLanguageCode());
                SessionState.dailyRewardsDone = true;
            }
            break;
            // No login method set
            default:
                // The login menu is opened only if widget state 1258 does not already show menu
                // 34.
                if (WidgetScreen.widgetState[1258] != 34) {
                    Dispatcher.menus.open(34, 0);
                }
                break;
        }
    }

    public static void incrementLong1284(byte[] data) {
        long losses = SpriteRenderer.readLongLE(data, 1284);
        SpriteRenderer.writeLongLE(data, 1284, losses + 1L);
    }

    // Rolls the random bytes at 1340..1346 once (when byte 1340 is still -1)
    public static void initRandomState() {
        // A new day rolls it again: long@120 (-2 on a fresh profile) holds the day of the last roll.
        long today = encodeTime(currentTime());
        if (SpriteRenderer.readLongLE(saveData, 120) != today) {
            SpriteRenderer.writeLongLE(saveData, 120, today);
            saveData[1340] = (byte) -1;
        }
        // Byte 1340 ends in 0..6, 1341 in 7..13 and 1342 in 14..18. Bytes 1344..1346 are each
        // redrawn in 0..4 until that bit is set in column 2 of comboTable for the matching byte.
        // Example: mask 5 accepts only 0 or 2. The mask must have a bit among 0..4 set for the
        // loop to end.
        if (saveData[1340] == (byte) -1) {
            int rand = FastMath.nextRandom();
            int value = Math.abs(rand);
            saveData[1340] = (byte) (value % 7 + 0);
            rand = FastMath.nextRandom();
            value = Math.abs(rand);
            saveData[1341] = (byte) (value % 7 + 7);
            rand = FastMath.nextRandom();
            value = Math.abs(rand);
            saveData[1342] = (byte) (value % 5 + 14);

            for (int i = 0; i < 3; ++i) {
                do {
                    rand = FastMath.nextRandom();
                    value = Math.abs(rand);
                    saveData[i + 1344] = (byte) (value % 5 + 0);
                } while ((1 << saveData[i + 1344] & comboTable[saveData[i + 1340] * 3 + 2]) == 0);
            }
        }
    }

    public static void setSaveSlot(int slot) {
        saveSlot = slot;
    }

    public static int getSaveSlot() {
        return saveSlot;
    }

    public static String getPlayerNameAt(int disp) {
        return playerNames[disp];
    }

    public static int getTableValue(int slot) {
        // Entries of 10 bytes start at 82; the first byte, read unsigned, picks a row of seven in
        // recipeIds. Example: slot 1 with byte 92 equal to 4 returns recipeIds[34].
        int index = (saveData[slot * 10 + 82] & 255) * 7 + 6;
        return recipeIds[index];
    }

    public static long getWeekMillis() {
        // 7 * 24 * 3600 * 1000 milliseconds.
        return 604800000L;
    }

    public static int getCounterByIndex(int index) {
        // Index 0 reads the int at 83, just after the first 10-byte entry's leading byte.
        return index == 0 ? SpriteRenderer.readIntLE(saveData, index * 10 + 82 + 1) : (index == 1 ? recentSaveCount : fallbackIndex);
    }

    public static long currentTime() {
        return DeviceUtils.getCurrentTime() + SessionState.serverTimeOffset;
    }

    public static int findCurrentSlot() {
        int matchedSlot = -1;
        int slotIndex = 0;
        // Scans all 100 entries and keeps the last match. With no match it falls back to
        // findFreeSlot, which looks at only the first 50 and may return -1.
        while (slotIndex < 100) {
            int cookieId = getSlotCookieId(slotIndex);
            int currentId = SessionState.pendingPlayerId;
            if (cookieId == currentId) {
                matchedSlot = slotIndex;
            }
            slotIndex++;
        }

        int freeSlot;

        // Take the first free slot when none matched
        if (matchedSlot == -1) {
            freeSlot = findFreeSlot();
            matchedSlot = freeSlot;
        }

        return matchedSlot;
    }

    public static int getSlotField(int slot) {
        // Byte 61 of the second half, where records store selectedMode.
        int fieldOff = slot * 742 + 371 + 61;
        return slotBuffer[fieldOff];
    }

    public static int computeChance() {
        // chance = 10 - level * losses / (wins + losses) / 10, at least 1
        int level = SpriteRenderer.readIntLE(saveData, 1324);
        // Wins and losses are long counters cut to int. With no games played the divisor becomes
        // 1, so the result is 10.
        int wins = (int) SpriteRenderer.readLongLE(saveData, 1252);

        int frequency;
        int losses;
        losses = (int) SpriteRenderer.readLongLE(saveData, 1244);
        frequency = wins + losses;
        if (frequency <= 0) {
            frequency = 1;
        }

        // Integer division runs left to right. Example: level 50, 10 wins and 40 losses give 50 *
        // 40 / 50 = 40, then 40 / 10 = 4, so the result is 6. Any value of 0 or below returns 1.
        return (10 - level * losses / frequency / 10) > 0 ? (10 - level * losses / frequency / 10) : 1;
    }

    private static int checksum(int length) {
        int sum = 0;
        // Sums unsigned bytes from 9 over length bytes. With length fileSize + 247 the last index
        // is fileSize + 255, the final byte; at 6409 that is 6656 bytes, whose largest sum easily
        // fits an int.
        for (int i = 9; i < length + 9; i++) {
            int v = fileBuffer[i] & 255;
            sum += v;
        }
        return sum;
    }
}
