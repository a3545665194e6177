/*
 * Collects resources in memory and writes them out as a resource database: a header, one 10-byte
 * entry per resource, then each resource's bytes in the same order. addResource copies the payload
 * and increments numEntry. Offsets are computed inside writeData from the data present at that
 * moment, so every resource must be added before it is called.
 */
import java.io.DataOutput;
import java.io.IOException;

class PRCFile extends PalmDatabaseFile{
  /**
   * Fixed capacity. Adding more than 65000 resources throws an ArrayIndexOutOfBoundsException.
   */
  ResItem res[] = new ResItem[65000] ;
  
  public PRCFile(String f){
    super(f, (short) dmHdrAttrResDB);
  }
  
  public void addResource(byte type[], short id, byte data[], int dataLength){
    res[numEntry] = new ResItem();
    res[numEntry].resType = PalmDatabaseFile.bytesToInt(type);
    res[numEntry].resID = id;
    res[numEntry].data = new byte[dataLength];
    
    // Copies only the first dataLength bytes, so callers can reuse their buffer afterwards.
    System.arraycopy(data, 0, res[numEntry].data, 0, dataLength);
    numEntry++;
  }
  
  private class ResItem{
    int resType;
    short resID;
    int localChunkID;
    byte data[];
  }
  
  public void writeData(DataOutput dataOut) throws IOException{
    // Writes the name truncated or zero-padded to 31 bytes; the following zero byte makes a
    // 32-byte field.
    for(int i=0; i<31; i++){
      if(i<title.length)
        dataOut.writeByte(title[i]);
      else
        dataOut.writeByte(0);
    }
    dataOut.writeByte(0);
    
    dataOut.writeShort(attr);
    dataOut.writeShort(version);
    dataOut.writeInt(crDate);
    dataOut.writeInt(modDate);
    dataOut.writeInt(bckUpDate);
    dataOut.writeInt(modNum);
    dataOut.writeInt(appInfoID);
    dataOut.writeInt(sortInfoID);
    dataOut.writeInt(type);
    dataOut.writeInt(creator);
    dataOut.writeInt(seedID);
    dataOut.writeInt(nextRecordListID);
    dataOut.writeShort((short)numEntry);
    
    // With no resources, two zero bytes stand in for the entry list.
    if(0 == numEntry){
      dataOut.writeShort((short)0);
    }
    else{
      // Each entry is 4 type bytes, 2 id bytes and 4 offset bytes. For example, with 3 resources
      // the first payload starts 30 bytes after the header and list fields, and each later offset
      // adds the previous payload's length.
      long resOffset = PDB_HEADER_SIZE+PDB_RECLIST_SIZE+numEntry*(4+2+4);
      for(int i=0; i<numEntry; i++){
        dataOut.writeInt(res[i].resType);
        dataOut.writeShort(res[i].resID);
        dataOut.writeInt((int)resOffset);
        
        resOffset += res[i].data.length;
      }
      // Writes the payloads in the same order as the entries, so each stored offset points at its
      // own data.
      for(int i=0; i<numEntry; i++){
        for(int j=0; j<res[i].data.length; j++){
          dataOut.writeByte(res[i].data[j]);
        }
      }
    }
  }
}
