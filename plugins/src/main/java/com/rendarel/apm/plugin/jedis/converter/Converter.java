package com.rendarel.apm.plugin.jedis.converter;

public interface Converter<S, T>  {

    /**
     * Shared stateless converter that turns any single value into a short string; the collection
     * converters use it for each element.
     */
    public static final Converter<Object, String> NORMAL_CONVERTER = new NormalConverter();

    /**
     * Gets destination object
     *
     * @param source source object
     * @return destination object
     */
    T convert(S source);
}
