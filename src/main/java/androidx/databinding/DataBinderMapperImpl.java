package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil loads, as the binding compiler leaves it: it adds this
 * app's mapper, which lists the library mappers it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.valdator.banglatelevision.DataBinderMapperImpl());
  }
}
