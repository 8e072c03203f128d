/*
 * Static helpers over the MIDP RecordStore that keep one byte record per named store. saveRecord
 * recreates the store, loadRecord returns record 1 or null, and deleteRecord removes the store.
 * Errors are printed or dropped rather than thrown, so callers see only a null result or no
 * effect.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    /**
     * A missing store makes deleteRecordStore throw; that is ignored.
     */
    public static void deleteRecord(String recordName) {
        System.out.println("deleteRecord RMS:" + recordName);
        try {
            RecordStore.deleteRecordStore (recordName);
        } catch (Exception e) {

        }
    }

    /**
     * Deleting the store first makes the new record id 1, the one loadRecord reads. Errors are
     * printed and dropped, and a store left open by a failed add is closed.
     */
    public static void saveRecord(String recordName, byte[] payload) {
        RecordStore storage = null;
        try {
            try {
                RecordStore.deleteRecordStore (recordName);
            } catch (Exception e) {

            }
            storage =
                    RecordStore.openRecordStore (recordName, true);
            storage.addRecord (payload, 0, payload.length);
            storage.closeRecordStore();
        } catch (Exception e) {
            System.out.println ("Error al salvar:" + e.toString());
            try {
                if (storage != null) storage.closeRecordStore();
            } catch (Exception ce) {
            }
        }
    }


    /**
     * Opening with create set to true means an unknown name returns null through the empty-store
     * check instead of throwing, but leaves an empty store behind. Only record 1 is read, which is
     * the id saveRecord produces. Any open or read error also gives null.
     */
    public static byte[] loadRecord(String recordName) {
        byte[] payload = null;
        try {
            RecordStore storage =
                RecordStore.openRecordStore (recordName,
                    true);
            if (storage.getNumRecords() != 0) {
                try {
                    payload = storage.getRecord (1);
                } catch (Exception e) {
                    System.out.println
                        ("Error al leer registro:" +
                         storage);
                }
            }
            storage.closeRecordStore();
        } catch (Exception e) {
            System.out.println ("Error en el load Record");
        }
        return payload;
    }
}
