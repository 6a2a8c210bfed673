/*
 * Encodes each field of a row as a one-byte tag followed by its value, in field order, and decodes
 * the same layout back into a row. Byte arrays, strings and serialized objects carry an int length
 * prefix. I/O and class-loading errors surface as AlgoException. Factory gives the same shared
 * instance for every row meta.
 */
package kd.bos.algo.serde;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

/**
 * Writes rows to a byte stream and reads them back: each value with a tag of its class (null,
 * integer, long, double, BigDecimal, boolean, string, date, timestamp), any other value by Java
 * serialization.
 */
public class RowSerde {

	private static final RowSerde instance = new RowSerde();

	/**
	 * Gives the serde of a row meta.
	 */
	public static class Factory {
		private Factory() {
		}

		/**
		 * The row meta argument is ignored, and every caller shares the one stateless instance.
		 */
		public static RowSerde get(RowMeta rowMeta) {
			return instance;
		}
	}

	public void write(RowMeta rowMeta, Row row, DataOutputStream out) {
		try {
			// Only getFieldCount values are written, so reading back with the same row meta yields
			// the same number of values.
			int n = rowMeta.getFieldCount();
			for (int i = 0; i < n; i++) {
				writeValue(row.get(i), out);
			}
		} catch (IOException e) {
			throw new AlgoException("Can't write row: " + e.getMessage(), e);
		}
	}

	public Row read(RowMeta rowMeta, DataInputStream in) {
		try {
			Object[] values = new Object[rowMeta.getFieldCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = readValue(in);
			}
			return RowFactory.createRow(rowMeta, values);
		} catch (IOException | ClassNotFoundException e) {
			throw new AlgoException("Can't read row: " + e.getMessage(), e);
		}
	}

	private static void writeValue(Object v, DataOutputStream out) throws IOException {
		if (v == null) {
			out.writeByte(0);
		} else if (v instanceof Integer) {
			out.writeByte(1);
			out.writeInt((Integer) v);
		} else if (v instanceof Long) {
			out.writeByte(2);
			out.writeLong((Long) v);
		} else if (v instanceof Double) {
			out.writeByte(3);
			out.writeDouble((Double) v);
		} else if (v instanceof BigDecimal) {
			out.writeByte(4);
			// Stores the scale, then the two's-complement bytes of the unscaled value. For
			// example, 12.34 is written as scale 2 and unscaled 1234, and readValue rebuilds it
			// exactly.
			BigDecimal d = (BigDecimal) v;
			out.writeInt(d.scale());
			writeBytes(d.unscaledValue().toByteArray(), out);
		} else if (v instanceof Boolean) {
			out.writeByte(5);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof String) {
			out.writeByte(6);
			writeBytes(((String) v).getBytes(StandardCharsets.UTF_8), out);
		} else if (v.getClass() == Timestamp.class) {
			out.writeByte(8);
			out.writeLong(((Timestamp) v).getTime());
			out.writeInt(((Timestamp) v).getNanos());
		} else if (v.getClass() == Date.class) {
			out.writeByte(7);
			out.writeLong(((Date) v).getTime());
		} else {
			out.writeByte(9);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(v);
			}
			writeBytes(bytes.toByteArray(), out);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException, ClassNotFoundException {
		// Tags 0 to 8 are decoded explicitly, and any other tag, including 9, goes to Java
		// deserialization.
		int tag = in.readByte();
		switch (tag) {
		case 0:
			return null;
		case 1:
			return in.readInt();
		case 2:
			return in.readLong();
		case 3:
			return in.readDouble();
		case 4:
			int scale = in.readInt();
			return new BigDecimal(new BigInteger(readBytes(in)), scale);
		case 5:
			return in.readBoolean();
		case 6:
			return new String(readBytes(in), StandardCharsets.UTF_8);
		case 7:
			return new Date(in.readLong());
		case 8:
			Timestamp t = new Timestamp(in.readLong());
			// setNanos replaces the fractional second taken from the milliseconds with the stored
			// full nanos, which restores the Timestamp exactly.
			t.setNanos(in.readInt());
			return t;
		default:
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
				return ois.readObject();
			}
		}
	}

	private static void writeBytes(byte[] bytes, DataOutputStream out) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// The length prefix is read first. readFully then fills the whole array or throws
		// EOFException if the stream ends early.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
}
