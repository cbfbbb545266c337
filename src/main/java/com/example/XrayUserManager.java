/*
 * Command-line tool that edits the clients of a JSON server config file in place. main turns the
 * options into one action and its arguments, then calls one handler. Each handler loads the whole
 * file with getConfigObject, walks the settings.clients array of every inbound, and changes
 * clients whose email part before the first "@" equals the username. It prints how many changes it
 * made and calls writeJson to overwrite the file only when that count is above zero. Client ids
 * come from generateXrayId, so the same username and password value always give the same id.
 */
package com.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class XrayUserManager {
    /**
     * One value per option; main keeps only the last action option it parses and runs that one.
     */
    enum Action {
        LOCK,
        UNLOCK,
        ADD,
        DELETE,
        CHANGE_PASSWORD,
        CHANGE_TO_NEW_ID,
        HELP
    }

    public static void main(String[] args) {
        try {
            String username = null;
            Action action = null;
            String password = null;
            Map<String, String> users = null;
            // This default is used unless -config appears. It may come before or after the action
            // option, because the action only runs after the whole loop.
            String configFile = "/usr/local/etc/xray/config.json";
            if (args.length > 0) {
                // Arguments that match no case fall through the switch and are ignored.
                for (int i = 0; i < args.length; i++) {
                    String command = args[i];
                    switch (command) {
                        case "-lock":
                            // checkArgs either throws or returns true, so this branch always runs
                            // when an argument follows the option.
                            if (checkArgs(args, i, "You must specify username after -lock option")) {
                                // The pre-increment consumes the value, so the loop does not read
                                // it again as an option.
                                username = args[++i];
                                action = Action.LOCK;
                            }
                            break;
                        case "-unlock":
                            if (checkArgs(args, i, "You must specify username after -unlock option")) {
                                username = args[++i];
                                action = Action.UNLOCK;
                            }
                            break;
                        case "-config":
                            if (checkArgs(args, i, "You must specify file address after -config option")) {
                                configFile = args[++i];
                            }
                            break;
                        case "-add":
                            if (checkArgs(args, i, "You must specify username:password after -add option")) {
                                String userpass = args[++i];
                                // The value is split on ":", so "bob:pa:ss" gives password "pa". A
                                // value with no ":" fails on index 1; main catches that, prints
                                // the message and exits with status 1.
                                username = userpass.split(":")[0].trim();
                                password = userpass.split(":")[1].trim();
                                action = Action.ADD;
                            }
                            break;
                        case "-delete":
                            if (checkArgs(args, i, "You must specify username after -delete option")) {
                                username = args[++i];
                                action = Action.DELETE;
                            }
                            break;
                        case "-change_password":
                            if (checkArgs(args, i, "You must specify username:password after -change_password option")) {
                                String userpass = args[++i];
                                username = userpass.split(":")[0].trim();
                                password = userpass.split(":")[1].trim();
                                action = Action.CHANGE_PASSWORD;
                            }
                            break;
                        case "-change_to_new_id":
                            if (checkArgs(args, i, "You must specify list of user and passwords after -change_to_new_id option list must be in this format : username:encrypetdpassword,username2:password2")) {
                                // Each -change_to_new_id starts a new map. If a username is
                                // repeated in the list, its last pair wins. Unlike -add, the
                                // values are later used as given, without
                                // PasswordUtil.encryptPassword.
                                users = new HashMap<>();
                                String listOfUsers = args[++i];
                                String[] userpassSplit = listOfUsers.split(",");
                                for (String s : userpassSplit) {
                                    String[] splits = s.split(":");
                                    users.put(splits[0].trim(), splits[1].trim());
                                }
                                action = Action.CHANGE_TO_NEW_ID;
                            }
                            break;
                        case "-h":
                            // -h does not stop parsing, so a later action option replaces HELP.
                            action = Action.HELP;
                            break;
                    }
                }
                if (action == null) {
                    throw new IllegalArgumentException("No action is specified");
                }
                switch (action) {
                    case HELP:
                        showHelp();
                        break;
                    case LOCK:
                        lockUser(username, configFile);
                        break;
                    case UNLOCK:
                        unlockUser(username, configFile);
                        break;
                    case ADD:
                        addUser(username, password, configFile);
                        break;
                    case DELETE:
                        deleteUser(username, configFile);
                        break;
                    case CHANGE_PASSWORD:
                        changePassword(username, password, configFile);
                        break;
                    case CHANGE_TO_NEW_ID:
                        updateToNewId(users, configFile);
                        break;
                }
            } else {
                throw new IllegalArgumentException("No args are specified");
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Locks a user by changing the id of its first matching client in each inbound into a form
     * that is no longer a canonical UUID. The printed count is the number of inbounds changed.
     */
    private static void lockUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonArray clients = inbounds.get(i).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("clients");
            for (int j = 0; j < clients.size(); j++) {
                JsonObject client = clients.get(j).getAsJsonObject();
                String email = client.get("email").getAsString();
                String emailUsername = email.split("@")[0].trim();
                if (!Objects.equals(emailUsername, username)) {
                    continue;
                }
                String id = client.get("id").getAsString();
                // Only a 36-character id, which is a canonical UUID with hyphens, gets locked.
                // Removing the first hyphen turns "12345678-abcd-..." into 35 characters,
                // "12345678abcd-...", and unlockUser reverses this. An id that is already locked
                // is not counted.
                if (id.length() == 36) {
                    String lockedId = id.replaceFirst("-", "");
                    client.addProperty("id", lockedId);
                    updateCount++;
                }
                // The search stops at the first client that matches, whether or not its id
                // changed. Later duplicates in the same inbound are left as they are.
                break;
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Reverses lockUser for the first matching client in each inbound.
     */
    private static void unlockUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonArray clients = inbounds.get(i).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("clients");
            for (int j = 0; j < clients.size(); j++) {
                JsonObject client = clients.get(j).getAsJsonObject();
                String email = client.get("email").getAsString();
                String emailUsername = email.split("@")[0].trim();
                if (!Objects.equals(emailUsername, username)) {
                    continue;
                }
                String id = client.get("id").getAsString();
                // Any id shorter than 36 characters counts as locked. The hyphen goes back after
                // character 8. An id shorter than 8 characters makes substring throw, so nothing
                // is written.
                if (id.length() < 36) {
                    String unlockedId = id.substring(0, 8) + "-" + id.substring(8);
                    client.addProperty("id", unlockedId);
                    updateCount++;
                }
                break;
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Appends the user to every inbound that does not already have it. The printed count is the
     * number of inbounds that received the new client.
     */
    private static void addUser(String username, String password, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonArray clients = inbounds.get(i).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("clients");
            boolean userExists = false;
            for (int j = 0; j < clients.size(); j++) {
                JsonObject client = clients.get(j).getAsJsonObject();
                String email = client.get("email").getAsString();
                String emailUsername = email.split("@")[0].trim();
                if (Objects.equals(emailUsername, username)) {
                    userExists = true;
                    break;
                }
            }
            if (!userExists) {
                JsonObject newClient = new JsonObject();
                // The id is built the same way as in changePassword, so adding a user and then
                // setting the same password gives an identical id.
                newClient.addProperty("id", generateXrayId(username, PasswordUtil.encryptPassword(password)));
                // New clients get the "email.com" host, which updateToNewId treats as a current
                // client, unlike "old.com".
                newClient.addProperty("email", username + "@email.com");
                newClient.addProperty("level", 0);
                clients.add(newClient);
                updateCount++;
            }
        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    private static void updateToNewId(Map<String, String> users, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            // 1. go through all inbounds
            JsonArray clients = inbounds.get(i).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("clients");
            Set<String> usernames = users.keySet();
            // clients.size() is read again on each pass, so appended clients are visited too.
            // Their id already equals newId, so they are not changed again.
            for (int j = 0; j < clients.size(); j++) {
                // 2. go through all clients
                JsonObject client = clients.get(j).getAsJsonObject();
                String email = client.get("email").getAsString();
                String emailUsername = email.split("@")[0].trim();
                // Every email in the inbound must contain "@". Otherwise index 1 throws and the
                // run aborts before anything is written.
                String emailHost = email.split("@")[1].trim();
                if (usernames.contains(emailUsername) && !Objects.equals("old.com", emailHost)) {
                    // 3. listed client not yet marked as old.com
                    //  3.1 if its id differs from the new id, mark it as old.com and add a client with the new id
                    String newId = generateXrayId(emailUsername, users.get(emailUsername));
                    // If the id already matches, nothing changes, so running the same list again
                    // prints 0.
                    if (!Objects.equals(client.get("id").getAsString(), newId)) {
                        client.addProperty("email", emailUsername + "@old.com");
                        JsonObject newClient = new JsonObject();
                        newClient.addProperty("id", newId);
                        newClient.addProperty("email", emailUsername + "@email.com");
                        newClient.addProperty("level", 0);
                        clients.add(newClient);
                        updateCount++;
                    }

                }
            }

        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Removes the first matching client from each inbound and counts one per inbound.
     */
    private static void deleteUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonArray clients = inbounds.get(i).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("clients");
            for (int j = 0; j < clients.size(); j++) {
                JsonObject client = clients.get(j).getAsJsonObject();
                String email = client.get("email").getAsString();
                String emailUsername = email.split("@")[0].trim();
                if (Objects.equals(emailUsername, username)) {
                    // The break comes right after the removal, so the shifted indexes are never
                    // read. A second duplicate in the same inbound survives one run.
                    clients.remove(j);
                    updateCount++;
                    break;
                }
            }

        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    private static void changePassword(String username, String password, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;
        for (int i = 0; i < inbounds.size(); i++) {
            JsonArray clients = inbounds.get(i).getAsJsonObject().getAsJsonObject("settings").getAsJsonArray("clients");
            for (int j = 0; j < clients.size(); j++) {
                JsonObject client = clients.get(j).getAsJsonObject();
                String email = client.get("email").getAsString();
                String emailUsername = email.split("@")[0].trim();
                if (Objects.equals(username, emailUsername)) {
                    client.addProperty("id", generateXrayId(username, PasswordUtil.encryptPassword(password)));
                    updateCount++;
                }
            }

        }
        if (updateCount > 0) {
            writeJson(configJson, xrayConfigPath);
        }
        System.out.println(updateCount);
    }

    /**
     * Builds a name-based UUID, which is MD5-based version 3, from a fixed-format string. Equal
     * inputs always give equal ids. getBytes uses the platform default charset, so ids for
     * non-ASCII input can differ between platforms.
     */
    public static String generateXrayId(String username, String encryptedPassword) {
        String id = null;
        try {
            id = UUID.nameUUIDFromBytes(String.format("smart-xray-username=%s&encryptedPassword=%s", username, encryptedPassword).getBytes()).toString();
        } catch (Exception e) {
            // If building the id fails, the error is only logged and null is returned to the
            // caller.
            System.err.println("invalid username " + username);
        }
        return id;
    }

    /**
     * Replaces the whole file with pretty-printed JSON. FileWriter truncates the file first, so it
     * always holds the full document that was passed in.
     */
    private static void writeJson(JsonObject configJson, String xrayConfigPath) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File file = new File(xrayConfigPath);
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(configJson, writer);
        }
    }

    /**
     * Parses the whole file into a tree. Every handler then expects "inbounds", "settings" and
     * "clients" to be present, and a missing key throws up to main.
     */
    private static JsonObject getConfigObject(String configPath) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File configFile = new File(configPath);
        try (FileReader reader = new FileReader(configFile)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    private static void showHelp() {
        System.out.println("-h showing this help");
        System.out.println("-lock username locks username in xray config if there is in it");
        System.out.println("-unlock username unlocks username in xray config if there is in it");
        System.out.println("-add username:password add new client in xray config if there is in it");
        System.out.println("-delete username delete username in xray config if there is in it");
        System.out.println("-change_password username:password changes client id in xray config if there is in it");
        System.out.println("-change_to_new_id [username:password,username2:password2] changes client old id to password base id in xray config if there is in it");
    }

    /**
     * Throws only when the option is the last argument. It never returns false.
     */
    private static boolean checkArgs(String[] args, int index, String message) {
        if (args.length == index + 1) {
            throw new IllegalArgumentException(message);
        }
        return true;
    }
}
