package com.bririra.data;

import java.util.Random;
import java.util.Timer;

/**
 * The root level object for all data models.
 */
public abstract class IModel {

    /**
     * Static random number generator
     */
    protected static final Random   mRandom     = new Random();

    private Timer                   mTimer;
    public long                     es_expiresOn   = 0;
    private boolean                 mbUsesTimer = false;
    /**
     * Set once in the constructor; getPrimaryKey always returns this value.
     */
    private final long              identifier;

    /**
     * Constructor.
     * @param primaryKey The unique identifier
     */
    public IModel( final long primaryKey ) {
        this.identifier = primaryKey;
    }

    /**
     * Returns the primary key of this model.
     * @return The unique identifier of this model
     */
    public long getPrimaryKey() { return this.identifier; }

    /**
     * Return and resets a lazy timer for this model
     * @return The timer
     */
    public Timer getTimer() {
        // Cancelling the old timer discards every task still scheduled on it. Each call starts a
        // fresh Timer thread, and the usesTimer flag is not consulted.
        if( mTimer != null )
            mTimer.cancel();
        mTimer = new Timer();
        return mTimer;
    }

    public boolean usesTimer() {
        return mbUsesTimer;
    }

    protected void setUsesTimer( final boolean bUsesTimer ) {
        this.mbUsesTimer = bUsesTimer;
    }

}
