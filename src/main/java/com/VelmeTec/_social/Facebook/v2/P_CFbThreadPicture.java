package com.VelmeTec._social.Facebook.v2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import com.VelmeTec.Sprite;

/**
 * Downloads a picture and builds its Sprite; queued on the GL thread, which the texture upload
 * needs. mDataReceived turns true when done; mPicture stays null if the download failed.
 */
public class P_CFbThreadPicture implements Runnable
{
    public volatile boolean mDataReceived;
    public Sprite mPicture;
    private final String mUrl;

    public P_CFbThreadPicture(String aUrl)
    {
        mUrl = aUrl;
    }

    public void run()
    {
        try
        {
            InputStream in = new URL(mUrl).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; )
                out.write(chunk, 0, n);
            in.close();
            Sprite picture = new Sprite();
            Sprite.loadBitmap(picture, 0, out.toByteArray());
            mPicture = picture;
        }
        catch (Exception e)
        {
            mPicture = null;
        }
        mDataReceived = true;
    }
}
