/*
 * Checks string inputs against a JSON schema read with JsonPath and turns the ones that pass into
 * a URL query string. buildQuery finds the parameters section for an access name and calls
 * validateValue for each, which returns one of three codes. Valid values are appended, skipped
 * ones are left out, and any invalid one empties the whole result. Exceptions from a malformed
 * schema or an unparsable number end up in buildQuery's catch.
 */
package com.jalveria.mop;

import android.net.Uri;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import com.jayway.jsonpath.JsonPath;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data validator which based on schema.
 *
 */

class RequestValidator {
    /**
     * Result codes of validateValue; buildQuery acts on valid and invalid, so skipped means the
     * parameter is simply left out.
     */
    private final int valid = 1;
    private final int invalid = 2;
    private final int skipped = 3;

    public RequestValidator() {
    }


    /**
     * Judges source's value for name against one schema entry; a missing value is invalid when
     * required, which is the default without a required flag, and skipped otherwise.
     */
    int validateValue(String name, Object schemaSection, Map<String,String> source){
        String validationRule=null;
        String type;
        JSONArray _oneofList=null;
        boolean _required=true;
        int _isvalid = invalid;

        // All rules come from this one entry; a oneof list, when present, replaces the range or
        // length checks below.
        _oneofList=JsonPath.read(schemaSection, "$oneof");
        validationRule = JsonPath.read(schemaSection, "$validation_rule");
        type =JsonPath.read(schemaSection,"$type");
        _required= JsonPath.read(schemaSection, "$required")!=null? (Boolean) JsonPath.read(schemaSection, "$required"):true;

        if(!source.containsKey(name)){
            if(_required){
                _isvalid =  invalid ;
            }else{
                return skipped;
            }
        }else if(type.contentEquals("number")){
            Number _minimum=JsonPath.read(schemaSection, "$minimum");
            Number _maximum=JsonPath.read(schemaSection, "$maximum");
            // Parsed as float, so a non-numeric value throws NumberFormatException out to
            // buildQuery.
            float value = Float.parseFloat(source.get(name));
            boolean match = false;
            // The value must equal the value field of some oneof entry, and minimum and maximum
            // are then not consulted.
            if(_oneofList!=null){
                for (int i = 0; i < _oneofList.size(); i++) {
                    JSONObject mp = (JSONObject)_oneofList.get(i);
                    for (Map.Entry<String, Object> entry : mp.entrySet()){
                        if(entry.getKey().contentEquals("value")){
                            if((float)entry.getValue() == value){
                                match = true;
                            }
                        }
                    }
                }
                if(match){
                    _isvalid = valid;
                }else{
                    _isvalid = invalid;
                }
            }else{
                _isvalid = valid;
                // Bounds are inclusive: with minimum 1 and maximum 10, 10 passes and 10.5 fails.
                if((_minimum!=null)&&(value < _minimum.floatValue())){
                    _isvalid =  invalid;
                }
                if((_maximum!=null)&&(value > _maximum.floatValue())){
                    _isvalid =  invalid;
                }
            }
            // The regex runs only on a value that passed so far and must match the whole raw
            // string, e.g. rule [0-9]+ rejects 1.5.
            if(validationRule!=null && _isvalid == valid){
                Pattern pattern = Pattern.compile(validationRule);
                Matcher matcher = pattern.matcher(source.get(name));
                if (!matcher.matches()){ //not match
                   _isvalid = invalid;
                }
            }
        }else if(type.contentEquals("integer")){
            Number _minimum=JsonPath.read(schemaSection, "$minimum");
            Number _maximum=JsonPath.read(schemaSection, "$maximum");
            // Parsed as long, so a decimal such as 2.0 throws NumberFormatException instead of
            // being judged.
            long value = Long.parseLong(source.get(name));
            boolean match = false;
            if(_oneofList!=null){
                for (int i = 0; i < _oneofList.size(); i++) {
                    JSONObject mp = (JSONObject)_oneofList.get(i);
                    for (Map.Entry<String, Object> entry : mp.entrySet()){
                        if(entry.getKey().contentEquals("value")){
                            if((int)entry.getValue() == value){
                                match = true;
                            }
                        }
                    }
                }
                if(match){
                    _isvalid = valid;
                }else{
                    _isvalid = invalid;
                }
            }else{
                _isvalid = valid;
                // The lower bound is taken through intValue and the upper through longValue.
                if((_minimum!=null)&&(value < _minimum.intValue())){
                    _isvalid =  invalid;
                }
                if((_maximum!=null)&&(value > _maximum.longValue())){
                    _isvalid =  invalid;
                }
            }

            if(validationRule!=null && _isvalid == valid){
                Pattern pattern = Pattern.compile(validationRule);
                Matcher matcher = pattern.matcher(source.get(name));
                if (!matcher.matches()){ //not match
                    _isvalid = invalid;
                }
            }
        }else if(type.contentEquals("string")){
            // String bounds apply to length, inclusive: minlength 2 and maxlength 4 accept ab and
            // abcd but not a.
            Number _minLength=JsonPath.read(schemaSection, "$minlength");
            Number _maxLength=JsonPath.read(schemaSection, "$maxlength");
            String value = source.get(name);
            boolean match = false;
            if(_oneofList!=null){
                for (int i = 0; i < _oneofList.size(); i++) {
                    JSONObject mp = (JSONObject)_oneofList.get(i);
                    for (Map.Entry<String, Object> entry : mp.entrySet()){
                        if(entry.getKey().contentEquals("value")){
                            // Oneof strings must match exactly, case included.
                            if(((String)entry.getValue()).contentEquals(value)){
                                match = true;
                            }
                        }
                    }
                }
                if(match){
                    _isvalid = valid;
                }else{
                    _isvalid = invalid;
                }
            }else{
                _isvalid = valid;
                if((_minLength!=null)&& (value.length() < _minLength.intValue())){
                    _isvalid =  invalid;
                }
                if((_maxLength!=null)&&(value.length() > _maxLength.intValue())){
                    _isvalid =  invalid;
                }
            }

            if(validationRule!=null && _isvalid == valid){
                Pattern pattern = Pattern.compile(validationRule);
                Matcher matcher = pattern.matcher(source.get(name));
                if (!matcher.matches()){ //not match
                    _isvalid = invalid;
                }
            }
        }else if(type.contentEquals("object")){
            _isvalid = valid;
        }else{
            _isvalid = valid;
        }
        return _isvalid;
    }

