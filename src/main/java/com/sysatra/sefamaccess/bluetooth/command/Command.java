package com.sysatra.sefamaccess.bluetooth.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A command for the connected device, read from the JSON object that the app sends. Its text field
 * "command" is the line written to the device; the whole object goes back with the result events.
 */
public class Command {

    private final ObjectNode json;

    private Command(ObjectNode json) {
        this.json = json;
    }

    /**
     * @throws Exception when the text is not a JSON object with a text field "command"
     */
    public static Command fromJson(String commandJson) throws Exception {
        JsonNode jsonNode = new ObjectMapper().readTree(commandJson);
        if (!jsonNode.isObject() || !jsonNode.path("command").isTextual()) {
            throw new IllegalArgumentException("no command in " + commandJson);
        }
        return new Command((ObjectNode) jsonNode);
    }

    /**
     * The line to send to the device, without its newline
     */
    public String getCommand() {
        return json.get("command").asText();
    }

    public ObjectNode toJson() {
        return json;
    }
}
