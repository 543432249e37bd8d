package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final String enrolledVariantName;
    private final Long experimentId;
    private final Date enrolledDate;
    private final Date rolloutDate;
    private final Boolean rollout;
    private final Long enrolledVariantId;
    private final Integer variantIndex;
    private final Integer numericValue;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long experimentId, Date enrolledDate,
                      Date rolloutDate, Boolean rollout, Long enrolledVariantId, Integer variantIndex, Integer numericValue) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.experimentId = experimentId;
        this.enrolledDate = enrolledDate;
        this.rolloutDate = rolloutDate;
        this.rollout = rollout;
        this.enrolledVariantId = enrolledVariantId;
        this.variantIndex = variantIndex;
        this.numericValue = numericValue;
    }

    public String getTestName() { return testName; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public boolean userHasParticipated() { return enrolledDate != null; }
}
