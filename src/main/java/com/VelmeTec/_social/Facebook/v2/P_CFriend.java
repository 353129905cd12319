/*
 * Holds one friend's score, name, extra text, picture sprite and ids, with flags for score and fan
 * results. The constructor and reset put every field back to its empty state: score -1, references
 * null and flags false. freeFriend clears only the strings, ids and picture, and keeps the score
 * and flags. The picture is handed back through Sprite.release before its reference is dropped, so
 * clearing it goes through freePicture.
 */
package com.VelmeTec._social.Facebook.v2;

import android.os.Bundle;

import com.VelmeTec.GameSurfaceView;
import com.VelmeTec.Sprite;

public class P_CFriend
{
    /**
     * The constructor and reset both set this to -1 before any score is stored.
     */
    public int    mScore;
    public String mName;
    public String mExtraParam;
    public Sprite mPicture;

    public String mPlayerId;
    public String mFriendId;

    /**
     * downloadScore clears mScoreReceived at its start, so a true value left over from an earlier
     * call does not count for the new one.
     */
    protected boolean mScoreReceived   ;
    protected boolean mIsFanReceived   ;
    public    boolean mPlayerIsFan     ;

    public P_CFriend()
    {
        mScore       = -1;
        mName        = null;
        mExtraParam  = null;
        mPicture     = null;
        mPlayerId    = null;
        mFriendId    = null;
        mScoreReceived  = false;
        mIsFanReceived  = false;
        mPlayerIsFan    = false;
    }

    /* ---------------------------------------------------------------------------------- */
    /* ----------------------------------------------------- ABSTRACTION ----------------- */
    /* ---------------------------------------------------------------------------------- */

    public void reset()
    {
        mScore            = -1;
        mName             = null;
        mExtraParam       = null;
        // freePicture releases the sprite through Sprite before it nulls the field, instead of
        // only dropping the reference.
        freePicture();
        mPlayerId         = null;
        mFriendId         = null;

        mScoreReceived    = false;
        mIsFanReceived    = false;
        mPlayerIsFan      = false;
    }

    /* ---------------------------------------------------------------------------------- */
    /* ---------------------------------------------------- BASIC FETCH ------------------ */
    /* ---------------------------------------------------------------------------------- */

    public void freeFriend()
    {
        // Unlike reset, the score, mPlayerIsFan and the two received flags keep their values here.
        mName         = null;
        mExtraParam   = null;
        freePicture();
        mPlayerId     = null;
        mFriendId     = null;
    }

    /**
     * The picture is released only when it is non-null, so a second call finds null and does
     * nothing.
     */
    protected void freePicture()
    {
        if (mPicture != null)
        {
            Sprite.release(mPicture);
            mPicture = null;
        }
    }

    /* ---------------------------------------------------------------------------------- */
    /* ------------------------------------------- CONDITIONAL FETCH --------------------- */
    /* ---------------------------------------------------------------------------------- */

    /// Pictures
    protected void downloadPicture(String aUrl)
    {
        // 1. Make a picture thread
        P_CFbThreadPicture thread = new P_CFbThreadPicture(aUrl);
        
        // 2. Launch the thread
        GameSurfaceView.engine.queueEvent(thread);

        // 3. Wait for the thread to finish
        while(!thread.mDataReceived) {/*Wait*/}

        // 4. Copy the picture
        mPicture = thread.mPicture;
    }

    /// Scores
    protected void downloadScore(final String aPlayerId)
    {
        // Reset the score flag
        mScoreReceived = false;
    
        // Build the score query
        Bundle params = new Bundle();
        // The player id is joined straight into the query text, and the result is limited to one
        // row.
        params.putString ("query", "SELECT attachment "
                                 + "FROM stream "
                                 + "WHERE app_id = YOUR_FACEBOOK_APP_ID AND "
                                 + "source_id = " + aPlayerId + " "
                                 + "limit 1");
    }

    /**
     * mPlayerIsFan is cleared first, so it reads false until a result sets it; the bundle carries
     * the keys uid and page_id.
     */
    public void isFan(String aPlayerId)
    {
        // Reset fan info
        mPlayerIsFan = false;

        //Create the bundle
        final Bundle bundle = new Bundle();
                     bundle.putString("uid",     aPlayerId);
                     bundle.putString("page_id", "YOUR_FACEBOOK_APP_ID");
    }
}
