/*
 * Parses targeting rules from JSON into a tree of criteria, evaluates them against a ClientConfig,
 * and writes them back to JSON. fromJson picks a Source from whichever source key is present, maps
 * the operator to a ValueType, and parses the value into the shape that type needs. evaluate then
 * dispatches on that type: it asks the source for an operand and compares it, recurses into child
 * criteria, or queries the ValueProvider. Results are three-valued: true, false, or null when the
 * answer cannot be determined, and null propagates up through AND, OR and NOT. The static string
 * table is filled at class load and supplies JSON keys, log text and charset names.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance pairs an operator with a value whose Java shape is fixed by type: a List of
 * Criterion for CRITERIA, a List for LIST, a Set for SET, a Map for ATTRIBUTE_MAP, and a String or
 * Number for COMPARISON and VALUE_CHECK. The casts in toJson and in the evaluate helpers rely on
 * that pairing.
 */
public class Criterion {
    /**
     * Filled by decode during class initialization. As the first static field, it is populated
     * before any later static initializer or any method can read it.
     */
    static final String[] strings = new String[90];
    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    static final String TAG = Criterion.class.getSimpleName();
    private Source source;
    private Operator operator;
    private Object value;
    /**
     * Derived from the operator by typeOf in fromJson and never set on its own.
     */
    private ValueType type;
    /**
     * Stored as given; fromJson also hands the same context to a ContextSource.
     */
    private AppContext context;

