/*
 * Checks RequestValidator.buildQuery, which reads the parameter definitions for a method from a
 * JSON schema text and turns the inputs into an &name=value query, or an empty string when a check
 * fails. schema places one definition p under method m, and query also passes an input named
 * unknown that the schema never lists, so every expected result shows that unlisted inputs are
 * dropped. Plain JUnit, with no Android runtime.
 */
package com.jalveria.mop;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The schema rules that every checked request rests on.
 */
public class RequestValidatorTest {

    private final RequestValidator validator = new RequestValidator();

    private static String schema(String parameter) {
        // Puts the definition at properties.m.properties.parameters.p, where buildQuery looks for
        // method m.
        return "{\"properties\":{\"m\":{\"properties\":{\"parameters\":{\"p\":" + parameter + "}}}}}";
    }

    private String query(String parameter, String value) {
        Map<String, String> inputs = new HashMap<String, String>();
        // A null value leaves p out of the inputs.
        if (value != null)
            inputs.put("p", value);
        inputs.put("unknown", "x");
        return validator.buildQuery("m", inputs, schema(parameter));
    }

    @Test
    public void integerBoundsAreInclusive() {
        String bounds = "{\"type\":\"integer\",\"minimum\":1,\"maximum\":10}";
        // Both ends pass: 1 and 10 give a query, while 0 and 11, just outside, give an empty one.
        assertEquals("&p=1", query(bounds, "1"));
        assertEquals("&p=10", query(bounds, "10"));
        assertEquals("", query(bounds, "0"));
        assertEquals("", query(bounds, "11"));
    }

    @Test
    public void numberBoundsAndRuleCheckTheRawText() {
        // The rule ^\d+$ is matched against the text as typed, so 5.0 fails although it equals 5,
        // and 0 fails the 0.5 minimum.
        String number = "{\"type\":\"number\",\"minimum\":0.5,\"validation_rule\":\"^\\\\d+$\"}";
        assertEquals("&p=5", query(number, "5"));
        assertEquals("", query(number, "5.0"));
        assertEquals("", query(number, "0"));
    }

    @Test
    public void stringLengthsAndValidationRule() {
        String string = "{\"type\":\"string\",\"minlength\":2,\"maxlength\":3,\"validation_rule\":\"^[a-z]+$\"}";
        // Lengths 2 and 3 pass, 1 and 4 fail, and AB fails the lower-case rule although its length
        // fits.
        assertEquals("&p=ab", query(string, "ab"));
        assertEquals("&p=abc", query(string, "abc"));
        assertEquals("", query(string, "a"));
        assertEquals("", query(string, "abcd"));
        assertEquals("", query(string, "AB"));
    }

    @Test
    public void oneofReplacesTheBounds() {
        // 2 passes despite maximum 1, so the listed values replace the bounds; a value outside the
        // list fails for integers and strings alike.
        assertEquals("&p=2", query("{\"type\":\"integer\",\"maximum\":1,\"oneof\":[{\"value\":1},{\"value\":2}]}", "2"));
        assertEquals("", query("{\"type\":\"integer\",\"oneof\":[{\"value\":1}]}", "3"));
        assertEquals("&p=b", query("{\"type\":\"string\",\"oneof\":[{\"value\":\"a\"},{\"value\":\"b\"}]}", "b"));
        assertEquals("", query("{\"type\":\"string\",\"oneof\":[{\"value\":\"a\"}]}", "c"));
    }

    @Test
    public void valuesAreEncodedSoTheyCannotAddParameters() {
        // & and = are percent-encoded, so the value stays one parameter instead of adding
        // unknown=y.
        assertEquals("&p=x%26unknown%3Dy", query("{\"type\":\"string\"}", "x&unknown=y"));
    }

    @Test
    public void missingParameterFailsTheQueryUnlessOptional() {
        Map<String, String> inputs = new HashMap<String, String>();
        inputs.put("a", "1");
        String schema = "{\"properties\":{\"m\":{\"properties\":{\"parameters\":{"
                + "\"a\":{\"type\":\"integer\"},\"b\":{\"type\":\"string\"REQUIRED}}}}}}";
        // b has no input: without required false the whole query is empty, with it b is skipped
        // and a still appears.
        assertEquals("", validator.buildQuery("m", inputs, schema.replace("REQUIRED", "")));
        assertEquals("&a=1", validator.buildQuery("m", inputs, schema.replace("REQUIRED", ",\"required\":false")));
    }

    @Test
    public void objectAndUnknownTypesPassAndAnUnusableSchemaGivesNothing() {
        // Object and unknown types pass unchecked; an empty schema text or a method the schema
        // lacks gives an empty query.
        assertEquals("&p=x", query("{\"type\":\"object\"}", "x"));
        assertEquals("&p=x", query("{\"type\":\"other\"}", "x"));
        assertEquals("", validator.buildQuery("m", new HashMap<String, String>(), ""));
        assertEquals("", validator.buildQuery("missing", new HashMap<String, String>(), schema("{\"type\":\"string\"}")));
    }
}
