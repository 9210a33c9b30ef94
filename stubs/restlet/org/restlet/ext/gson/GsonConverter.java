/*
 * Stand-in for Restlet's Gson extension, which no package registry serves. Written for libterms
 * from what RestletConfig and TermsConfigurationRestletServiceController need of it: a
 * ConverterHelper that hands JSON representations to and from objects through Gson.
 */
package org.restlet.ext.gson;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.resource.VariantInfo;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.representation.Variant;
import org.restlet.resource.Resource;

public class GsonConverter extends ConverterHelper {

    private static final float SCORE_JSON = 0.8F;
    private static final float SCORE_NONE = -1.0F;

    private final Gson gson = new Gson();

    private static boolean isJson(Variant variant) {
        return variant != null && MediaType.APPLICATION_JSON.isCompatible(variant.getMediaType());
    }

    @Override
    public List<Class<?>> getObjectClasses(Variant source) {
        return isJson(source) ? addObjectClass(null, Object.class) : null;
    }

    @Override
    public List<VariantInfo> getVariants(Class<?> source) {
        return source != null ? addVariant(null, new VariantInfo(MediaType.APPLICATION_JSON)) : null;
    }

    @Override
    public float score(Object source, Variant target, Resource resource) {
        return (target == null || isJson(target)) ? SCORE_JSON : SCORE_NONE;
    }

    @Override
    public <T> float score(Representation source, Class<T> target, Resource resource) {
        return (target != null && isJson(source)) ? SCORE_JSON : SCORE_NONE;
    }

    @Override
    public <T> T toObject(Representation source, Class<T> target, Resource resource) throws IOException {
        return gson.fromJson(source.getText(), target);
    }

    @Override
    public Representation toRepresentation(Object source, Variant target, Resource resource) {
        return new StringRepresentation(gson.toJson(source), MediaType.APPLICATION_JSON);
    }
}
