// Stand-in for the PlatformAI library's AI connector (no registry serves it, and the LLM service behind it
// can't be had). It answers chat requests in the reply shape the MCP client reads, from a plain local model:
// - with tools and the user's message last: one tool call per instruction of that message, to the tool whose
//   name best matches the instruction, its arguments taken as text from the instruction;
// - after tool results: a text answer built from those results;
// - without tools: the names of the listed tools (a JSON object of name -> description in the message) that
//   match the query, as a JSON array text.
package com.zoho.platformai.ai.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Generates replies only after the static initialize has run, because the constructor throws
 * IllegalStateException until that volatile flag is set; a blank provider is also refused.
 * generatePAIFormatData first returns an error object, code 401 for a missing or blank
 * access_token or code 400 for absent or empty messages, and otherwise picks its branch from the
 * role of the last message and whether the request carries tools. Every reply is wrapped as
 * data.messages with one assistant message plus usage.ai_stats, whose token counts are estimated
 * at one per four characters, rounded up, and at least 1. Tool-call ids come from one counter
 * shared by all instances in the process, so they are never repeated within it.
 */
public class AIClientConnector {

    private static final AtomicLong CALL_IDS = new AtomicLong();
    private static final Pattern NUMBER = Pattern.compile("\\b\\d+\\b");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"|'([^']*)'");

    private static volatile boolean initialized = false;

    private final String provider;

    public static void initialize(String configPath, HashMap<String, String> extraConfig, boolean reinitialize) {
        // The local model needs no settings from the configuration root or the extra configuration.
        initialized = true;
    }

    public AIClientConnector(String provider) {
        if (!initialized) {
            throw new IllegalStateException("AIClientConnector is not initialized");
        }
        if (provider == null || provider.isBlank()) {
            throw new IllegalArgumentException("Provider is required");
        }
        this.provider = provider;
    }

    public JSONObject generatePAIFormatData(JSONObject tokenObj, JSONObject chatObj) {
        if (tokenObj == null || tokenObj.optString("access_token", "").isBlank()) {
            return error(401, "Invalid access token for provider " + provider);
        }
        JSONArray messages = chatObj.optJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            return error(400, "messages are required");
        }
        JSONArray tools = chatObj.optJSONArray("tools");
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        String role = last.optString("role");

        JSONObject reply = new JSONObject().put("role", "assistant");
        if ("user".equalsIgnoreCase(role) && tools != null) {
            JSONArray calls = toolCalls(last.optString("content"), tools);
            if (calls.isEmpty()) {
                reply.put("content", "No tool matches the request: " + last.optString("content"));
            } else {
                reply.put("content", "").put("tool_calls", calls);
            }
        } else if ("user".equalsIgnoreCase(role)) {
            reply.put("content", chooseTools(last.optString("content")));
        } else {
            reply.put("content", answerFromHistory(messages, role));
        }

        JSONObject aiStats = new JSONObject()
                .put("input_tokens", tokens(chatObj.toString()))
                .put("output_tokens", tokens(reply.toString()));
        JSONObject data = new JSONObject()
                .put("messages", new JSONArray().put(reply))
                .put("usage", new JSONObject().put("ai_stats", aiStats));
        return new JSONObject().put("data", data);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static int tokens(String text) {
        return Math.max(1, (text.length() + 3) / 4);
    }

    private static JSONArray toolCalls(String content, JSONArray tools) {
        JSONArray calls = new JSONArray();
        for (String instruction : content.split("(?<=[.;!?])\\s+|\\n+|\\s+and then\\s+")) {
            JSONObject function = bestTool(instruction, tools);
            if (function == null) {
                continue;
            }
            JSONObject arguments = arguments(instruction, function.optJSONObject("parameters"));
            calls.put(new JSONObject()
                    .put("id", "call_" + CALL_IDS.incrementAndGet())
                    .put("type", "function")
                    .put("function", new JSONObject()
                            .put("name", function.getString("name"))
                            .put("arguments", arguments.toString())));
        }
        return calls;
    }

    private static JSONObject bestTool(String text, JSONArray tools) {
        Set<String> words = words(text);
        JSONObject best = null;
        double bestScore = 0.5 - 1e-9;
        for (int i = 0; i < tools.length(); i++) {
            JSONObject function = tools.getJSONObject(i).optJSONObject("function");
            if (function == null) {
                continue;
            }
            double score = score(function.getString("name"), words);
            if (score > bestScore) {
                bestScore = score;
                best = function;
            }
        }
        return best;
    }

    /**
     * Share of the tool name's words that occur in the text, a plural counting as its singular.
     */
    private static double score(String toolName, Set<String> words) {
        String[] parts = toolName.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase().split("[_\\-\\s]+");
        int matched = 0;
        for (String part : parts) {
            if (words.contains(part) || words.contains(singular(part))) {
                matched++;
            }
        }
        return parts.length == 0 ? 0 : (double) matched / parts.length;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase().split("[^a-z0-9]+")) {
            if (!word.isEmpty()) {
                words.add(word);
                words.add(singular(word));
            }
        }
        return words;
    }

    private static String singular(String word) {
        return word.length() > 3 && word.endsWith("s") ? word.substring(0, word.length() - 1) : word;
    }

    /**
     * Values are taken as text from the instruction: what follows a property's name (for an id, the
     * number after it), else for a required id the first number and for other required properties the
     * first quoted text.
     */
    private static JSONObject arguments(String instruction, JSONObject parameters) {
        JSONObject arguments = new JSONObject();
        if (parameters == null || parameters.optJSONObject("properties") == null) {
            return arguments;
        }
        JSONArray required = parameters.optJSONArray("required");
        List<String> requiredNames = new ArrayList<>();
        if (required != null) {
            required.forEach(name -> requiredNames.add(name.toString()));
        }
        for (String property : parameters.getJSONObject("properties").keySet()) {
            boolean isId = property.equalsIgnoreCase("id") || property.toLowerCase().endsWith("_id") || property.endsWith("Id");
            String value = valueAfterName(instruction, property, isId);
            if (value == null && requiredNames.contains(property)) {
                Matcher matcher = (isId ? NUMBER : QUOTED).matcher(instruction);
                if (matcher.find()) {
                    value = isId ? matcher.group() : (matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                }
            }
            if (value != null) {
                arguments.put(property, value);
            }
        }
        return arguments;
    }

    private static String valueAfterName(String instruction, String property, boolean isId) {
        List<String> names = new ArrayList<>();
        names.add(property.replace('_', ' '));
        if (isId && property.length() > 3) {
            names.add(property.replaceAll("(?i)_?id$", "").replace('_', ' '));
        }
        for (String name : names) {
            String valuePattern = isId ? "\\D{0,20}?(\\d+)" : "\\s*(?:[:=]|is|as|to)?\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,;]+))";
            Matcher matcher = Pattern.compile("(?i)\\b" + Pattern.quote(name) + "\\b" + valuePattern).matcher(instruction);
            if (matcher.find()) {
                if (isId) {
                    return matcher.group(1);
                }
                String value = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
                return matcher.group(3) != null ? value.replaceAll("[.,;:!?]+$", "") : value;
            }
        }
        return null;
    }

    /**
     * For a message that lists tools as a JSON object of name -> description after the query, answers
     * with the names that match the query.
     */
    private static String chooseTools(String content) {
        int lastBrace = content.lastIndexOf('}');
        for (int i = content.indexOf('{'); i >= 0 && i < lastBrace; i = content.indexOf('{', i + 1)) {
            try {
                JSONTokener tokener = new JSONTokener(content.substring(i, lastBrace + 1));
                Object value = tokener.nextValue();
                if (value instanceof JSONObject toolList && tokener.nextClean() == 0) {
                    Set<String> words = words(content.substring(0, i));
                    JSONArray chosen = new JSONArray();
                    for (String toolName : toolList.keySet()) {
                        if (score(toolName, words) >= 0.5) {
                            chosen.put(toolName);
                        }
                    }
                    return chosen.toString();
                }
            } catch (Exception e) {
                // not the tool list: try the next brace
            }
        }
        return "I have no tools to choose from for: " + content;
    }

    private static String answerFromHistory(JSONArray messages, String lastRole) {
        StringBuilder answer = new StringBuilder();
        for (int i = messages.length() - 1; i >= 0 && answer.length() == 0; i--) {
            JSONArray results = messages.getJSONObject(i).optJSONArray("tool_results");
            if (results == null) {
                continue;
            }
            for (int j = 0; j < results.length(); j++) {
                JSONObject result = results.getJSONObject(j);
                String text = result.optString("content").strip().replaceFirst("^\\[[A-Z ]+\\]\\s*", "");
                int lineEnd = text.indexOf('\n');
                String firstLine = lineEnd >= 0 ? text.substring(0, lineEnd).strip() : text;
                answer.append(result.optString("name"))
                        .append(result.optBoolean("is_success") ? " returned: " : " failed: ")
                        .append(firstLine).append('\n');
            }
        }
        if (answer.length() == 0) {
            answer.append("There is nothing to report yet.");
        }
        if (!"tool".equalsIgnoreCase(lastRole)) {
            answer.append("Some requested actions have not been run yet. Do you want me to continue?");
        }
        return answer.toString().strip();
    }
}
