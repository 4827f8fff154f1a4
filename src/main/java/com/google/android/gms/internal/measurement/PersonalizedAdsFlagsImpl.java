package com.google.android.gms.internal.measurement;

/**
 * Answers each accessor from a separate static Flag. Both flags are created during class
 * initialization, before any method can run.
 */
public final class PersonalizedAdsFlagsImpl implements PersonalizedAdsFlags {
    private static final Flag<Boolean> signalsCollectionFlag;
    private static final Flag<Boolean> propertyTranslationFlag;
    static {
        // One builder for the namespace serves both flags. Each booleanFlag call gets its own key
        // and the literal true.
        final FlagBuilder flagBuilder = new FlagBuilder(FlagConfigs.forNamespace("com.google.android.gms.measurement"));
        signalsCollectionFlag = flagBuilder.booleanFlag("measurement.personalized_ads_signals_collection_enabled", true);
        propertyTranslationFlag = flagBuilder.booleanFlag("measurement.personalized_ads_property_translation_enabled", true);
    }

    @Override
    public final boolean isSignalsCollectionEnabled() {
        // Reads only the signals flag, so the two answers can differ under configuration.
        return signalsCollectionFlag.get();
    }

    @Override
    public final boolean isPropertyTranslationEnabled() {
        return propertyTranslationFlag.get();
    }
}
