/*
 * Holds one group entry: a group id and an embedded compatibility descriptor as struct members,
 * then two variable-length byte blocks, group info and private data, kept as plain arrays beside
 * their 16-bit length fields.
 */
package com.selnelor.hiloader.struct.ssu;

import com.selnelor.hiloader.struct.AbstractStruct;

public class GroupDescription extends AbstractStruct {

	public final Unsigned32 groupId = new Unsigned32();
	public final CompatibilityDescriptor groupCompatibility = inner(new CompatibilityDescriptor());

	public final Unsigned16 goupInfoLength = new Unsigned16();
	private byte[] groupInfoByte;

	/**
	 * Both accessors copy the array, so callers never share the stored one. Calling get before any
	 * set throws NullPointerException, and so does passing null to the setter.
	 */
	public byte[] getGroupInfoByte() {
		return groupInfoByte.clone();
	}

	public void setGroupInfoByte(byte[] groupInfoByte) {
		this.groupInfoByte = groupInfoByte.clone();
	}
	private long groupSize;
	public long getGroupSize() {
		return groupSize;
	}

	public void setGroupSize(long groupSize) {
		this.groupSize = groupSize;
	}
	public final Unsigned16 privateLength = new Unsigned16();
	private byte[] privateByte;

	public byte[] getPrivateByte() {
		// Unlike getGroupInfoByte, this returns null when nothing has been set, but the setter
		// still rejects null.
		return (privateByte == null ? null : privateByte.clone());
	}

	public void setPrivateByte(byte[] privateByte) {
		this.privateByte = privateByte.clone();
	}
}