    /**
     * Build query string according to a schema.
     * @param accessName "access name"
     * @param inputs Key-Value pairs.
     * @return String query string.
     */
    public String buildQuery(String accessName, Map<String,String> inputs,String schemaTXT) {
        // Each valid parameter adds "&key=value" in the schema's order, with the value encoded,
        // so the result starts with "&"; e.g. a=1, b=x&y gives "&a=1&b=x%26y". Inputs absent
        // from the schema are ignored.
        String Query = "";

        try{
            // The access entry is looked up under the schema's top-level properties, and its
            // parameters under that entry's own properties.
            JSONObject obj = JsonPath.read(schemaTXT, "$.properties." + accessName);
            JSONObject paramObj = JsonPath.read(obj,"$properties.parameters");
            int result;
            // Parameters are visited in the schema's order, not the inputs' order.
            for (Map.Entry<String, Object> entry : paramObj.entrySet()) {
                if ((result = validateValue(entry.getKey(), entry.getValue(), inputs)) == valid) {
                    Query += "&" + entry.getKey() + "=" + Uri.encode(inputs.get(entry.getKey()));
                } else if (result == invalid) {
                    // One invalid parameter discards everything, so the caller gets an empty
                    // string.
                    return "";
                }
            }

            return Query;
        }catch (Exception e){
            // unusable schema: return what was built so far
        }

        // Reached only through the catch, returning the parameters appended before the failure.
        return Query;
    }
}
