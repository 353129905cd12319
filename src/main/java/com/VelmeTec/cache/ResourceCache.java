/*
 * Loads game resources from asset pack files and returns them as raw entries, sprites or text
 * strings. initialize loads an index pack "h" that maps id ranges to a type letter. ensureLoaded
 * uses that letter to load the image pack (resourceDir plus "i.png"), the text pack "t" or a
 * general pack named by the letter, and loadPack always decodes into the shared
 * offsetTable/dataBlock pair. The image and text packs are then moved into their own fields and
 * kept until resetCaches or clear, while only one general pack is held at a time. Instances are
 * cursors over one entry's bytes, read with readInt and readBytes.
 */
package com.VelmeTec.cache;

import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.LineSplitter;
import com.VelmeTec.DeviceUtils;
import com.VelmeTec.Sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceCache
{
  /**
   * Offset table of the index pack; findEntry uses only its length, as the number of 3-byte
   * records to scan.
   */
  private static int[] indexOffsets;

  /**
   * Index records of 3 bytes each: a little-endian 16-bit first id of a range, then the type
   * letter for ids from there up to the next record.
   */
  private static byte[] indexData;

  /**
   * Range key of the general pack now held in offsetTable/dataBlock, or -1 when none is held.
   */
  private static int lastKey;

  private static int[] imageOffsets;

  private static byte[] imageData;

  private static int[] textOffsets;

  private static byte[] textData;

  /**
   * Carries bit 3 of an image's slot mask from loadFrames to loadImage.
   */
  private static boolean alphaFlag;

  public static String resourceDir;

  public static boolean lowResolution;
  private static int[] crcTable;
  /**
   * Offset table and data of the pack most recently loaded by loadPack.
   */
  private static int[] offsetTable;
  private static byte[] dataBlock;
  /**
   * Zero-based column of the semicolon-separated text line that getText returns; field 0 of each
   * line is skipped.
   */
  private static int textColumn;
  private static String[] textLines;
  protected int resourceId;
  protected byte[] data;

  protected int position;

  private ResourceCache(byte[] data, int resourceId)
  {
    this.data = data;
    this.resourceId = resourceId;
    this.position = 0;
  }

  private static byte[] readAsset(String name)
  {
    // Reads the whole asset one byte at a time; an IOException leaves null.
    byte[] buf = null;
    try
    {
      InputStream inputstream = new DataInputStream(GameSurfaceView.activity.getAssets().open(name));
      ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      do
      {
        int byteChar = inputstream.read();
        if(byteChar == -1) break;
        bytearrayoutputstream.write(byteChar);
      } while(true);
      inputstream.close();
      bytearrayoutputstream.close();
      buf = bytearrayoutputstream.toByteArray();
    }
    catch(IOException ioexception) {}
    return buf;
  }

  public static Object loadRaw(String name, int type)
  {
    Object obj = null;
    try
    {
      // Looks the file up on the activity class's classpath under /res/raw/, not among the assets;
      // a missing resource or a read error returns null.
      InputStream inputstream = GameSurfaceView.activity.getClass().getResourceAsStream((new StringBuilder("/res/raw/")).append(name).toString());
      if(inputstream != null)
      {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        do
        {
          int byteChar = inputstream.read();
          if(byteChar == -1) break;
          bytearrayoutputstream.write(byteChar);
        } while(true);
        inputstream.close();
        bytearrayoutputstream.close();
        byte[] buf = bytearrayoutputstream.toByteArray();
        // Type 4 decodes the bytes into slot 0 of a new Sprite; any other type returns the raw
        // bytes.
        if(type == 4)
        {
          Sprite sprite = new Sprite();
          Sprite.clearFlag16(sprite);
          Sprite.loadBitmap(sprite, 0, buf);
          return sprite;
        }
        return buf;
      }
    }
    catch(IOException ioexception) {}
    return obj;
  }

  public static void resetCaches(int keepMask)
  {
    // The general pack is always dropped and lastKey is reset, so the next general id reloads its
    // pack. Bit 4 of keepMask keeps the image pack and bit 0x40 keeps the text pack.
    offsetTable = null;
    dataBlock = null;
    lastKey = -1;
    if((keepMask & 4) == 0)
    {
      imageOffsets = null;
      imageData = null;
    }
    if((keepMask & 0x40) == 0)
    {
      textOffsets = null;
      textData = null;
    }
    GameSurfaceView.stateFlags |= 0x10;
  }

  public static void releaseData(ResourceCache reso)
  {
    reso.data = null;
  }

  /**
   * Also switches Sprite's double-size mode to match.
   */
  public static void setLowResolution(boolean lowResolutionFlag)
  {
    resourceDir = null;
    if(lowResolutionFlag)
    {
      ResourceCache.resourceDir = "low/";
      ResourceCache.lowResolution = true;
    }
    else
    {
      ResourceCache.resourceDir = "high/";
      ResourceCache.lowResolution = false;
    }
    Sprite.setDoubleSize(ResourceCache.lowResolution);
  }

  public static boolean initialize()
  {
    int crcInit;
    ResourceCache.lowResolution = false;
    ResourceCache.textColumn = 0;
    ResourceCache.textLines = null;
    // Standard CRC-32 lookup table for the reflected polynomial 0xEDB88320.
    ResourceCache.crcTable = new int[256];
    for(int i = 0; i < 256; i++)
    {
      crcInit = i;
      for(int i2 = 8; i2 > 0; i2--)
        if((crcInit & 1) == 1) crcInit = 0xedb88320 ^ crcInit >>> 1;
        else crcInit >>>= 1;
      ResourceCache.crcTable[i] = crcInit;
    }
    // If the index pack fails to load, indexOffsets stays null and ensureLoaded reports the
    // failure later, but initialize still returns true.
    loadPack("h");
    ResourceCache.indexOffsets = ResourceCache.offsetTable;
    ResourceCache.indexData = ResourceCache.dataBlock;
    ResourceCache.lastKey = -1;
    return true;
  }

  private static boolean loadPack(String name)
  {
    boolean flag = false;
    // The previous pack is dropped only when it is not also held as the image, text or index pack.
    if(ResourceCache.offsetTable != ResourceCache.imageOffsets && ResourceCache.offsetTable != ResourceCache.textOffsets && ResourceCache.offsetTable != ResourceCache.indexOffsets)
    {
      ResourceCache.offsetTable = null;
      ResourceCache.dataBlock = null;
    }
    DataInputStream datainputstream = null;
    try
    {
      datainputstream = new DataInputStream(GameSurfaceView.activity.getAssets().open(name));
      // Header: a 4-byte little-endian count N, then N+1 little-endian offsets. A count of 2 with
      // offsets 100, 140 and 180 gives an 80-byte data block.
      ResourceCache.offsetTable = new int[1 + (0xff & datainputstream.readByte()) + ((0xff & datainputstream.readByte()) << 8) + ((0xff & datainputstream.readByte()) << 16) + ((0xff & datainputstream.readByte()) << 24)];
      int i;
      for(i = 0; i < ResourceCache.offsetTable.length; i++)
        ResourceCache.offsetTable[i] = (datainputstream.readByte() & 0xff) + ((datainputstream.readByte() & 0xff) << 8) + ((datainputstream.readByte() & 0xff) << 16) + ((datainputstream.readByte() & 0xff) << 24);
      // The block starts at the first offset, so entry positions subtract offsetTable[0].
      ResourceCache.dataBlock = new byte[ResourceCache.offsetTable[i - 1] - ResourceCache.offsetTable[0]];
      i = 0;
      int j;
      do
      {
        // read may return fewer bytes than requested, so the loop runs until the block is full or
        // the stream ends.
        j = datainputstream.read(ResourceCache.dataBlock, i, ResourceCache.dataBlock.length - i);
        i += j;
      } while(j != -1 && i < ResourceCache.dataBlock.length);
      flag = true;
    }
    catch(IOException ioexception) {}
    try
    {
      if(datainputstream != null)
        datainputstream.close();
    }
    catch(IOException ioexception) {}
    // On failure both shared fields are nulled, so no half-read pack is used.
    if(!flag)
    {
      ResourceCache.offsetTable = null;
      ResourceCache.dataBlock = null;
    }
    DeviceUtils.collectGarbage();
    return flag;
  }

  private static byte[] readEntry(int effectiveId, int[] offsets, byte[] buffer)
  {
    byte entry[] = new byte[entrySize(effectiveId)];
    // id minus the range key from findEntry is the entry's position in its pack. For key 100 and
    // id 150, entry 50 is copied from offsets[50] - offsets[0].
    DeviceUtils.copyArray(buffer, offsets[effectiveId - (0xffff & findEntry(effectiveId))] - offsets[0], entry, entry.length);
    return entry;
  }

  public static byte[] readBytes(ResourceCache cache, int len)
  {
    byte bytes[] = new byte[len];
    DeviceUtils.copyArray(cache.data, cache.position, bytes, bytes.length);
    cache.position += len;
    return bytes;
  }

  public static int sizeOf(ResourceCache cache)
  {
    return entrySize(cache.resourceId);
  }

  public static int readInt(ResourceCache resource)
  {
    // Little-endian: the bytes 0x10 0x27 0x00 0x00 give 10000.
    return (resource.data[resource.position++] & 0xff) + ((resource.data[resource.position++] & 0xff) << 8) + ((resource.data[resource.position++] & 0xff) << 16) + ((resource.data[resource.position++] & 0xff) << 24);
  }

  public static Object[] loadFrames(int imageId)
  {
    Object frames[];
    if(!ensureLoaded(imageId))
    {
      frames = null;
    }
    else
    {
      byte data[] = readEntry(imageId, imageOffsets, imageData);

      // Entry layout: a frame count n, then n+2 little-endian ints (a slot mask followed by n+1
      // frame offsets), then the frame bytes in order.
      int frame_count = ((data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24));
      int frame_count2 = frame_count+1;
      int frame_ptrs[] = new int[frame_count2+1];
      int dataEnd = 4;
      for(int i = 0; i < frame_ptrs.length; i++)
      {
        frame_ptrs[i]  = (data[dataEnd++] & 0xff);
        frame_ptrs[i] += (data[dataEnd++] & 0xff)<<8;
        frame_ptrs[i] += (data[dataEnd++] & 0xff)<<16;
        frame_ptrs[i] += (data[dataEnd++] & 0xff)<<24;
      }

      // bit 3 of the first word is a flag, the remaining bits mark which slots hold data
      alphaFlag = (frame_ptrs[0] & 8) != 0;
      int frameBits = frame_ptrs[0] & 0xfffffff7;
      // A single frame fills one slot; otherwise the result has four slots, chosen by the mask.
      int frameCount = frame_count <= 1 ? 1 : 4;
      frames = new Object[frameCount];

      // Each frame goes to the next slot whose mask bit is set. With mask 0b101 and two frames,
      // frame 0 lands in slot 0 and frame 1 in slot 2, because the clear bit 1 is skipped.
      for(int frameIndex = 0, pndIndex = 0; frameIndex < frame_count; frameIndex++)
      {
        // Frame k is frame_ptrs[k+2] minus frame_ptrs[k+1] bytes long, and frames are taken one
        // after another from the end of the pointer table.
        byte pnd[] = new byte[frame_ptrs[frameIndex + 2] - frame_ptrs[frameIndex + 1]];
        DeviceUtils.copyArray(data, dataEnd, pnd, pnd.length);
        dataEnd += pnd.length;

        while((frameBits & 1) == 0)
        {
          frameBits >>= 1;
          pndIndex++;
        }
        frameBits >>= 1;
        frames[pndIndex] = pnd;
        pndIndex++;
      }
    }
    return frames;
  }

  public static Sprite loadImage(int imageId)
  {
    Sprite sprite;
    // Cleared first so that a failed load leaves no flag from an earlier image.
    alphaFlag = false;
    Object frames[] = loadFrames(imageId);
    if(frames == null)
    {
      sprite = null;
    }
    else
    {
      sprite = new Sprite();
      Sprite.clearFlag16(sprite);
      Sprite.setAlphaEnabled(sprite, ResourceCache.alphaFlag);
      ResourceCache.alphaFlag = false;
      if(frames.length > 1)
      {
        String errorMsg = (new StringBuilder("more than 1 pnd data for image of _id=")).append(imageId).toString();
      }
      sprite.imageId = imageId;
      // Each filled slot becomes the bitmap of the same sprite slot, and the frame reference is
      // dropped once it is loaded.
      for(int i = 0; i < frames.length; i++)
        if(frames[i] != null)
        {
          Sprite.loadBitmap(sprite, i, (byte[])frames[i]);
          frames[i] = null;
        }
    }
    return sprite;
  }

  public static void clear()
  {
    // After this, initialize must run again before any id can be resolved.
    indexOffsets = null;
    indexData = null;
    resetCaches(0);
    crcTable = null;
    ResourceCache.resourceDir = null;
    if(ResourceCache.textLines != null)
    {
      for(int i = 0; i < ResourceCache.textLines.length; i++)
        ResourceCache.textLines[i] = null;
      ResourceCache.textLines = null;
    }
  }

  /**
   * True when the index files id under the image pack ('i'), so it loads with loadImage rather
   * than open2.
   */
  public static boolean isImage(int id)
  {
    return ResourceCache.indexOffsets != null && (findEntry(id) >> 16 & 0xff) == 'i';
  }

  public static ResourceCache open2(int id)
  {
    // The entry is always copied from offsetTable/dataBlock, which is where ensureLoaded places
    // general packs.
    ensureLoaded(id);
    return new ResourceCache(readEntry(id, offsetTable, dataBlock), id);
  }

  public static String getText(int id)
  {
    String text;
    text = null;
    if(ResourceCache.textLines == null)
    {
      // The text file is read and split only once, as UTF-16LE lines separated by CRLF; a failure
      // leaves textLines null and the result null.
      byte textData[] = readAsset("t");
      if(textData != null) {
        try {
          ResourceCache.textLines = LineSplitter.split(new String(textData, "UTF-16LE"), "\r\n");
        }
        catch(Exception e) {
          ResourceCache.textLines = null;
        }
      }
    }
    if(ResourceCache.textLines != null)
      text = LineSplitter.split(ResourceCache.textLines[((id - 460) + 1)], ";")[ResourceCache.textColumn + 1];
    return text;
  }

  public static void setColumn(int column)
  {
    ResourceCache.textColumn = column;
  }

  private static int findEntry(int id)
  {
    // Scans for the last record whose key is not above id. The type letter is returned in bits
    // 16-23 and the key in the low 16 bits.
    int count = ResourceCache.indexOffsets.length;
    int key = 0;
    int i = 0;
    while(true)
    {
      byte type;
      if(i < count)
      {
        int entryKey = ((ResourceCache.indexData[(i * 3) + 0]) & 0xff) + (((ResourceCache.indexData[((i * 3) + 0) + 1]) & 0xff) << 8);
        if(id > entryKey)
        {
          i++;
          key = entryKey;
          continue;
        }
        if(id < entryKey)
          i--;
        else
          key = entryKey;
        // On overshoot the scan steps back one record, whose key was already kept. For keys 0, 100
        // and 200 and id 150, it stops at 200, steps back and returns key 100 with record 1's
        // type.
        type = ResourceCache.indexData[(i * 3) + 2];
      }
      else
      {
        // An id above every key ends the scan with type 0 and the last key.
        type = 0;
      }
      return (type & 0xff) << 16 | key & 0xffff; //combination of key and type
    }
  }

  private static boolean ensureLoaded(int id)
  {
    if(ResourceCache.indexOffsets == null)
    {
      // Without an index no id can be resolved, so a state flag is set and a support toast is
      // shown.
      GameSurfaceView.stateFlags |= 0x2000000;
      DeviceUtils.showSupportToast();
      return false;
    }
    int idx = findEntry(id);
    char c = (char) (idx >> 16 & 0xff);
    if(c == 'i')
    {
      if(ResourceCache.imageOffsets == null)
      {
        // The image pack loads once. The shared fields are saved and restored around the load, so
        // the current general pack is kept.
        int oldOffsets[] = offsetTable;
        byte oldData[] = dataBlock;
        boolean ok1 = loadPack(resourceDir + c + ".png");
        if(!ok1)
        {
          // A missing high-resolution pack falls back to the low directory. If that fails too,
          // imageOffsets stays null and the next call tries again.
          if(!lowResolution)
          {
            setLowResolution(true);
            ok1 = loadPack(resourceDir + c + ".png");
          }
          if(!ok1)
          {
            GameSurfaceView.stateFlags |= 0x2000000;
            DeviceUtils.showSupportToast();
          }
        }
        ResourceCache.imageOffsets = ResourceCache.offsetTable;
        ResourceCache.imageData = ResourceCache.dataBlock;
        offsetTable = oldOffsets;
        dataBlock = oldData;
        return ok1;
      }
    }
    else if(c == 't')
    {
      if(textOffsets == null)
      {
        // The text pack also loads once and is moved out of the shared fields in the same way.
        int oldOffsets[] = offsetTable;
        byte oldData[] = dataBlock;
        boolean ok2 = loadPack((new StringBuilder()).append(c).toString());
        textOffsets = offsetTable;
        textData = dataBlock;
        offsetTable = oldOffsets;
        dataBlock = oldData;
        return ok2;
      }
    }
    else
    {
      idx &= 0xffff;
      // General ids share one pack per range key, which reloads only when the key differs from
      // lastKey.
      if(lastKey != idx)
      {
        lastKey = idx;
        return loadPack((new StringBuilder()).append(c).toString());
      }
    }
    return true;
  }

  private static int entrySize(int index)
  {
    int i = findEntry(index);
    int key = i & 0xffff;
    int type = (i >> 16) & 0xff;
    // The entry size is the next offset minus this entry's offset, taken from the offset table
    // that matches the type letter.
    int dindex = index - key;
    int ai[];
    if(type == 'i')
      ai = imageOffsets;
    else
    if(type == 't')
      ai = textOffsets;
    else
      ai = offsetTable;
    // a zero offset is skipped in favour of the following one
    i = ((ai[dindex + 1] != 0) ? ai[dindex + 1] : ai[dindex + 2]);
    return i - ai[dindex];
  }
}