    /**
     * Fixed mapping from each operator to the value shape it expects. An operator missing here,
     * such as UNRECOGNIZED, yields ValueType.UNRECOGNIZED through typeOf, which evaluate reports
     * as undetermined.
     */
    private static final Map<Operator, ValueType> typeByOperator = new HashMap<>();
    static {
        typeByOperator.put(Operator.EQUALS, ValueType.COMPARISON);
        typeByOperator.put(Operator.NOT_EQUALS, ValueType.COMPARISON);
        typeByOperator.put(Operator.MATCHES_REGEX, ValueType.COMPARISON);
        typeByOperator.put(Operator.NOT_MATCHES_REGEX, ValueType.COMPARISON);
        typeByOperator.put(Operator.GREATER_THAN, ValueType.COMPARISON);
        typeByOperator.put(Operator.GREATER_OR_EQUAL, ValueType.COMPARISON);
        typeByOperator.put(Operator.LESS_THAN, ValueType.COMPARISON);
        typeByOperator.put(Operator.LESS_OR_EQUAL, ValueType.COMPARISON);

        typeByOperator.put(Operator.IS_TRUE, ValueType.COMPARISON);

        typeByOperator.put(Operator.MATCHES_ATTRIBUTES, ValueType.ATTRIBUTE_MAP);
        typeByOperator.put(Operator.IN, ValueType.LIST);
        typeByOperator.put(Operator.NOT_IN, ValueType.LIST);
        typeByOperator.put(Operator.INTERSECTS, ValueType.SET);

        typeByOperator.put(Operator.AND, ValueType.CRITERIA);
        typeByOperator.put(Operator.OR, ValueType.CRITERIA);
        typeByOperator.put(Operator.NOT, ValueType.CRITERIA);
        // IS_NULL and IS_NOT_NULL take one child criterion and test whether its result is
        // undetermined, rather than testing a stored value.
        typeByOperator.put(Operator.IS_NULL, ValueType.CRITERIA);
        typeByOperator.put(Operator.IS_NOT_NULL, ValueType.CRITERIA);

        // VALUE_CHECK operators read their String value as a provider key or as operator text
        // instead of comparing a source operand.
        typeByOperator.put(Operator.VALUE_IS_NULL, ValueType.VALUE_CHECK);
        typeByOperator.put(Operator.VALUE_IS_NOT_NULL, ValueType.VALUE_CHECK);
        typeByOperator.put(Operator.HAS_KEY, ValueType.VALUE_CHECK);
        typeByOperator.put(Operator.MISSING_KEY, ValueType.VALUE_CHECK);
        typeByOperator.put(Operator.IS_KNOWN_OPERATOR, ValueType.VALUE_CHECK);
        typeByOperator.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.VALUE_CHECK);
    }

    /**
     * Only fromJson creates instances, so type always matches the typeByOperator entry for
     * operator.
     */
    private Criterion(ValueType type, Source source, Operator operator, Object value, AppContext context) {
        this.type = type;
        this.source = source;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    // reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred at the call site, so a checked exception passes through without a throws
        // clause. The RuntimeException return type lets callers write throw rethrow(...), which
        // ends that branch as far as the language's flow rules are concerned.
        throw (T) thrown;
    }

    /**
     * Each of the five source keys is read in turn, and a later one replaces an earlier one, but
     * the check near the end rejects JSON carrying more than one. A criterion with no source is
     * allowed, which suits CRITERIA and VALUE_CHECK types that never read a source. An
     * unrecognized operator is kept rather than rejected, so evaluate returns null for it.
     */
    public static Criterion fromJson(JSONObject json, AppContext context) throws JSONException {
        Source source = null;

        // The null default makes an absent key distinguishable from a present one.
        String constant = json.optString(strings[78], null);
        if (constant != null) {
            source = new ConstantSource(constant);
        }

        String key = json.optString(strings[89], null);
        if (key != null) {
            source = new KeySource(key);
        }

        String groupId = json.optString(strings[82], null);
        if (groupId != null) {
            source = new GroupSource(groupId);
        }

        String contextType = json.optString(strings[77], null);
        if (contextType != null) {
            source = new ContextSource(contextType, context);
        }

        String attributeKey = json.optString(strings[87], null);
        if (attributeKey != null) {
            source = new AttributeSource(attributeKey);
        }

        // optString without a default returns the library's empty default for a missing key, and
        // that text goes to parseOperator like any other.
        Operator operator = parseOperator(json.optString(strings[84]));
        ValueType type = typeOf(operator);

        Object value;

        if (type == ValueType.CRITERIA) {
            JSONArray valueJson = json.optJSONArray(strings[76]);
            if (valueJson == null) {
                value = null;
            } else {
                List<Criterion> criteria = new ArrayList<>();
                for (int i = 0; i != valueJson.length(); ++i) {
                    try {
                        // A child that fails to parse is kept as a null entry instead of failing
                        // the parent. Its position is preserved, AND and OR treat it as
                        // undetermined, and toJson writes it back as JSON null.
                        criteria.add(Criterion.fromJson(valueJson.getJSONObject(i), context));
                    } catch (Exception e) {
                        criteria.add(null);
                    }
                }
                // The list is wrapped unmodifiable, so the stored value cannot be changed through
                // it.
                value = Collections.unmodifiableList(criteria);
            }
        } else if (type == ValueType.LIST) {
            JSONArray valueJson = json.optJSONArray(strings[85]);
            if (valueJson == null) {
                value = null;
            } else {
                List<Object> items = new ArrayList<>();
                for (int i = 0; i != valueJson.length(); ++i) {
                    // JSON null and any value other than a string or number both become null
                    // items. evaluateListMatch turns a null item into an undetermined result
                    // unless another item matches.
                    if (valueJson.isNull(i)) {
                        items.add(null);
                    } else {
                        Object item = valueJson.get(i);

                        if (item instanceof String || item instanceof Number) {
                            items.add(valueJson.get(i));
                        } else {
                            items.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(items);
            }
        } else if (type == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray valueJson = json.optJSONArray(strings[75]);
            if (valueJson == null) {
                value = null;
            } else {
                // Duplicates collapse in the HashSet, and every unusable item becomes the same
                // single null element.
                Set<Object> items = new HashSet<>();
                for (int i = 0; i != valueJson.length(); ++i) {
                    if (valueJson.isNull(i)) {
                        items.add(null);
                    }
                    else {
                        Object item = valueJson.get(i);

                        if (item instanceof String) {
                            items.add(valueJson.get(i));
                        }
                        else {
                            // numbers are kept in their string form
                            if (item instanceof Integer || item instanceof Number) {
                                // For example, a JSON 3 is stored as its toString, "3", so it can
                                // only intersect with an equal string in the operand set.
                                items.add(valueJson.get(i).toString());
                            } else {
                                items.add(null);
                            }
                        }
                    }
                }
                value = Collections.unmodifiableSet(items);
            }
        } else if (type == ValueType.ATTRIBUTE_MAP && operator == Operator.MATCHES_ATTRIBUTES) {
            JSONObject valueJson = json.optJSONObject(strings[80]);
            if (valueJson == null) {
                value = null;
            } else {
                // The map is passed through Utils.filterByKeyType with String.class before it is
                // wrapped, matching the Map<String, Object> casts in evaluateMapMatch and toJson.
                value = Collections.unmodifiableMap(
                        Utils.filterByKeyType(JsonUtils.toMap(valueJson), String.class));
            }
        } else if (type == ValueType.COMPARISON || type == ValueType.VALUE_CHECK) {
            // In org.json, isNull is true both for a missing key and for an explicit JSON null, so
            // either case leaves value null.
            if (json.isNull(strings[86])) {
                value = null;
            } else {
                value = json.get(strings[88]);
                // Booleans, arrays and objects are dropped to null. For COMPARISON, a null value
                // is what IS_TRUE expects, and compareValues returns the Boolean operand in that
                // case.
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // Reached when typeOf gave UNRECOGNIZED. The raw JSON value is kept so toJson can
            // write it out again.
            Logger.warn(TAG, strings[81]);
            value = json.opt(strings[83]);
        }

        // Two or more source keys reject the whole criterion. When this criterion is a child, the
        // catch in the parent turns the rejection into a null entry.
        if (Utils.countNonNull(constant, key, groupId, contextType, attributeKey) > 1) {
            throw new JSONException(strings[79]);
        }

        return new Criterion(type, source, operator, value, context);
    }

    /**
     * The source writes its own keys first, then the operator name, then the value under a key
     * chosen by type. A null value leaves the value key out entirely. Child criteria are
     * serialized recursively, with null children written as JSON null so list positions survive.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (source != null) {
            source.toJson(json);
        }

        json.put(strings[49], operatorName(operator));

        if (value == null) {
            return json;
        }

        if (type == ValueType.CRITERIA) {
            List<Criterion> criteria = (List<Criterion>) value;
            JSONArray criteriaJson = new JSONArray();
            for (Criterion c : criteria) {
                if (c == null) {
                    criteriaJson.put(JSONObject.NULL);
                } else {
                    criteriaJson.put(c.toJson());
                }
            }

            json.put(strings[52], criteriaJson);

        } else if (type == ValueType.LIST) {
            List<Object> list = (List<Object>) value;
            JSONArray items = new JSONArray();
            for (Object o : list) {
                items.put(o);
            }
            json.put(strings[50], items);
        } else if (type == ValueType.SET) {
            Set<Object> list = (Set<Object>) value;
            JSONArray items = new JSONArray();
            for (Object o : list) {
                items.put(o);
            }
            json.put(strings[47], items);
        } else if (type == ValueType.ATTRIBUTE_MAP && operator == Operator.MATCHES_ATTRIBUTES) {
            Map<String, Object> values = (Map<String, Object>) value;
            json.put(strings[51], new JSONObject(values));
        } else {
            json.put(strings[48], value);
        }

        return json;
    }

    /**
     * Every element must be non-null, because each one's toJson is called directly.
     */
    public static JSONArray toJsonArray(List<Criterion> criteria) throws JSONException {
        JSONArray items = new JSONArray();
        for (Criterion criterion : criteria) {
            items.put(criterion.toJson());
        }
        return items;
    }

    /**
     * Returns null for any type other than COMPARISON and LIST. For those two, it adds the operand
     * the source resolves at this moment under a table key. Resolving may call source.onNullValue.
     * Because org.json's put removes the key when given null, a missing operand leaves no entry.
     */
    public JSONObject toJsonFiltered(ClientConfig resolver) throws JSONException {
        if (type != ValueType.COMPARISON && type != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();

        json.put(strings[74], source == null ? null : resolveOperand(resolver));

        return json;
    }
    /**
     * Only a definite true counts as a match; false and undetermined both leave the criterion out.
     * The result is a HashSet, so repeated elements appear once.
     */
    public static Set<Criterion> filterMatching(List<Criterion> criteria, ClientConfig resolver) {
        Set<Criterion> matching = new HashSet<>();

        for (Criterion criterion : criteria) {
            Boolean match = criterion.evaluate(resolver);
            if (match != null && match) {
                matching.add(criterion);
            }
        }
        return matching;
    }

    /**
     * Undetermined criteria end up here, since only definite matches are removed. Each criterion
     * is evaluated once, inside filterMatching.
     */
    public static Set<Criterion> filterNotMatching(List<Criterion> criteria, ClientConfig resolver) {
        Set<Criterion> notMatching = new HashSet<>(criteria);

        Set<Criterion> matching = filterMatching(criteria, resolver);

        notMatching.removeAll(matching);

        return notMatching;
    }

    /**
     * Criteria whose type toJsonFiltered rejects are skipped rather than written as null.
     */
    public static JSONArray toJsonArrayFiltered(Collection<Criterion> criteria, ClientConfig resolver) throws JSONException {
        JSONArray items = new JSONArray();
        for (Criterion criterion : criteria) {
            JSONObject json = criterion.toJsonFiltered(resolver);
            if (json != null) {
                items.put(json);
            }
        }
        return items;
    }

    /**
     * Operand-based types need a source and a non-null operand before any comparison. CRITERIA
     * recurses into child criteria, and VALUE_CHECK queries the resolver's ValueProvider. Null is
     * returned for unrecognized types, a missing source and a missing operand.
     */
    public Boolean evaluate(ClientConfig resolver) {

        if (type == ValueType.UNRECOGNIZED) {
            Logger.warn(TAG, strings[1]);
            return null;
        }

        if (type == ValueType.COMPARISON || type == ValueType.LIST
                || type == ValueType.ATTRIBUTE_MAP || type == ValueType.SET) {
            boolean isVersion = false;
            Object operand = null;

            if (source == null) {
                Logger.warning(TAG, strings[2]);
                return null;
            }

            // isVersion is read from the source so that string comparisons can switch to numeric
            // segment ordering through compareVersions.
            isVersion = source.isVersion(resolver);
            operand = resolveOperand(resolver);

            if (operand == null) {
                return null;
            }

            if (type == ValueType.COMPARISON) {
                return evaluateScalar(operand, isVersion);
            }
            if (type == ValueType.LIST) {
                return evaluateListMatch(operand, isVersion);
            }
            if (type == ValueType.SET) {
                return evaluateSetIntersect(operand);
            }
            // Only ATTRIBUTE_MAP remains at this point.
            return evaluateMapMatch(operand);
        }

        if (type == ValueType.CRITERIA) {
            return evaluateCriteriaList(resolver);
        }

        if (type == ValueType.VALUE_CHECK) {
            return evaluateOperator(resolver.getValueProvider());
        }

        Logger.severe(TAG, strings[3] + type);

        return null;
    }

    private Boolean evaluateScalar(Object operand, boolean isVersion) {
        // Throws when called outside the COMPARISON branch, since value would not be a scalar.
        if (type != ValueType.COMPARISON) throw new IllegalStateException();

        if (operand == null) {
            Logger.warn(TAG, strings[0]);
            return null;
        }

        return compareValues(operand, operator, value, isVersion);
    }

    /**
     * Types are coerced first. A numeric operand turns a string value into a Double, and a string
     * operand is parsed to a Double when the value is numeric. A failed parse keeps the original,
     * which then fails the type check and yields null. For example, operand 5 with value "5.0"
     * compares 5.0 with 5.0, while operand 5 with value "abc" logs a mismatch and returns null.
     */
    private static Boolean compareValues(Object aObj, Operator operator, Object bObj, boolean isVersion) {
        if (aObj == null) {
            return null;
        }

        try {
            if (aObj instanceof Number && bObj instanceof String) {
                bObj = Double.valueOf((String)bObj);
            }
        } catch (NumberFormatException ignored) {
        }

        try {
            if (aObj instanceof String && bObj instanceof Number) {
                aObj = Double.valueOf((String) aObj);
            }
        } catch (NumberFormatException ignored) { }

        if (aObj instanceof String) {
            String a = (String)aObj;

            if (bObj == null) {
                Logger.error(TAG, strings[36]);
                return null;
            }

            if (!(bObj instanceof String)) {
                Logger.error(TAG, strings[39] + bObj + strings[32] + bObj.getClass() + strings[35]);
                return null;
            }

            return compareStrings(a, operator, (String)bObj, isVersion);
        }
        else if (aObj instanceof Number) {
            Number a = (Number)aObj;

            if (bObj == null) {
                Logger.error(TAG, strings[38]);
                return null;
            }

            if (!(bObj instanceof Number)) {
                Logger.error(TAG, strings[41] + bObj + strings[42] + bObj.getClass() + strings[37]);
                return null;
            }

            return compareDoubles(a.doubleValue(), operator, ((Number)bObj).doubleValue());
        }
        else if (aObj instanceof Boolean && bObj == null && operator == Operator.IS_TRUE) {
            return (Boolean)aObj;
        }
        else {
            // Otherwise a Boolean operand needs a string value equal to one of two table entries,
            // mapped to true and false. Any other string logs an error and gives null, as does an
            // operand that is not a String, Number or Boolean.
            if (!(aObj instanceof Boolean)) {
                return null;
            }

            if (!(bObj instanceof String)) {
                return null;
            }
            if(  ((String) bObj).equals(strings[40]) ) {
                bObj = true;
            }
            else if(  ((String) bObj).equals(strings[34]) ) {
                bObj = false;
            }
            else {
                Logger.error(TAG, strings[33] + bObj);
                return null;
            }
            return compareBooleans( ((Boolean)aObj).booleanValue(),
                            operator,
                            ((Boolean)bObj).booleanValue());
        }
    }
    /**
     * Only EQUALS is supported; every other operator logs an error and returns null.
     */
    private static Boolean compareBooleans ( boolean a, Operator operator, boolean b) {
        Logger.debug(TAG, strings[55] + operatorName(operator) + strings[56] + a + strings[53] + b);

        if (operator == Operator.EQUALS) {
            return a == b;
        }
        Logger.error(TAG, strings[54] + operator);
        return null;
    }
    private static Boolean compareDoubles(double a, Operator operator, double b) {
        Logger.debug(TAG, strings[29] + operatorName(operator) + strings[27] + a + strings[28] + b);

        // After the subtraction, a holds the difference and b is reused as the tolerance 1e-8. For
        // example, 3.000000001 against 3 leaves a at about 1e-9, so EQUALS is true, GREATER_THAN
        // is false and GREATER_OR_EQUAL is true.
        a -= b;
        b = 1e-8;

        if (operator == Operator.EQUALS) {
            return Math.abs(a) < b;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(a) > b;
        }
        if (operator == Operator.GREATER_THAN) {
            return a > b;
        }
        if (operator == Operator.GREATER_OR_EQUAL) {
            // GREATER_OR_EQUAL and LESS_OR_EQUAL accept differences within the tolerance, so
            // near-equal values pass both.
            return a > -b;
        }
        if (operator == Operator.LESS_THAN) {
            return a < -b;
        }
        if (operator == Operator.LESS_OR_EQUAL) {
            return a < b;
        }
        // Regex and list operators have no numeric meaning here and yield null.
        return null;
    }
    /**
     * Regex operators apply whatever isVersion says. Without isVersion, only EQUALS and NOT_EQUALS
     * are defined and they ignore case, so ordering operators on plain strings give null. With
     * isVersion, all six comparisons use compareVersions, and its NumberFormatException is turned
     * into null here.
     */
    private static Boolean compareStrings(String a, Operator operator, String b, boolean isVersion) {
        Logger.debug(TAG, strings[15] + operatorName(operator) + strings[12] + a + strings[14] + b);

        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(a,b);
        }

        else if (operator == Operator.NOT_MATCHES_REGEX) {
            // An invalid pattern stays undetermined instead of becoming true.
            Boolean matches = matchesRegex(a,b);
            if (matches == null) {
                return null;
            }
            else {
                return !matches;
            }
        }

        try {
            if (!isVersion) {
                if (operator == Operator.EQUALS) {
                    return a.toLowerCase().equals(b.toLowerCase());
                }
                if (operator == Operator.NOT_EQUALS) {
                    return !a.toLowerCase().equals(b.toLowerCase());
                }

                return null;
            }
            else {
                if (operator == Operator.EQUALS) {
                    return compareVersions(a, b) == 0;
                }
                if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(a, b) != 0;
                }
                if (operator == Operator.GREATER_THAN) {
                    return compareVersions(a, b) > 0;
                }
                if (operator == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(a, b) >= 0;
                }
                if (operator == Operator.LESS_THAN) {
                    return compareVersions(a, b) < 0;
                }
                if (operator == Operator.LESS_OR_EQUAL) {
                    return compareVersions(a, b) <= 0;
                }

                return null;
            }

        } catch (NumberFormatException e) {
            Logger.exception(TAG, strings[13], e);
            return null;
        }
    }
    private static Boolean matchesRegex(String a, String b) {
        try {
            // matches requires the whole operand to fit the pattern, not just a substring, and
            // case is ignored. The pattern is the criterion's value and is compiled on every call.
            Pattern pattern = Pattern.compile(b, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(a);
            return matcher.matches();
        }
        catch (PatternSyntaxException e) {
            Logger.critical(TAG, strings[57] + b);
            return null;
        }
    }

    /**
     * Only attribute sources refer to other documents; any other source gives null. The attribute
     * name is looked up in the config's lookup table to get a document id, which buildUrl expands
     * with the resolver's params and version. A missing name or id throws EvaluationException,
     * which passes on unchecked through rethrow.
     */
    private String resolveReference(ClientConfig resolver) {
        try {
            if (!(source instanceof AttributeSource)) {
                return null;
            }
            String docId = null;
            String referenceKey = ((AttributeSource)source).getAttr();
            if (referenceKey != null) {
                docId = resolver.getConfig().getLookup().get(referenceKey);
            }
            if (docId == null) {
                throw new EvaluationException(strings[16]);
            }
            return Criterion.buildUrl(docId, resolver.getParams(), resolver.getVersion());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null when the template cannot be filled. Otherwise it appends the version as a query
     * parameter named by a table entry. A malformed result surfaces as a MalformedURLException
     * thrown unchecked.
     */
    public static String buildUrl(String docId, Map<String, Object> userParams, int version) {
        try {
            String filledTemplate = fillTemplate(docId, userParams);
            if (filledTemplate == null) {
                return null;
            }
            URL url = Criterion.appendParams(new URL(filledTemplate), strings[17], String.valueOf(version));
            return url.toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Each match of the placeholder pattern supplies a parameter name in group 1, and that name's
     * value, URL-encoded, replaces the match. userParams must be non-null. A single missing
     * parameter makes the whole result null, which buildUrl and referencedKeys pass on as no
     * reference.
     */
    static String fillTemplate(String docId, Map<String, Object> userParams) {
        try {
            String modifiedDocId = docId;

            final Pattern pattern = Pattern.compile(strings[46]);
            Matcher matcher = pattern.matcher(modifiedDocId);

            while (matcher.find()) {
                final Object val = userParams.get(matcher.group(1));
                if (val == null) {
                    // If some parameter wasn't provided, we can't fill the template, so stop here.
                    return null;
                }

                final String encodedVal = URLEncoder.encode(val.toString(), strings[45]);
                modifiedDocId = matcher.replaceFirst(encodedVal);
                // continue searching after the inserted value
                int regionStart = matcher.start(0) + encodedVal.length();

                // A fresh matcher is needed because the text has changed. The region keeps the
                // next find past the inserted value.
                matcher = pattern.matcher(modifiedDocId);
                matcher.region(regionStart, modifiedDocId.length());
            }

            return modifiedDocId;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The suffix is built from the name and value, each URL-encoded with a charset named by a
     * table entry. A new URL is then made from the original URL's full string plus that suffix.
     * Encoding and URL errors are rethrown unchecked.
     */
    static URL appendParams(URL url, String name, String value) {
        try {
            String query = url.getQuery();
            String parameters = (query == null || query.length() == 0) ? "" : "";

            parameters += URLEncoder.encode(name.toString(), strings[31]);
            parameters += "";
            parameters += URLEncoder.encode(value.toString(), strings[30]);

            return new URL(url.toString() + parameters);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Holds at most one entry: the URL built by resolveReference for an attribute source. Other
     * sources and unfillable templates give an empty set. Errors from resolveReference, such as a
     * missing lookup entry, propagate unchecked instead of giving an empty set.
     */
    public Set<String> referencedKeys(ClientConfig resolver) {
        Set<String> docIds = new HashSet<>();

        String referenceId = resolveReference(resolver);

        if (referenceId != null && "".compareTo(referenceId) != 0)
            docIds.add(referenceId);

        return docIds;
    }

    /**
     * Compiled once from a decoded constant. compareVersions treats each match as one numeric
     * segment.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));
    /**
     * Walks both strings match by match, parsing each match with Integer.parseInt, and returns at
     * the first segment that differs. A side that has run out of matches contributes 0. For
     * example, segments 1,2 against 1,2,0 compare equal, while 1,10 against 1,9 returns 1, because
     * segments compare as numbers rather than text. A match parseInt cannot read throws
     * NumberFormatException.
     */
    static int compareVersions(String a, String b) {
        Matcher aRev = numberPattern.matcher(a);
        Matcher bRev = numberPattern.matcher(b);

        int aVal, bVal;
        for (boolean aFound = true, bFound = true; aFound || bFound; ) {
            aVal = 0;
            aFound = aRev.find();
            if (aFound) {
                aVal = Integer.parseInt(aRev.group());
            }

            bVal = 0;
            bFound = bRev.find();
            if (bFound) {
                bVal = Integer.parseInt(bRev.group());
            }

            if (aVal < bVal) {
                return -1;
            } else if (aVal > bVal) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Searches value for the operand, first with equals and then through compareValues with
     * EQUALS, so 5 matches "5" and strings match regardless of case. A null item or an
     * undetermined comparison makes the result null, but a later match still wins. For example,
     * "a" against [null, "a"] is true, while against [null, "b"] it is null for both IN and
     * NOT_IN.
     */
    private Boolean evaluateListMatch(Object operand, boolean isVersion) {
        if (type != ValueType.LIST) throw new IllegalStateException();

        if (value == null) return null;
        List<Object> values = (List<Object>) value;

        if (operand == null) {
            Logger.warn(TAG, strings[62]);
            return null;
        }

        Logger.debug(TAG, strings[61] + operatorName(operator) + strings[60] + operand + strings[63] + values);

        Boolean result = false;
        for (Object item : values) {
            if (item == null) {
                result = null;
                Logger.debug(TAG, strings[65] + operand + strings[58]);
                continue;
            }

            if (operand.equals(item)) {
                result = true;
                Logger.debug(TAG, strings[59] + operand + strings[64] + item);
                break;
            }

            Boolean matches = compareValues(operand, Operator.EQUALS, item, isVersion);

            if (matches == null) {
                result = null;
            }
            else if (matches) {
                result = true;
                break;
            }
        }

        if (result == null) {
            return null;
        }

        if (operator == Operator.NOT_IN) {
            return !result;
        }
        else if (operator == Operator.IN) {
            return result;
        }

        // No other operator maps to LIST, so this fallback covers only an inconsistent operator.
        return null;
    }

    /**
     * True when the operand set and the stored set share at least one element; an empty stored set
     * gives false. The operand must be a Set for the cast below to succeed.
     */
    private Boolean evaluateSetIntersect(Object operand) {
        if (type != ValueType.SET) throw new IllegalStateException();

        if (value == null) return null;
        Set<Object> values = (Set<Object>) value;

        if (operand == null) {
            Logger.warn(TAG, strings[22]);
            return null;
        }

        Logger.debug(TAG, strings[24] + operatorName(operator) + strings[23] + operand + strings[25] + values);
        Set<Object> operandValues = (Set<Object>)operand;

        // A copy is intersected, because retainAll on the stored unmodifiable set would throw.
        Set<Object> intersect = new HashSet<>(values);
        intersect.retainAll(operandValues);

        return !intersect.isEmpty();
    }

    /**
     * Treats the operand as a list of attribute maps and tests each one against the whitelist
     * through AttributeMap.countMatching. It returns true at the first user map whose count is
     * zero or more, and an empty list gives false.
     */
    private Boolean evaluateMapMatch(Object operand) {
        if (type != ValueType.ATTRIBUTE_MAP) throw new IllegalStateException();

        if (operator != Operator.MATCHES_ATTRIBUTES) {
            Logger.warning(TAG, strings[7] + operator);
            return null;
        }

        if (value == null) return null;
        Map<String, Object> whitelist = (Map<String, Object>) value;
        List<Map<String, Object>> userAttributesList = (List<Map<String, Object>>) operand;

        if (operand == null) {
            Logger.warn(TAG, strings[9]);
            return null;
        }

        Logger.debug(TAG, strings[11] + operatorName(operator) + strings[8] + operand + strings[10] + whitelist);

        AttributeMap whitelistAttributes = new AttributeMap(whitelist);

        for (Map<String, Object> userAttr : userAttributesList) {
            AttributeMap userAttributes = new AttributeMap(userAttr);
            int matchCount = whitelistAttributes.countMatching(userAttributes, key -> null);
            if (matchCount >= 0) {
                return true;
            }
        }

        return false;
    }
    /**
     * An empty or missing child list is undetermined. AND and OR use three-valued logic: a
     * deciding child (false for AND, true for OR) ends the loop, and otherwise any null child or
     * null result leaves the outcome null. For example, AND over [true, null, false] is false, AND
     * over [true, null] is null, and OR over [null, true] is true.
     */
    private Boolean evaluateCriteriaList(ClientConfig resolver) {
        if (type != ValueType.CRITERIA) throw new IllegalStateException();

        if (value == null) return null;
        List<Criterion> list = (List<Criterion>) value;
        if (list.size() < 1) {
            Logger.info(TAG, strings[69]);
            return null;
        }

        if (operator == Operator.AND) {
            Boolean result = true;

            for (Criterion criterion : list) {
                if (criterion == null) {
                    result = null;
                    continue;
                }

                Boolean childResult= criterion.evaluate(resolver);
                if (childResult == null) {
                    result = null;
                }
                else if (!childResult) {
                    result = false;
                    break;
                }
            }

            return result;
        }
        else if (operator == Operator.OR) {
            Boolean result = false;

            for (Criterion criterion : list) {
                if (criterion == null) {
                    result = null;
                    continue;
                }

                Boolean childResult = criterion.evaluate(resolver);
                if (childResult == null) {
                    result = null;
                }
                else if (childResult) {
                    result = true;
                    break;
                }
            }

            return result;
        }
        else if (operator == Operator.NOT) {
            // NOT takes exactly one child and leaves an undetermined child undetermined.
            if (list.size() != 1) {
                Logger.severe(TAG, strings[70]);
                return null;
            }

            Criterion criterion = list.get(0);

            if (criterion == null) {
                return null;
            }

            Boolean childResult = criterion.evaluate(resolver);

            if (childResult == null) {
                return null;
            }

            return !childResult;
        }
        else if (operator == Operator.IS_NULL || operator == Operator.IS_NOT_NULL) {
            if (list.size() != 1) {
                Logger.severe(TAG, strings[71] + operatorName(operator) + strings[68]);
                return null;
            }

            final Criterion criterion = list.get(0);

            if (criterion == null) {
                return operator == Operator.IS_NULL;
            }

            final Boolean childResult = criterion.evaluate(resolver);

            if (childResult == null) {
                return operator == Operator.IS_NULL;
            }

            return operator != Operator.IS_NULL;
        }

        return null;
    }

    /**
     * A String value is used as a provider key or as operator text. The null checks go through
     * lookupValue, which also reports a provider exception as null, while the key checks use
     * hasKey alone. A value that is null or a number counts as absent: VALUE_IS_NULL, MISSING_KEY
     * and IS_UNKNOWN_OPERATOR give true, and their opposites give false.
     */
    private Boolean evaluateOperator(ValueProvider provider) {
        if (value != null && value instanceof String) {
            if (operator == Operator.VALUE_IS_NULL) {
                return lookupValue((String)value, provider) == null;
            } else if (operator == Operator.VALUE_IS_NOT_NULL) {
                return lookupValue((String)value, provider) != null;
            } else if (operator == Operator.HAS_KEY) {
                return containsKey((String) value, provider);
            } else if (operator == Operator.MISSING_KEY) {
                return ! containsKey((String) value, provider);
            } else if (operator == Operator.IS_KNOWN_OPERATOR) {
                return parseOperator((String)value) != Operator.UNRECOGNIZED;
            } else if (operator == Operator.IS_UNKNOWN_OPERATOR) {
                return parseOperator((String)value) == Operator.UNRECOGNIZED;
            } else {
                Logger.error(TAG, strings[66] + operatorName(operator));
                return null;
            }
        }
        else {
            if (operator == Operator.VALUE_IS_NULL || operator == Operator.MISSING_KEY || operator == Operator.IS_UNKNOWN_OPERATOR) {
                return Boolean.TRUE;
            } else  if (operator == Operator.VALUE_IS_NOT_NULL || operator == Operator.HAS_KEY || operator == Operator.IS_KNOWN_OPERATOR) {
                return Boolean.FALSE;
            } else {
                Logger.error(TAG, strings[67] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * source must be non-null here: evaluate checks it first, and toJsonFiltered calls this only
     * when a source exists. A null operand is reported back through onNullValue before it is
     * returned.
     */
    private Object resolveOperand(ClientConfig resolver) {
        if (type == ValueType.COMPARISON || type == ValueType.LIST ||
            type == ValueType.ATTRIBUTE_MAP || type == ValueType.SET) {
            Object operand = source.resolve(resolver);
            if (operand == null) {
                source.onNullValue();
            }
            return operand;
        }

        throw new IllegalStateException(strings[26]);
    }

    /**
     * When Operator.fromString gives UNRECOGNIZED, a warning is logged but the value is still
     * returned. evaluateOperator compares against it for the known and unknown operator checks.
     */
    static Operator parseOperator(String opStr) {
        Operator operator = Operator.fromString(opStr);
        if (operator == Operator.UNRECOGNIZED) {
            Logger.warning(TAG, strings[44] + opStr + strings[43]);
        }

        return operator;
    }

    /**
     * hasKey is checked first, so a missing key and a stored null both yield null. A
     * RuntimeException from the provider is logged and also becomes null, so VALUE_IS_NULL treats
     * a failing lookup as a null value.
     */
    private static Object lookupValue(String key, ValueProvider provider) {
        if (!containsKey(key, provider)) {
            return null;
        }

        try {
            Object value = provider.getValue(key);

            if (value == null) {
                Logger.info(TAG, strings[4] + key);
            }
            return value;
        } catch (RuntimeException e) {
            Logger.exception(TAG, strings[5] + key, e);
            Logger.info(TAG, strings[6] + key);
            return null;
        }
    }
    /**
     * Each miss is logged at info level before the result is returned.
     */
    private static boolean containsKey(String key, ValueProvider provider) {
        boolean found = provider.hasKey(key);
        if (!found)
            Logger.info(TAG, strings[72] + key + strings[73]);
        return found;
    }

    /**
     * UNRECOGNIZED is logged as an error, but its name is still returned so serialization and
     * debug text keep working.
     */
    static String operatorName(Operator op) {
        if (op == Operator.UNRECOGNIZED) {
            Logger.error(TAG, strings[19] + op + strings[18]);
        }

        return op.toString();
    }

    /**
     * Operators absent from typeByOperator are logged and mapped to UNRECOGNIZED. evaluate reports
     * that type as null, and fromJson stores the raw JSON value for it.
     */
    static ValueType typeOf(Operator op) {
        if (typeByOperator.containsKey(op)) {
            return typeByOperator.get(op);
        }
        Logger.error(TAG, strings[21] + op + strings[20]);
        return ValueType.UNRECOGNIZED;
    }

}
