/**
 * Palm database created with an attribute flag of 0, with fields for a chunk ID, an attribute byte
 * and a three-byte unique ID.
 */
class PDBFile extends PalmDatabaseFile{
	int localChunkID;
	byte attributes;
	byte uniqueID[] = new byte[3];

	public PDBFile(String f){
		super(f, (short) 0);
	}
}
