/*
 * Persists one save slot for a GameEngine in an RMS record store. openOrCreate prepares the store
 * once at startup so that save can overwrite fixed record ids with setRecord. save serialises
 * fighters, skills, items, event progress and a position code, and load reads them back in the
 * same layout. save reports its outcome through engine.saveResult, and load through its return
 * value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Uses the record store "RPG" with fixed ids: 1 hero stats, 2 second fighter stats or "NULL", 3
 * skill levels, 5 item counts, 6 event and script index, 7 position code, 8 the "SAVE" marker.
 * Id 4 is not written here.
 */
public class SaveManager {

    /**
     * Reopened by each call and closed before the call returns on success.
     */
    public RecordStore rs;
    
    public SaveManager() {

    }
    
    /**
     * The first open without create throws not-found only on first launch. The store is then
     * created, and eight records are added. Either way it is closed again.
     */
    public void openOrCreate() {
        try {
            // Opening without create succeeds only if the store exists; it is closed right away,
            // since this call only needs to know that it exists.
            this.rs = RecordStore.openRecordStore("RPG", false);
            this.rs.closeRecordStore();
            
        } catch (RecordStoreNotFoundException notFound) {
            
            try {
                this.rs = RecordStore.openRecordStore("RPG", true);
                
                // Fill records 1-8 with placeholder data so setRecord works later
                byte[] defaultData = "dev@mail.example".getBytes();
                
                // A new store hands out ids from 1, so eight adds give ids 1 to 8, the ids that
                // save later overwrites.
                for (int i = 1; i < 9; i++) {
                    this.rs.addRecord(defaultData, 0, defaultData.length);
                }
                
                this.rs.closeRecordStore();
                
            } catch (Exception err) {
                System.out.println("Rms Error!!!");
            }
        } catch (RecordStoreException err) {
            System.out.println("Rms Error!!!");
        }
    }
    
    public void save(GameEngine engine) {
        try {
            this.rs = RecordStore.openRecordStore("RPG", false);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            
            // All nine stats make 36 bytes; load reads them back in the same order.
            for (int i = 0; i < engine.fighters[0].stats.length; i++) {
                dos.writeInt(engine.fighters[0].stats[i]);
            }
            dos.flush();
            
            // setRecord replaces an existing record, which is why openOrCreate fills every id
            // first.
            this.rs.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            // dos writes through to bos, so resetting bos empties the buffer for the next record
            // while dos stays usable.
            bos.reset();
            
            
            
            if (engine.fighters[1] != null) {
                // Only the first six stats of the second fighter are stored.
                for (int i = 0; i < 6; i++) {
                    dos.writeInt(engine.fighters[1].stats[i]);
                }
                dos.flush();
                
                this.rs.setRecord(2, bos.toByteArray(), 0, bos.toByteArray().length);
                bos.reset();
                
            } else {
                // With no second fighter, record 2 holds the text NULL instead.
                this.rs.setRecord(2, "NULL".getBytes(), 0, "NULL".getBytes().length);
            }
            
            
            
            // Skill and item arrays are written as raw bytes, one per entry, so load can take each
            // record back as the array itself.
            bos.write(engine.fighters[0].skillLevels);
            
            this.rs.setRecord(3, bos.toByteArray(), 0, bos.toByteArray().length);
            bos.reset();
            
            
            
            
            
            bos.write(engine.fighters[0].itemCounts);
            
            this.rs.setRecord(5, bos.toByteArray(), 0, bos.toByteArray().length);
            bos.reset();
            
            
            
            // Writes two ints, 8 bytes, which load reads back in this order.
            dos.writeInt(engine.eventId);
            dos.writeInt(engine.scriptIndex);
            dos.flush();
            
            this.rs.setRecord(6, bos.toByteArray(), 0, bos.toByteArray().length);
            bos.reset();
            
            
            
            
            // Two-digit map id, then camera and player tile positions as letters from 'a'
            StringBuffer sb = new StringBuffer();
            
            // Map ids below 10 get a leading zero, so 7 becomes "07" and 12 stays "12".
            sb.append(engine.mapId > 9 ? String.valueOf(engine.mapId) : "0" + String.valueOf(engine.mapId));
            
            // Pixel positions become tile letters: 48 / 16 = 3, plus 97, gives 'd'.
            sb.append((char)(engine.cameraPos[0] / 16 + 97));
            sb.append((char)(engine.cameraPos[1] / 16 + 97));
            
            sb.append((char)(engine.playerPos[0] / 16 + 97));
            sb.append((char)(engine.playerPos[1] / 16 + 97));
            
            sb.append(engine.lastNonMenuKey);
            
            String saveCode = sb.toString();
            
            this.rs.setRecord(7, saveCode.getBytes(), 0, saveCode.getBytes().length);
            
            System.out.println(saveCode);
            
            
            
            // The marker is written after every other record, so a first save that fails earlier
            // leaves the placeholder in record 8, and load treats the store as holding no save.
            this.rs.setRecord(8, "SAVE".getBytes(), 0, "SAVE".getBytes().length);
            
            
            
            this.rs.closeRecordStore();
            dos.close();
            bos.close();
            
            dos = null;
            bos = null;
            
            System.out.println("Save ok");
            
        } catch (Exception e) {
            try {
                // Close failures are ignored so that saveResult is still set to 2.
                this.rs.closeRecordStore();
            } catch (Exception closeErr) {
            }
            
            engine.saveResult = 2;
            return;
        }
        
        
        engine.saveResult = 1;
    }
    
    
    public boolean load(GameEngine engine) {
        try {
            this.rs = RecordStore.openRecordStore("RPG", false);
            
            
            // Any text other than SAVE means nothing has been saved yet; load then returns true
            // having changed nothing.
            String saveFlag = new String(this.rs.getRecord(8));
            
            if (!saveFlag.equals("SAVE")) {
                this.rs.closeRecordStore();
                return true;
            }
            
            
            ByteArrayInputStream bis = new ByteArrayInputStream(this.rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bis);
            
            // Reads as many ints as the hero's stats array holds, matching save.
            for (int i = 0; i < engine.fighters[0].stats.length; i++) {
                engine.fighters[0].stats[i] = dis.readInt();
            }
            
            
            
            String fighter2Data = new String(this.rs.getRecord(2));
            
            
            
            // These records were written as raw arrays, so their bytes become the arrays directly,
            // with the saved length.
            engine.fighters[0].skillLevels = this.rs.getRecord(3);
            
            
            
            engine.fighters[0].itemCounts = this.rs.getRecord(5);
            
            
            
            ByteArrayInputStream eventBis = new ByteArrayInputStream(this.rs.getRecord(6));
            DataInputStream eventDis = new DataInputStream(eventBis);
            
            engine.eventId = eventDis.readInt();
            engine.scriptIndex = eventDis.readInt();
            
            
            
            // The position code is kept as text in the layout written by save; the engine loads
            // it as the first map.
            engine.pendingMap = new String(this.rs.getRecord(7));
            
            System.out.println(engine.pendingMap);
            
            
            
            
            
            eventDis.close();
            eventBis.close();
            eventDis = null;
            eventBis = null;
            
            this.rs.closeRecordStore();
            
            return true;
            
        } catch (Exception e) {
            
            // Returns false only when an exception occurs, including a missing store or record.
            return false;
        }
    }
}
