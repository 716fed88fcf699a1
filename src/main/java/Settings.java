/*
 * Stores one boolean flag in the "settings" record store, opening the store for each call and
 * closing it afterwards. Each record is one byte, 'T' for true and 'F' for false, and an empty
 * store is seeded with two 'F' records so ids 1 and 2 exist. The public accessors use only record
 * 2 and swallow every failure, so getSetting returns false on any error.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Settings
{
    /**
     * Offset 0 holds the byte for true and offset 1 the byte for false; writes copy one byte from
     * the chosen offset.
     */
    private static final byte flagBytes[] =
    {
        'T', 'F'
    };
    /**
     * Held only between openStore and closeStore within one synchronized call.
     */
    private static RecordStore store = null;

    private Settings()
    {
    }

    private static final void closeStore()
        throws RecordStoreException
    {
        if(store != null)
        {
            store.closeRecordStore();
            store = null;
        }
    }

    static final synchronized boolean getSetting()
    {
        try
        {
            return readSetting(2);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    private static final boolean readSetting(int id)
        throws RecordStoreException
    {
        openStore();
        boolean flag = false;
        if(id != 1 && id != 2)
        {
            closeStore();
            throw new IllegalArgumentException("Settings.get - invalid id: " + id);
        }
        byte record[];
        // A missing or longer record reads as false; only a single 'T' byte reads as true.
        if((record = store.getRecord(id)) != null && record.length == 1)
            flag = record[0] == flagBytes[0];
        closeStore();
        return flag;
    }

    private static final void openStore()
        throws RecordStoreException
    {
        if(store == null)
            store = RecordStore.openRecordStore("settings", true);
        if(store.getNumRecords() == 0)
        {
            // Offset 1 stores 'F'; record ids start at 1, so these two calls create ids 1 and 2.
            store.addRecord(flagBytes, 1, 1);
            store.addRecord(flagBytes, 1, 1);
        }
    }

    static final synchronized void setSetting(boolean flag)
    {
        try
        {
            writeSetting(2, flag);
        }
        catch(Exception e) { }
    }

    private static final void writeSetting(int id, boolean flag)
        throws RecordStoreException
    {
        openStore();
        if(id != 1 && id != 2)
            throw new IllegalArgumentException("Settings.set - invalid id: " + id);
        if(flag)
            store.setRecord(id, flagBytes, 0, 1);
        else
            store.setRecord(id, flagBytes, 1, 1);
        closeStore();
    }
}
