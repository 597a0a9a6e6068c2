/*
 * Renders BSON commands, documents and arrays as JSON-like text limited by a character budget. By
 * default every scalar value is replaced by "?". Passing isParseOrigin as true keeps each scalar's
 * toString instead. Documents and arrays recurse through bsonValueToString, and each level
 * subtracts what it writes from the budget it received. Once the budget goes negative, a level
 * stops and leaves its closing bracket off. Only parseCommand cuts the final text to maxLength and
 * marks the cut with "...".
 */
package com.rendarel.apm.plugin.mongodb;

import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Formats Mongo commands and BSON values into length-limited strings
 */
public class MongoParser {
    public static String parseCommand(BsonDocument doc, int maxLength, boolean isParseOrigin) {
        StringBuilder cur = new StringBuilder();
        // The helper may return an unclosed string when the budget runs out; the truncation below
        // then bounds the final length.
        String parsedString = parseCommandHelper(doc, maxLength, cur, isParseOrigin);
        return truncateParsedString(parsedString, maxLength);
    }

    /**
     * No "..." is added here. An overrun shows only as missing closing brackets.
     */
    public static String parseBsonDocumentList(List<BsonDocument> list, int maxLength, boolean isParseOrigin) {
        StringBuilder cur = new StringBuilder();
        BsonArray arr = new BsonArray(list);
        handleBsonArray(arr, maxLength, cur, isParseOrigin);
        return cur.toString();
    }

    // Helper methods
    private static String truncateParsedString(String parsedString, int maxLength) {
        // Example: maxLength 5 and "{\"find\": \"c\"}" (13 chars) give "{\"fin" followed by "...".
        int len = Math.min(maxLength, parsedString.length());
        String res = parsedString.substring(0, len);
        if (maxLength < parsedString.length()) {
            res += "...";
        }
        return res;
    }

    private static String parseCommandHelper(BsonDocument doc, int maxLength, StringBuilder cur, boolean isParseOrigin) {
        // Opening bracket
        cur.append("{");

        // The first entry's string value is shown unmasked in the loop below.
        boolean isFirstInsert = true;

        for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
            // If not the first item, separate all items with comma
            if (!isFirstInsert) {
                cur.append(", ");
                // take account of ", " on maximum length limit
                maxLength -= 2;
            }
            // add key
            String key = entry.getKey();
            cur.append("\"").append(key).append("\": ");
            // take account of the key and `": `(4) on maximum length limit
            maxLength = maxLength - (4 + 1) - key.length();
            // The partial text is returned without "}", and parseCommand trims it afterwards.
            if (maxLength < 0) {
                return cur.toString();
            }
            // add value
            BsonValue value = entry.getValue();
            String valueStr;
            // String values of the first entry and of the "collection" key stay quoted as-is.
            // Example: {"find": "users", "filter": {"age": 30}} gives {"find": "users", "filter":
            // {"age": ?}}.
            if (value.isString() && (isFirstInsert || key.equals("collection"))) {
                valueStr = "\"" + ((BsonString) value).getValue() + "\"";
            } else {
                // The value is formatted with whatever budget the key left over.
                valueStr = bsonValueToString(value, maxLength, isParseOrigin);
            }
            int valueLen = valueStr.length();
            cur.append(valueStr);
            maxLength -= valueLen;
            if (maxLength < 0) {
                return cur.toString();
            }
            isFirstInsert = false;
        }

        // Closing bracket
        cur.append("}");
        return cur.toString();
    }

    /**
     * Returns "" once the budget is zero or below. That empty string is what callers append when
     * they run out of room.
     */
    public static String bsonValueToString(BsonValue bsonVal, int maxLength, boolean isParseOrigin) {
        StringBuilder cur = new StringBuilder();
        if (maxLength > 0) {
            if (bsonVal.isDocument()) {
                BsonDocument doc = (BsonDocument)bsonVal;
                handleBsonDocument(doc, maxLength, cur, isParseOrigin);
            } else if (bsonVal.isArray()) {
                BsonArray arr = (BsonArray)bsonVal;
                handleBsonArray(arr, maxLength, cur, isParseOrigin);
            } else if (isParseOrigin) {
                cur.append(bsonVal.toString());
            } else {
                cur.append("?");
            }
        }
        return cur.toString();
    }

    private static void handleBsonDocument(BsonDocument doc, int maxLength, StringBuilder cur, boolean isParseOrigin) {
        // Unlike arrays, the opening and closing braces are not charged to the budget.
        cur.append("{"); // Opening bracket

        boolean isFirstInsert = true;

        for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
            if (!isFirstInsert) {
                cur.append(", "); // If not the first item, separate all items with comma
                maxLength -= 2; // take account of ", " on maximum length limit
            } else {
                isFirstInsert = false;
            }
            String key = entry.getKey();
            cur.append("\"").append(key).append("\": ");
            maxLength -= (4 + 1); // take account of the ": (4) on maximum length limit
            maxLength -= key.length();
            if (maxLength < 0) {
                return;
            }
            // The value gets the remaining budget, and its actual length is subtracted after it is
            // appended.
            String valueStr = bsonValueToString(entry.getValue(), maxLength, isParseOrigin);
            int valueLen = valueStr.length();
            cur.append(valueStr);
            maxLength -= valueLen;
            if (maxLength < 0) {
                return;
            }
        }
        cur.append("}"); // Closing bracket
    }

    private static void handleBsonArray(BsonArray arr, int maxLength, StringBuilder cur, boolean isParseOrigin) {
        List<BsonValue> valList = arr.getValues();
        cur.append("["); // Opening bracket
        // The "[" costs one character; the closing "]" is not charged.
        maxLength -= 1; // take account of [

        boolean isFirstInsert = true;
        boolean isAllQuestionMark = true;

        // Elements are buffered here so that an all-"?" list can be replaced by a short form
        // before anything reaches cur.
        StringBuilder temp = new StringBuilder();

        for (BsonValue value : valList) {
            if (!isFirstInsert) {
                temp.append(", "); // If not the first item, separate all items with comma
                maxLength -= 2; // take account of ", " on maximum length limit
            } else {
                isFirstInsert = false;
            }
            String valueStr = bsonValueToString(value, maxLength, isParseOrigin);
            // if all elements are ?s, shorten
            // example: [?, ?, ?, ?, ?] -> [? ... ?]
            if (isAllQuestionMark && !valueStr.equals("?")) {
                isAllQuestionMark = false;
            }
            int valueLen = valueStr.length();
            temp.append(valueStr);
            maxLength -= valueLen;
            // On overrun, the elements built so far are flushed without "]" and without the "?"
            // collapse.
            if (maxLength < 0) {
                cur.append(temp);
                return;
            }
        }
        // An empty array also leaves the flag true and becomes "[? ... ?]". A nested array already
        // printed as "[? ... ?]" is not "?", so it prevents the collapse.
        if (isAllQuestionMark) {
            cur.append("? ... ?");
        } else {
            cur.append(temp);
        }
        cur.append("]"); // Closing bracket
    }
}
