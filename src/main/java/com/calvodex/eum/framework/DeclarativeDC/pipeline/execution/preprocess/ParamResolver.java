package com.calvodex.eum.framework.DeclarativeDC.pipeline.execution.preprocess;

import com.calvodex.eum.framework.DeclarativeDC.logging.DCLog;
import com.calvodex.eum.framework.DeclarativeDC.parser.model.Param;
import com.calvodex.eum.framework.DeclarativeDC.pipeline.model.context.DataCollectionContext;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the effective value of every {@link Param} declared in a monitor-type
 * template and registers it — typed — into the context via
 * {@link DataCollectionContext#putProcessedDCParam(String, Object)}.
 *
 * <h3>Variable substitution</h3>
 * Only the following placeholders are honoured:
 * <ul>
 *   <li>{@code ${conf.<name>}} — a key of the context's external conf params.</li>
 *   <li>{@code ${param.<param-name>}} — a previously-resolved param.</li>
 *   <li>{@code ${selfcollector.<collector>::<metric>}} — a scalar produced by the named
 *       collector; the param is only recorded on the context as a self-collector
 *       reference here and is registered later by {@link SelfCollectorResolver}.</li>
 * </ul>
 *
 * <p>A param value without any of these placeholders is registered as-is (after type coercion).
 */
public class ParamResolver {
    
    /**
     * Group 1 is the source, group 2 the name, and group 3 the optional metric after "::". For
     * example, "${selfcollector.disk::used}" gives selfcollector, disk, used. Only word characters
     * match, so "${conf.my-key}" is not a placeholder and stays as literal text.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(\\w+)\\.(\\w+)(?:::(\\w+))?}");
    private static final String COMPONENT = "ParamResolver";

    public static void resolve(DataCollectionContext dcContext) {
        List<Param> paramList = dcContext.getMonitorTypeTemplate().getParamList();

        // External conf params backing ${conf.*} placeholders
        Map<String , String> externalConfParams = dcContext.getExternalConfParams();

        // Params resolve in declaration order, so ${param.x} sees only params declared above this
        // one.
        for (Param param : paramList) {

            // Prefer the declared value; fall back to the block's defaultValue when no
            // value attribute is present (an empty value attribute still counts as
            // present).
            String rawValue = (param.getValue() != null) ? param.getValue() : param.getDefaultValue();

            if (rawValue == null) {
                // Nothing to resolve (no value attribute and no defaultValue) — leave the
                // param unregistered.
                continue;
            }

            Matcher matcher = VARIABLE_PATTERN.matcher(rawValue);
            StringBuilder resolved = new StringBuilder();

            int lastEnd = 0;

            boolean isSelfCollector = false;

            while (matcher.find()) {

                String source       = matcher.group(1);

                // The first selfcollector placeholder stops the scan. Surrounding text and other
                // placeholders are discarded, and the param later takes the metric value alone.
                if("selfcollector".equalsIgnoreCase(source)) {
                    String collectorName = matcher.group(2);
                    String metricName = matcher.group(3);

                    dcContext.addSelfCollectorName(collectorName);
                    dcContext.addSelfCollectorParamDef(param.getName(), collectorName, metricName);

                    isSelfCollector = true;
                    break;
                }

                String variableName = matcher.group(2);

                String fetchedValue = fetchVariableValue(param, source, variableName, externalConfParams, dcContext.getProcessedDCParams());

                // This is only logged, never thrown. A missing conf key gives empty text, and a
                // declared default is applied after substitution.
                if( (fetchedValue == null || fetchedValue.isBlank()) && (param.getDefaultValue() == null) ) {
                    DCLog.log(COMPONENT, dcContext, "" + source + " value [" + variableName + "] referenced by param ["
                            + param.getName() + "] was not supplied or is blank; the param has no default");
                }

                // Copies the literal text between the previous placeholder and this one.
                resolved.append(rawValue, lastEnd, matcher.start());
                resolved.append(fetchedValue);

                lastEnd = matcher.end();
            }

            if(isSelfCollector) { // no value to register yet, it depends on the collector's later result.
                continue;
            }

            // Append the text after the last placeholder (or the whole value when there was none).
            resolved.append(rawValue.substring(lastEnd));

            String resolvedValue = resolved.toString();

            // A blank result falls back to the declared default, when there is one.
            if (resolvedValue.isBlank() && param.getDefaultValue() != null) {
                // The default replaces the whole result. For example, value "${conf.port}" with
                // port absent and default "8080" registers 8080, cast to the declared type.
                resolvedValue = param.getDefaultValue();
            }

            // Coerce the effective value to the declared param type (Param.getType()) and
            // register the typed value. Downstream, ParamSubstitutor emits the value verbatim
            // (no quotes). Coercion runs on the resolved value — whether from the declared
            // value or this block's defaultValue — so a default honours the declared type too.
            dcContext.putProcessedDCParam(param.getName(), castParamValue(param, resolvedValue));
        }
    }

    /**
     * Fetches the value for the given variable source and name.
     *
     * @param param           the param whose value references the variable
     * @param source          the variable source type (conf or param)
     * @param variableName    the name of the variable to fetch
     * @param externalConfParams the external configuration parameters
     * @param processedDCParams the map of already processed DC parameters
     * @return the fetched variable value
     */
    private static String fetchVariableValue(Param param, String source, String variableName,
                                             Map<String, String> externalConfParams,
                                             Map<String, Object> processedDCParams) {
        if ("conf".equalsIgnoreCase(source)) {
            return getConfVariableValue(variableName, externalConfParams);
        } else if ("param".equalsIgnoreCase(source)) {
            Object value = processedDCParams.get(variableName);
            if (value == null) {
                // A reference to a not-yet-resolved param (a forward reference, or one declared
                // only as ${selfcollector.*}) cannot be inlined into a sibling param.
                throw new IllegalStateException(
                        "Param [" + param.getName() + "] references ${param." + variableName
                                + "}, which is not resolved yet; declare it earlier and without a "
                                + "${selfcollector...} value.");
            }
            return value.toString();
        }

        throw new UnsupportedOperationException(
                "Param [" + param.getName() + "] references ${" + source + "." + variableName
                        + "}, but source [" + source + "] is not supported; only ${conf.<name>}, "
                        + "${param.<name>} and ${selfcollector.<collector>::<metric>} are.");
    }

    /**
     * Retrieves the value of a conf variable from the external configuration parameters.
     * Returns an empty string if the variable is not present.
     *
     * @param variableName the variable key to look up
     * @param externalConfParams the external configuration parameters
     * @return the value or empty string
     */
    private static String getConfVariableValue(String variableName, Map<String, String> externalConfParams) {
        return externalConfParams.getOrDefault(variableName, "");
    }

    /**
     * Casts a resolved param value to its declared {@link Param#getType()},
     * boxing primitives (Integer/Long/Double/Float/Boolean); strings pass through as-is.
     * A param with an unknown/absent type is returned unchanged. A bad value throws
     * {@link IllegalArgumentException} naming the param and type, so a malformed number
     * fails clearly at parse time.
     */
    public static Object castParamValue(Param param, String value) {
        try {
            // Catching RuntimeException also wraps NumberFormatException, so callers always get an
            // IllegalArgumentException that names the param.
            return castValue(value, param.getType());
        } catch (RuntimeException e) {
            String shown = valueForLog(param, value);
            // valueForLog hands back the same reference unless it masked the value; a masked value
            // keeps the parse message and cause out, since both carry the raw text.
            boolean masked = shown != value;
            throw new IllegalArgumentException(
                    "Param [" + param.getName() + "] value [" + shown
                            + "] cannot be converted to type [" + param.getType() + "]"
                            + (masked ? "" : " : " + e.getMessage()), masked ? null : e);
        }
    }

    /**
     * Raw value for error messages, masked when the param is credential-named (name contains
     * password/secret/passphrase) so a secret never lands in plain-text DC logs.
     */
    static String valueForLog(Param param, String value) {
        // Matching is on the lower-cased name, so "dbPassword" and "DB_SECRET" are both masked.
        String name = param.getName() == null ? "" : param.getName().toLowerCase(Locale.ROOT);
        if (name.contains("password") || name.contains("secret") || name.contains("passphrase")) {
            return "*****";
        }
        return value;
    }

    static Object castValue(String value, String type) {
        if (type == null) {
            return value;
        }
        switch (type.toLowerCase()) {
            case "int":
            case "integer":
                // An empty resolved value throws NumberFormatException here, which castParamValue
                // rethrows with the param name.
                return Integer.parseInt(value);
            case "long":
                return Long.parseLong(value);
            case "double":
                return Double.parseDouble(value);
            case "float":
                return Float.parseFloat(value);
            case "boolean":
                // parseBoolean never throws. Any text other than "true" in any case, including an
                // empty value, becomes false.
                return Boolean.parseBoolean(value);
            case "string":
            default:
                // Plain string — and the fallback for unrecognised types.
                return value;
        }
    }

}
