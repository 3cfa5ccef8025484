/*
 * Keeps a single process-wide list of relay boxes, created on first use by getInstance with
 * double-checked locking. Adding, removing and looking up by owner address each lock on the list
 * itself, so callers on different threads see whole changes.
 */
package tw.com.alvovik.light.model;

import java.util.ArrayList;

public class BltcRelayBoxes
{
    private String TAG = getClass().getSimpleName();
    private ArrayList<BltcRelayBox> mRelayBoxes;


    private BltcRelayBoxes()
    {
        mRelayBoxes = new ArrayList<>();
    }

    /**
     * Volatile so that a thread passing the unlocked null check sees a fully built instance.
     */
    private static volatile BltcRelayBoxes INSTANCE = null;
    public static BltcRelayBoxes getInstance()
    {
        if (INSTANCE == null)
        {
            synchronized (BltcLights.class)
            {
                if (INSTANCE == null)
                {
                    INSTANCE = new BltcRelayBoxes();
                }
            }
        }

        return INSTANCE;
    }


    public void add(BltcRelayBox relayBox)
    {
        synchronized (mRelayBoxes)
        {
            mRelayBoxes.add(relayBox);
        }

    }


    public void remove(BltcRelayBox relayBox)
    {
        synchronized (mRelayBoxes)
        {
            mRelayBoxes.remove(relayBox);
        }

    }

    /**
     * Returns the first non-null box whose ownerAddress matches, or null when none matches or the
     * list is empty.
     */
    public BltcRelayBox getByOwnerAddr(int ownerAddr)
    {
        BltcRelayBox relayBox = null;

        synchronized (mRelayBoxes)
        {
        for (BltcRelayBox rBox : mRelayBoxes)
        {
            if (rBox != null)
            {
                if (rBox.ownerAddress == ownerAddr)
                {
                    relayBox = rBox;
                    break;
                }
            }
        }
        }

        return relayBox;
    }
}
