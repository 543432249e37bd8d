/*
 * Immutable snapshot of client configuration: a context provider, attribute, property and flag
 * maps, a list of variant maps, group sets, defaults and a version. The constructor copies the
 * incoming collections into new ones and wraps them as unmodifiable, so later edits to the
 * caller's collections do not show through. The with methods make changed copies by running that
 * constructor again. getParams merges properties and attributes. equals compares the two
 * Object-valued maps through MapEquality and the other fields directly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientConfig {

	/**
	 * Format pattern for toString, filled in this order: the superclass string, settings,
	 * attributes, properties, flags, variants and version.
	 */
	private static final String toStringFormat;

	static {
		char[] chars = "".toCharArray();
		int index = 0;
		// XOR each character with a five-step rotating key
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 90;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 12;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		toStringFormat = new String(chars).intern();
	}

	private final ContextProvider settings;
	private final Map<String, Object> attributes;
	private final Map<String, Object> properties;
	private final Map<String, Boolean> flags;
	private final List<Map<String, Object>> variants;
	private final Map<String, Set<String>> groups;
	private final Defaults context;
	private final int version;

	public ClientConfig(
			ContextProvider settings,
			Map<String, Object> attributes,
			Map<String, Object> properties,
			Map<String, Boolean> flags,
			List<Map<String, Object>> variants,
			Map<String, Set<String>> groups,
			Defaults context,
			int version) {

		int guard = FlowGuard.count;
		this.settings = settings;
		this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
		this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
		this.flags = Collections.unmodifiableMap(new HashMap<String, Boolean>(flags));

		// Each variant map is copied into a new HashMap so the snapshot does not share inner maps
		// with the caller, but those inner copies can still be changed through getVariants.
		List<Map<String, Object>> localVariants = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> variant : variants) {
			localVariants.add(new HashMap<String, Object>(variant));
			if (guard != 0) {
				break;
			}
		}
		this.variants = Collections.unmodifiableList(localVariants);

		// Shallow copy: the Set values remain the caller's instances, so later changes to those
		// sets are visible here.
		this.groups = Collections.unmodifiableMap(new HashMap<String, Set<String>>(groups));
		this.version = version;

		// Stored as given, with no copy, unlike the collections above.
		this.context = context;

		if (Logger.flowFlag) {
			guard++;
			FlowGuard.count = guard;
		}
	}

	/**
	 * Only flags changes, but the constructor copies all the other collections again, so each with
	 * call costs a full copy.
	 */
	public ClientConfig withFlags(Map<String, Boolean> flags) {
		return new ClientConfig(
				this.settings,
				this.attributes,
				this.properties,
				flags,
				this.variants,
				this.groups,
				this.context,
				this.version
		);
	}

	public ClientConfig withGroups(Map<String, Set<String>> groups) {
		return new ClientConfig(
				this.settings,
				this.attributes,
				this.properties,
				this.flags,
				this.variants,
				groups,
				this.context,
				this.version
		);
	}

	public ClientConfig withVersion(int version) {
		return new ClientConfig(
				this.settings,
				this.attributes,
				this.properties,
				this.flags,
				this.variants,
				this.groups,
				this.context,
				version
		);
	}

	public ContextProvider getSettings() { return this.settings; }
	public Map<String, Object> getAttributes() { return this.attributes; }
	public Map<String, Object> getProperties() { return this.properties; }
	public Map<String, Boolean> getFlags() { return this.flags; }
	public Map<String, Set<String>> getGroups() { return this.groups; }
	public Defaults getContext() { return this.context; }
	public List<Map<String, Object>> getVariants() { return this.variants; }
	public int getVersion() { return this.version; }
	/**
	 * Returns the same object as getContext: the Defaults passed to the constructor.
	 */
	public Defaults getConfig() { return this.context; }
	public ValueProvider getValueProvider() { return new ValueProvider(getParams()); }

	/**
	 * Builds a fresh, mutable map with properties first and attributes second, so an attribute
	 * wins on a shared key; for example, properties {a=1, b=2} and attributes {b=3} give {a=1,
	 * b=3}.
	 */
	public Map<String, Object> getParams() {
		Map<String, Object> params = new HashMap<String, Object>(this.properties);
		params.putAll(this.attributes);
		return params;
	}

	/**
	 * Attributes and properties are compared with MapEquality instead of Map.equals; the other
	 * fields use their own equals, and the version must match exactly.
	 */
	@Override
	public boolean equals(Object o) {
		if (!( o instanceof ClientConfig)) {
			return false;
		}

		ClientConfig other = ( ClientConfig) o;

		return this.settings.equals(other.getSettings()) &&
				MapEquality.areEqual(this.attributes, other.getAttributes()) &&
				MapEquality.areEqual(this.properties, other.getProperties()) &&
				this.flags.equals(other.getFlags()) &&
				this.variants.equals(other.getVariants()) &&
				this.groups.equals(other.getGroups()) &&
				this.context.equals(other.getContext()) &&
				this.version == other.getVersion();
	}

	/**
	 * groups and context do not appear in the output.
	 */
	@Override
	public String toString() {
		return String.format(
				toStringFormat,
				super.toString(),
				this.settings,
				this.attributes,
				this.properties,
				this.flags,
				this.variants,
				this.version
		);
	}
}
