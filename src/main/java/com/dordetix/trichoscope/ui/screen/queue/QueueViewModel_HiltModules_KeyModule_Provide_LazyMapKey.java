package com.dordetix.trichoscope.ui.screen.queue;

/**
 * Provides that {@link LazyClassKey} can be used for {@link QueueViewModel}. Added here to track
 * usages of {@link QueueViewModel}.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class QueueViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Never assigned; it only keeps QueueViewModel referenced when code is shrunk.
  static QueueViewModel keepFieldType;

  // Must equal the class's fully qualified name, because lookup uses this string.
  public static String lazyClassKeyName = "com.dordetix.trichoscope.ui.screen.queue.QueueViewModel";
}
