/*
 * Loads bundled resources and saves or restores game progress. The instance field stream is shared
 * by the read methods: open, readTextLines or loadMap sets it, the reads then consume it in order,
 * and close or loadMap ends it. Map loading writes straight into SceneRenderer's static width,
 * height and tile buffer. saveGame and loadGame keep progress in one fixed-order binary record of
 * an RMS record store, so both must walk the same fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class DataStore {
	/**
	 * Static reader; readTextLines and loadGame each replace it with a fresh one before reading.
	 */
	private static DataInputStream dataIn = null;
	/**
	 * Current resource stream; any method that opens a new one replaces the old reference without
	 * closing it.
	 */
	private InputStream stream = null;

	/**
	 * Opens a resource and, if asked, reads a big-endian 32-bit value from its
	 * start. The stream stays open for further reads.
	 */
	public final int open(String resourcePath, boolean readValue) {
		int value = 0;
		try {
			stream = this.getClass().getResourceAsStream(resourcePath);
			if (readValue) {
				// Big-endian: bytes 00 00 01 02 give 258. At end of stream each read returns -1,
				// which the mask turns into 0xFF.
				value = (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return value;
	}

	public final void close() {
		try {
			stream.close();
			stream = null;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each line is stored as a 2-byte length followed by modified UTF-8, as readUTF expects. If an
	 * IOException occurs, the lines read so far are kept and the rest of the array stays null.
	 */
	public final String[] readTextLines(String file, int lineCount) {
		stream = this.getClass().getResourceAsStream("/text/" + file);
		dataIn = new DataInputStream(stream);
		String[] lines = new String[lineCount];
		try {
			for (int i = 0; i < lineCount; i++) {
				lines[i] = dataIn.readUTF();
			}

			dataIn.close();
			stream.close();
		} catch (IOException ex) {
			System.out.println(lines.length);
			ex.printStackTrace();
			this.close();
		}
		return lines;
	}

	/**
	 * Layout is width, height and two skipped shorts, then the tiles. For a 10x8 map, layerSize =
	 * 80 << 1 = 160 bytes (two per cell) and tileBytes = 320, so the back layer starts at offset
	 * 160.
	 */
	public final void loadMap(String file) throws IOException {
		stream = this.getClass().getResourceAsStream(file);

		for (int i = 0; i < 1; i++) {
			SceneRenderer.mapWidth = this.readShort();
			SceneRenderer.mapHeight = this.readShort();
			this.readShort();
			this.readShort();
			int layerSize = SceneRenderer.mapHeight * SceneRenderer.mapWidth << 1;
			int tileBytes = layerSize << 1;
			SceneRenderer.backLayerOffset = layerSize;
			SceneRenderer.tileData = new byte[tileBytes];
			this.read(SceneRenderer.tileData, 0, tileBytes);
		}

		stream.close();
		stream = null;
	}

	/**
	 * Returns count on success or -1 on any exception, such as an index out of range. End of
	 * stream is not detected: the -1 from read is stored as byte 0xFF.
	 */
	public final int read(byte[] buffer, int offset, int count) {
		try {
			int index;
			for (index = 0; index < count; index++) {
				buffer[offset + index] = (byte) stream.read();
			}
			return index;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Each byte is sign-extended by the byte cast, so 0xFF is stored as -1.
	 */
	public final int read(int[] target, int index, int count) {
		int read;
		try {
			for (read = 0; read < count; read++) {
				target[index + read] = (byte) stream.read();
			}
			return read;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the next byte as 0..255, or -1 at end of stream or on error.
	 */
	public final int readByte() {
		try {
			return stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	public final int readShort() throws IOException {
		return (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
	}

	/**
	 * Unsigned big-endian from two array bytes. For {0x01, 0xFF}: val = 1, then (1 << 8) + (-1) =
	 * 255, plus 256 because the low byte is negative, giving 511 = 0x01FF.
	 */
	public static final int readShort(byte[] data, int idx) {
		int val;
		if ((val = data[idx++]) < 0) {
			val += 256;
		}
		val = (val << 8) + data[idx];
		if (data[idx] < 0) {
			val += 256;
		}
		return val;
	}

	/**
	 * The record is 7 + 6 + 7 + 2 one-byte values plus 15 four-byte ints, 82 bytes in all. Any
	 * change here must be mirrored in loadGame.
	 */
	public static final void saveGame() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("Kuba_Task", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int i;
			for (i = 0; i < 7; i++) {
				dos.writeByte(GameState.areaUnlocked[i]);
			}
			for (i = 0; i < 6; i++) {
				dos.writeBoolean(GameState.areaFlags[i]);
			}
			for (i = 0; i < 7; i++) {
				dos.writeByte(StageDialog.clearFlags[i]);
			}
			for (i = 0; i < 2; i++) {
				dos.writeByte(StageDialog.counters[i]);
			}
			for (i = 0; i < 15; i++) {
				dos.writeInt(StageDialog.bitTable[i]);
			}

			byte[] data = baos.toByteArray();
			// RMS record IDs start at 1, so the first save adds record 1 and later saves overwrite
			// it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}

			dos.close();
			baos.close();
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("save store error");
			// The inner catch absorbs the failure when rs is null because opening failed.
			try { rs.closeRecordStore(); } catch (Exception notOpen) {}
		}
	}

	/**
	 * Returns 1 after restoring every field. Returns 0 if the store does not exist (opening with
	 * false throws), is empty, or reading fails; on failure, fields already read stay overwritten.
	 */
	public static final int loadGame() {
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore("Kuba_Task", false)).getNumRecords() == 0) {
				rs.closeRecordStore();
				return 0;
			}
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(bais);
			int i;
			for (i = 0; i < 7; i++) {
				GameState.areaUnlocked[i] = dataIn.readByte();
			}
			for (i = 0; i < 6; i++) {
				GameState.areaFlags[i] = dataIn.readBoolean();
			}
			for (i = 0; i < 7; i++) {
				StageDialog.clearFlags[i] = dataIn.readByte();
			}
			for (i = 0; i < 2; i++) {
				StageDialog.counters[i] = dataIn.readByte();
			}
			for (i = 0; i < 15; i++) {
				StageDialog.bitTable[i] = dataIn.readInt();
			}

			dataIn.close();
			bais.close();
			rs.closeRecordStore();
			return 1;
		} catch (Exception e) {
			System.out.println("loadgame error");
			try { rs.closeRecordStore(); } catch (Exception notOpen) {}
			return 0;
		}
	}
}
