/*
 * Read-only summary of one test enrollment, keeping only the test name, enrolled variant name and
 * enrollment date from its constructor. userHasParticipated is true exactly when that date is
 * non-null.
 */
package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final String enrolledVariantName;
    private final Date enrolledDate;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long experimentId, Date enrolledDate,
                      Date rolloutDate, Boolean rollout, Long enrolledVariantId, Integer variantIndex, Integer numericValue) {
        this.testName = testName;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledDate = enrolledDate;
    }

    public String getTestName() { return testName; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public boolean userHasParticipated() { return enrolledDate != null; }
}
