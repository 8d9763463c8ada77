package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads by this name; the data-binding compiler makes it for each
 * app, to hand on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.daltarel.app.DataBinderMapperImpl());
    }
}
