/*
 * Keeps a five-entry high score table in the RMS record store named Score, mirrored in the static
 * names and scores arrays. Each entry is stored as one record holding an int score followed by a
 * UTF name. The constructor seeds the store with the default entries when it cannot be opened.
 * loadScores copies the stored records into the arrays, while addScore reloads them, inserts a new
 * score at its rank, shifts lower entries down and rewrites all five records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores {

    /**
     * Opens without create, so any RecordStoreException, not only a missing store, makes this
     * return true.
     */
    public boolean isStoreMissing() {
        boolean m = false;
        try {
            RecordStore store = RecordStore.openRecordStore("Score", false);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            m = true;
        }
        return m;
    }
    /**
     * Defaults are in descending order, with index 0 the top score; being static, they are shared
     * by every instance.
     */
    static String[] names = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE"};
    static int[] scores = new int[]{6, 5, 4, 3, 2};
    int count;
    String label;

    public HighScores() {
        try {
            if (isStoreMissing()) {
                // On a new store the records added in this order get IDs 1 to 5, matching array
                // indexes 0 to 4.
                RecordStore store = RecordStore.openRecordStore("Score", true);
                for (int i = 0; i < names.length; i++) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream writer = new DataOutputStream(output);
                    writer.writeInt(scores[i]);
                    writer.writeUTF(names[i]);
                    byte[] record = output.toByteArray();
                    store.addRecord(record, 0, record.length);
                }
                store.closeRecordStore();
            }

        } catch (RecordStoreException ex) {
            System.out.println(ex.getMessage());
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    public void addScore(int score, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore("Score", false);
            // Reads the fixed IDs 1 to 5; any failure here returns at once and the score is not
            // added.
            for (int i = 0; i < 5; i++) {
                byte[] record = store.getRecord(i + 1);
                ByteArrayInputStream input = new ByteArrayInputStream(record);
                DataInputStream reader = new DataInputStream(input);
                scores[i] = reader.readInt();
                names[i] = reader.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
        try {
            int i=0;
            // Stops at the first slot whose score is not greater than the new one, so a tie goes
            // above the older entry; with scores 6,5,4,3,2 and a new 4, i stops at 2.
            while(i<5&&scores[i]>score)
            {
                i++;
            }
            // An i of 5 means the score is below all five entries and is dropped.
            if(i!=5)
            {
                // Shifts from the bottom up, dropping the old fifth entry; with i=2, entry 3 moves
                // to 4 and entry 2 to 3 before slot 2 is overwritten.
                for(int j=4;j!=i;j--)
                {
                    names[j]=names[j-1];
                    scores[j]=scores[j-1];
                }
                names[i]=name;
                scores[i]=score;
                RecordStore store = RecordStore.openRecordStore("Score", false);
                for(int k=0;k<5;k++)
                {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    DataOutputStream writer = new DataOutputStream(output);
                    writer.writeInt(scores[k]);
                    writer.writeUTF(names[k]);
                    byte[] record = output.toByteArray();
                    // setRecord overwrites in place, so the IDs stay 1 to 5.
                    store.setRecord(k+1, record, 0, record.length);
                }
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            System.out.println("error");

        } catch (IOException ex) {
            System.out.println("hhhhhh");
        } catch (Exception ex) {
        }
    }

    public void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("Score", false);
            // The loop bound comes from the store's record count, and each record ID maps to array
            // index ID minus one.
            for (int i = 1; i <= store.getNumRecords(); i++) {
                byte[] record = store.getRecord(i);
                ByteArrayInputStream input = new ByteArrayInputStream(record);
                DataInputStream reader = new DataInputStream(input);
                scores[i - 1] = reader.readInt();
                names[i - 1] = reader.readUTF();

            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            System.out.println(ex.toString());
        } catch (Exception ex) {
        }
    }
}
