/*
 * Closed set of file system choices. The constructor is private, so the six static instances are
 * the only ones and can be compared with ==. getItems returns display names, either all of them or
 * narrowed by flash type. valueOf turns a name back into an instance, ignoring case and accepting
 * yaffs2, ext3 and ext4 as aliases.
 */
package com.selnelor.hiloader.struct;

public class FileSystem {
	public final static FileSystem none = new FileSystem("none");
	public final static FileSystem yaffs = new FileSystem("yaffs");
	public final static FileSystem ext3 = new FileSystem("ext3/4");
	public final static FileSystem f2fs = new FileSystem("f2fs");
	public final static FileSystem ubi = new FileSystem("ubi");
	public final static FileSystem squashfs = new FileSystem("squashfs");
	/**
	 * Same order as getItems(), so an index into values() and into that names array refers to the
	 * same file system.
	 */
	private static FileSystem[] items = { none, yaffs, ubi, ext3, squashfs, f2fs };

	private String name;

	public String name() {
		return name;
	}

	private FileSystem(String name) {
		this.name = name;
	}

	public static String[] getItems() {
		return new String[] { none.name(), yaffs.name(), ubi.name(), ext3.name(), squashfs.name, f2fs.name() };
	}

	public static String[] getItems(FlashType flashType) {
		// Null means no flash filter, so all six names are returned.
		if (flashType == null) {
			return getItems();
		}
		// emmc gets none, ext3/4 and f2fs; nand and spi get none, yaffs, ubi and squashfs; ufs
		// reaches the final fallback and gets all six.
		if (flashType == FlashType.emmc) {
			return new String[] { none.name(), ext3.name(), f2fs.name() };
		} else if (flashType == FlashType.nand || flashType == FlashType.spi) {
			return new String[] { none.name(), yaffs.name(), ubi.name(), squashfs.name };
		}
		return getItems();
	}

	public static FileSystem valueOf(String name) {
		if (name == null) {
			return null;
		}

		// yaffs2 is folded into yaffs before the lookup, so YAFFS2 also returns yaffs.
		if (name.equalsIgnoreCase("yaffs2")) {
			name = "yaffs";
		}

		for (int i = 0; i < items.length; i++) {
			if (name.equalsIgnoreCase(items[i].name())) {
				return items[i];
			}
		}

		// Plain ext3 or ext4 fail the loop because the stored name is ext3/4, so they are mapped
		// here.
		if (name.equalsIgnoreCase("ext3") || name.equalsIgnoreCase("ext4") || name.equalsIgnoreCase("ext3/4")) {
			return ext3;
		}

		// Unknown names, e.g. ntfs, return null rather than throwing.
		return null;
	}

	public static String[] getItems(String flashTypeName) {
		// This is the enum's built-in valueOf(String). It matches case-sensitively and throws
		// IllegalArgumentException for an unknown name and NullPointerException for null, so a
		// null string never reaches the null branch of getItems(FlashType).
		FlashType flashType = FlashType.valueOf(flashTypeName);
		return getItems(flashType);
	}

	public static FileSystem[] values() {
		// Returns a copy, so callers cannot reorder the shared array that valueOf searches.
		return items.clone();
	}
}
