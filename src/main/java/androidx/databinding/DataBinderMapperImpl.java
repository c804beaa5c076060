package androidx.databinding;

/**
 * Written by hand in place of the data binding compiler's output: the mapper DataBindingUtil
 * creates, which hands every layout to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.ralvivo.pad.android.DataBinderMapperImpl());
    }
}
