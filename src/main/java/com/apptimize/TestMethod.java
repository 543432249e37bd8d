/*
 * Value change whose value is a method name and whose type is its own simple class name.
 */
package com.apptimize;

public class TestMethod extends ValueChange {
    static final String TYPE_NAME = TestMethod.class.getSimpleName();

    private final String methodName;

    public TestMethod(String name, String methodName, boolean overridden, ConditionList trigger, Filter filter) {
        super(name, overridden, trigger, filter);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    /**
     * Returns the same string as getMethodName, which ValueChange.toJson stores under the value
     * key and fromJson reads back for this kind.
     */
    @Override
    public Object getValue() {
        return methodName;
    }
}
