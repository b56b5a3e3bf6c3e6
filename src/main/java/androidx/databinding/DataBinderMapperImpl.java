/*
 * Registers the app module's mapper once, in the constructor, so every layout lookup goes through
 * the merged list.
 */
package androidx.databinding;

/**
 * The mapper DataBindingUtil creates at start-up. It merges the app module's mapper, which in turn
 * adds the mapper of the data-binding adapters library.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.dorvano.client.DataBinderMapperImpl());
  }
}
