/*
 * Stand-in for a Play-services measurement internal (the nine service flags that
 * ServiceFlagsProvider reads), not part of this build. Its real keys and defaults are not known
 * here: each value is a flag in the measurement namespace named after its accessor, answering its
 * default (off, 0 or empty), as nothing configures flags in this build.
 */
package com.google.android.gms.internal.measurement;

public final class ServiceFlagsImpl implements ServiceFlags {

    private static final FlagBuilder FLAGS =
            new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement"));
    private static final Flag<Boolean> serviceFlagOne =
            FLAGS.booleanFlag("measurement.service_flag_one", false);
    private static final Flag<Boolean> serviceFlagTwo =
            FLAGS.booleanFlag("measurement.service_flag_two", false);
    private static final Flag<Boolean> serviceFlagThree =
            FLAGS.booleanFlag("measurement.service_flag_three", false);
    private static final Flag<Boolean> serviceFlagFour =
            FLAGS.booleanFlag("measurement.service_flag_four", false);
    private static final Flag<Boolean> serviceFlagFive =
            FLAGS.booleanFlag("measurement.service_flag_five", false);
    private static final Flag<Boolean> serviceFlagSix =
            FLAGS.booleanFlag("measurement.service_flag_six", false);
    private static final Flag<Boolean> serviceFlagSeven =
            FLAGS.booleanFlag("measurement.service_flag_seven", false);
    private static final Flag<Boolean> serviceFlagEight =
            FLAGS.booleanFlag("measurement.service_flag_eight", false);
    private static final Flag<Boolean> serviceFlagNine =
            FLAGS.booleanFlag("measurement.service_flag_nine", false);

    @Override
    public boolean isServiceFlagOne() {
        return serviceFlagOne.get();
    }

    @Override
    public boolean isServiceFlagTwo() {
        return serviceFlagTwo.get();
    }

    @Override
    public boolean isServiceFlagThree() {
        return serviceFlagThree.get();
    }

    @Override
    public boolean isServiceFlagFour() {
        return serviceFlagFour.get();
    }

    @Override
    public boolean isServiceFlagFive() {
        return serviceFlagFive.get();
    }

    @Override
    public boolean isServiceFlagSix() {
        return serviceFlagSix.get();
    }

    @Override
    public boolean isServiceFlagSeven() {
        return serviceFlagSeven.get();
    }

    @Override
    public boolean isServiceFlagEight() {
        return serviceFlagEight.get();
    }

    @Override
    public boolean isServiceFlagNine() {
        return serviceFlagNine.get();
    }
}
