/*
 * Turns forced values from variant responses and backend mapping rules into change objects, and
 * wraps them as single-experiment variants. buildValues picks the change type from the runtime
 * class of the ForcedValue. buildExperiment and buildVariant wrap its result and pass a null
 * through when there is no value. The addVariant methods store a built variant by configuration
 * id, or store its first value change by name. filterMappings does the same name lookup for the
 * selected rules of a BackendMapping config.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigValueMapper {

	/**
	 * Index 0 is the prefix of generated experiment names; index 1 is the message of the exception
	 * thrown for an unsupported value type.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = {"", ""};
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			// XOR each character with a five-step rotating key
			while (index < chars.length) {
				int key;
				switch (index % 5) {
					case 0:
						key = 24;
						break;
					case 1:
						key = 94;
						break;
					case 2:
						key = 72;
						break;
					case 3:
						key = 57;
						break;
					default:
						key = 87;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	/**
	 * Returns without touching the map when no variant can be built; a later response with the
	 * same id replaces the earlier entry.
	 */
	public static void addVariantById(VariantResponse response, Map<Long, Variant> variantsById) {
		long configurationId = response.value.getId();		
		Variant variant = buildVariant(response);
		if(variant == null) {
			return;
		}
		variantsById.put(configurationId, variant);
	}

	/**
	 * Looks only at the first change, and only when it is a ValueChange. Both maps are keyed by
	 * that change's name, so they stay in step, and a repeated name overwrites both entries.
	 */
	public static void addVariantByName(VariantResponse response, Map<String, ValueChange> changesByName, Map<String, Long> nameToConfigurationIdMapping) {

		long configurationId = response.value.getId();		
		Variant variant = buildVariant(response);
		if(variant == null || variant.experiment.getChanges().isEmpty()) {
			return;
		}
		MessageBuilder firstChange = variant.experiment.getChanges().get(0);
		if (firstChange instanceof ValueChange) {
			ValueChange change = (ValueChange) firstChange;
			changesByName.put(change.getName(), change);
			nameToConfigurationIdMapping.put(change.getName(), configurationId);
		}
	}

	/**
	 * Returns null when the value gives no changes, such as a StringValue holding null;
	 * response.info is passed to the Variant unchanged.
	 */
	public static Variant buildVariant(VariantResponse response) {
		BasicExperimentInfo experiment = buildExperiment(response.value, response.featureName);
		if (experiment == null) {
			return null;
		}
		return new Variant(experiment, response.info);
	}

	/**
	 * Uses default conditions and filter, takes its id from the value, and names the experiment
	 * STRINGS[0] followed by that id.
	 */
	private static BasicExperimentInfo buildExperiment(ForcedValue value, String featureName) {
		long id = value.getId();
		String name = STRINGS[0] + id;
		List<MessageBuilder> changes = buildValues(value, featureName);
		if (changes == null) {
			return null;
		}
		return new BasicExperimentInfo(
				ConditionList.DEFAULT,
				Filter.DEFAULT,
				id,
				null,
				featureName,
				name,
				changes,
				null,
				1,
				1
		);
	}

	/**
	 * Dispatch is by instanceof in a fixed order, and the first match wins. Each scalar branch
	 * returns an immutable one-element list. The string, integer and double branches return null
	 * when the wrapped value is null, so callers must treat null as no change. An unknown
	 * ForcedValue subtype throws IllegalArgumentException.
	 */
	public static List<MessageBuilder> buildValues(
			ForcedValue value,
			String featureName
	) {
		int guard = ForcedValue.flowGuard;
		if (value instanceof BaseValue) {
			BaseValue baseValue = (BaseValue) value;
			// The base value is passed on as is; unlike the typed branches below, this branch has
			// no null check.
			return Collections.<MessageBuilder>singletonList(
					new TestMethod(
							featureName, 
							baseValue.getValue(), 
							false, 
							ConditionList.DEFAULT, 
							Filter.DEFAULT
					)
			);
		} else if (value instanceof StringValue) {
			String val = ((StringValue)value).getValue();
			if (val == null) {
				return null;
			}
			return Collections.<MessageBuilder>singletonList(
					new StringChange(
							featureName,
							val,
							false,
							ConditionList.DEFAULT,
							Filter.DEFAULT
					)
			);
		}  else if (value instanceof IntegerValue) {
			Integer val = ((IntegerValue)value).getValue();
			if (val == null) {
				return null;
			}
			return Collections.<MessageBuilder>singletonList(
					new IntegerChange(
							featureName,
							val,
							false,
							ConditionList.DEFAULT,
							Filter.DEFAULT
					)
			);
		} else if (value instanceof DoubleValue) {
			Double val = ((DoubleValue)value).getValue();
			if (val == null) {
				return null;
			}
			return Collections.<MessageBuilder>singletonList(
					new DoubleChange(
							featureName,
							val,
							false,
							ConditionList.DEFAULT,
							Filter.DEFAULT
					)
			);
		} else if (value instanceof MultiVariableValue) {
			// Collects VariableChange entries from the variable definitions in order; an empty
			// value list gives an empty, mutable list, not null.
			MultiVariableValue multiVariableValue = (MultiVariableValue) value;
			List<MessageBuilder> changes = new ArrayList<MessageBuilder>();
			for (VariableValue variableValue : multiVariableValue.getValue()) {
				for (Variable variable : variableValue.definition.variables) {
					changes.add(new VariableChange(variable, ConditionList.DEFAULT, Filter.DEFAULT));
					if (guard != 0) {
						break;
					}
				}
				if (guard != 0) {
					return changes;
				}
			}
			return changes;
		} 
		throw new IllegalArgumentException(STRINGS[1]);
	}

	/**
	 * Returns an empty map when the config is not a BackendMapping. A rule is skipped when its
	 * name is not in mappingsToKeep, its value is null, or its value does not build a ValueChange
	 * first; each kept change is keyed by its own name.
	 */
	public static Map<String, ValueChange> filterMappings(
			ConfigState config, 
			Set<String> mappingsToKeep
	) {
		int guard = ForcedValue.flowGuard;
		Map<String, ValueChange> mapping = new HashMap<String, ValueChange>();
			if (config.getConfig() instanceof BackendMapping) {
				BackendMapping backendMapping = (BackendMapping) config.getConfig();
			for (MappingRule rule : backendMapping.getRules()) {
				if (mappingsToKeep.contains(rule.getName())) {
					ForcedValue value = rule.getValue();
					if (value != null) {
						// only the first built change is used
						List<MessageBuilder> changes = buildValues(value, rule.getName());
						// A null result from buildValues counts as empty, so a rule with a null
						// scalar value is skipped instead of throwing.
						MessageBuilder firstChange = changes == null || changes.isEmpty() ? null : changes.get(0);
						if (firstChange instanceof ValueChange) {
							ValueChange change = (ValueChange) firstChange;
							mapping.put(change.getName(), change);
						}
					}
				}
				if (guard != 0) {
					break;
				}
			}
		} 
		return mapping;
	}
}
