package com.selnelor.hiloader.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: splits a TS file into 188-byte packets and reassembles the PSI/DSM-CC sections carried on
 * each PID (pointer field, sections spanning packets, 0xFF stuffing), as a receiver does.
 */
public class TsSections {

	public final byte[] data;
	/** sections by PID, each from its table_id through its CRC */
	public final Map<Integer, List<byte[]>> sections = new LinkedHashMap<Integer, List<byte[]>>();
	/** packets by PID */
	public final Map<Integer, Integer> packets = new LinkedHashMap<Integer, Integer>();

	public TsSections(Path file) throws IOException {
		data = Files.readAllBytes(file);
		Map<Integer, ByteArrayOutputStream> open = new LinkedHashMap<Integer, ByteArrayOutputStream>();
		for (int p = 0; p + 188 <= data.length; p += 188) {
			if (data[p] != 0x47) {
				throw new IllegalStateException("no sync byte at " + p);
			}
			// The PID is 13 bits: the low 5 bits of byte 1 and all of byte 2.
			int pid = ((data[p + 1] & 0x1F) << 8) | (data[p + 2] & 0xFF);
			packets.merge(pid, 1, Integer::sum);
			// payload_unit_start_indicator: this payload begins with a pointer field, and a new
			// section starts in it.
			boolean start = (data[p + 1] & 0x40) != 0;
			// adaptation_field_control 2 is adaptation only; 3 is adaptation then payload. The
			// length byte and the field are skipped.
			int afc = (data[p + 3] >> 4) & 0x3;
			int pos = p + 4;
			if (afc == 2 || afc == 3) {
				pos += 1 + (data[pos] & 0xFF);
			}
			// Null packets and adaptation-only packets carry no section bytes.
			if (afc == 2 || pid == 0x1FFF) {
				continue;
			}
			int end = p + 188;
			if (start) {
				// The pointer counts the bytes that end the previous section before the new one
				// starts.
				int pointer = data[pos++] & 0xFF;
				ByteArrayOutputStream cur = open.get(pid);
				if (cur != null) {
					cur.write(data, pos, pointer);
					finish(pid, cur);
				}
				pos += pointer;
				open.put(pid, new ByteArrayOutputStream());
			}
			ByteArrayOutputStream cur = open.get(pid);
			// Payload before the first start on a PID belongs to no known section and is dropped.
			if (cur == null) {
				continue;
			}
			cur.write(data, pos, end - pos);
			// more sections may follow in the same packet
			while (true) {
				byte[] b = cur.toByteArray();
				if (b.length > 0 && (b[0] & 0xFF) == 0xFF) {
					open.remove(pid); // stuffing: the next section starts in a new packet
					break;
				}
				if (b.length < 3) {
					break;
				}
				// A section is 3 header bytes plus the 12-bit section_length.
				int len = 3 + (((b[1] & 0x0F) << 8) | (b[2] & 0xFF));
				if (b.length < len) {
					break;
				}
				cur.reset();
				sections.computeIfAbsent(pid, k -> new ArrayList<byte[]>()).add(java.util.Arrays.copyOf(b, len));
				cur.write(b, len, b.length - len);
			}
		}
		// Sections still open at the end of the file are kept only if complete.
		for (Map.Entry<Integer, ByteArrayOutputStream> e : open.entrySet()) {
			finish(e.getKey(), e.getValue());
		}
	}

	private void finish(int pid, ByteArrayOutputStream cur) {
		byte[] b = cur.toByteArray();
		cur.reset();
		if (b.length >= 3 && (b[0] & 0xFF) != 0xFF) {
			int len = 3 + (((b[1] & 0x0F) << 8) | (b[2] & 0xFF));
			if (b.length >= len) {
				sections.computeIfAbsent(pid, k -> new ArrayList<byte[]>()).add(java.util.Arrays.copyOf(b, len));
			}
		}
	}

	public List<byte[]> on(int pid) {
		return sections.getOrDefault(pid, new ArrayList<byte[]>());
	}

	/** CRC-32/MPEG-2 over a whole section, its CRC included: 0 when it checks */
	public static boolean crcOk(byte[] section) {
		return Crc32.compute(section, section.length) == 0;
	}
}
