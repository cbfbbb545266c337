/*
 * Exercises the XrayUserManager command line end to end. Each test writes a fresh two-inbound
 * config into a JUnit temporary directory, calls main with -config placed before or after the
 * action, and then re-reads the JSON file to check the clients arrays along with the number main
 * printed. run swaps System.out for a buffer so that printed number can be compared, and clients
 * and client pull values out of the file after each call. Error cases instead start a separate
 * JVM, so the exit status 1 and the stderr message can be read without ending the test run.
 */
package com.example;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XrayUserManagerTest {
    static final String ID = "123e4567-e89b-12d3-a456-426614174000";
    // printf %s secret | sha256sum: -add and -change_password with "secret" must give the same id as
    // -change_to_new_id with this value.
    static final String SECRET_SHA = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

    /**
     * JUnit gives each test method its own directory, so every test starts from the unchanged
     * config.
     */
    @TempDir
    Path dir;

    /** Two inbounds: the first holds alice with ID and bob, the second is empty. */
    String config() throws Exception {
        Path file = dir.resolve("config.json");
        // The second inbound starts with no clients, so -add has one inbound where alice is
        // missing.
        Files.writeString(file, "{\"inbounds\": ["
                + "{\"settings\": {\"clients\": [{\"id\": \"" + ID + "\", \"email\": \"alice@email.com\", \"level\": 0},"
                + " {\"id\": \"00000000-0000-0000-0000-000000000000\", \"email\": \"bob@email.com\", \"level\": 0}]}},"
                + "{\"settings\": {\"clients\": []}}]}");
        return file.toString();
    }

    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output goes into the buffer while main runs; restoring System.out in finally keeps later
        // tests printing normally even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            XrayUserManager.main(args);
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing line break, so a printed count compares equal to "1".
        return buffer.toString().trim();
    }

    static JsonArray clients(String config, int inbound) throws Exception {
        JsonObject json = JsonParser.parseString(Files.readString(Path.of(config))).getAsJsonObject();
        // Walks inbounds[inbound].settings.clients; an index past the end throws, which fails the
        // test.
        return json.getAsJsonArray("inbounds").get(inbound).getAsJsonObject()
                .getAsJsonObject("settings").getAsJsonArray("clients");
    }

    static String client(JsonArray clients, int index, String key) {
        return clients.get(index).getAsJsonObject().get(key).getAsString();
    }

    @Test
    void helpListsTheOptions() {
        String help = run("-h");
        for (String option : new String[] {"-lock", "-unlock", "-add", "-delete", "-change_password", "-change_to_new_id"}) {
            // The trailing space requires each option to appear as its own word in the help text,
            // not only as the start of a longer option.
            assertTrue(help.contains(option + " "), option);
        }
    }

    @Test
    void addSkipsAnInboundThatHasTheUser() throws Exception {
        String config = config();
        // alice already sits in inbound 0, so only inbound 1 gains a client and the printed count
        // is 1.
        assertEquals("1", run("-config", config, "-add", "alice:secret"));
        assertEquals(ID, client(clients(config, 0), 0, "id"));
        // A size of 2 shows inbound 0 got no duplicate alice.
        assertEquals(2, clients(config, 0).size());
        assertEquals(XrayUserManager.generateXrayId("alice", SECRET_SHA), client(clients(config, 1), 0, "id"));
        assertEquals("alice@email.com", client(clients(config, 1), 0, "email"));
    }

    @Test
    void lockDropsTheFirstHyphenOnce() throws Exception {
        String config = config();
        assertEquals("1", run("-lock", "alice", "-config", config));
        // Only the first hyphen goes, so 123e4567-e89b-... becomes 123e4567e89b-...; a second lock
        // prints 0 and leaves that id as it is.
        assertEquals(ID.replaceFirst("-", ""), client(clients(config, 0), 0, "id"));
        assertEquals("0", run("-lock", "alice", "-config", config));
        assertEquals(ID.replaceFirst("-", ""), client(clients(config, 0), 0, "id"));
    }

    @Test
    void unlockGivesTheOriginalIdBack() throws Exception {
        String config = config();
        run("-config", config, "-lock", "alice");
        assertEquals("1", run("-config", config, "-unlock", "alice"));
        assertEquals(ID, client(clients(config, 0), 0, "id"));
        // A second unlock finds nothing to restore and reports 0.
        assertEquals("0", run("-config", config, "-unlock", "alice"));
    }

    @Test
    void deleteRemovesTheUser() throws Exception {
        String config = config();
        assertEquals("1", run("-config", config, "-delete", "alice"));
        assertEquals(1, clients(config, 0).size());
        // bob moves up to index 0 once alice is removed.
        assertEquals("bob@email.com", client(clients(config, 0), 0, "email"));
    }

    @Test
    void changePasswordGivesThePasswordsId() throws Exception {
        String config = config();
        assertEquals("1", run("-config", config, "-change_password", "alice:secret"));
        assertEquals(XrayUserManager.generateXrayId("alice", SECRET_SHA), client(clients(config, 0), 0, "id"));
        assertEquals("alice@email.com", client(clients(config, 0), 0, "email"));
    }

    @Test
    void changeToNewIdKeepsTheOldClientAndRunsOnce() throws Exception {
        String config = config();
        String newId = XrayUserManager.generateXrayId("alice", SECRET_SHA);
        assertEquals("1", run("-config", config, "-change_to_new_id", "alice:" + SECRET_SHA));
        JsonArray clients = clients(config, 0);
        assertEquals(3, clients.size());
        assertEquals(ID, client(clients, 0, "id"));
        assertEquals("alice@old.com", client(clients, 0, "email"));
        assertEquals(newId, client(clients, 2, "id"));
        assertEquals("alice@email.com", client(clients, 2, "email"));
        // Rerunning with the same value adds nothing and prints 0, so the array keeps three
        // entries.
        assertEquals("0", run("-config", config, "-change_to_new_id", "alice:" + SECRET_SHA));
        assertEquals(3, clients(config, 0).size());
    }

    @Test
    void mistakesPrintAMessageAndExitWithOne() throws Exception {
        String[][] cases = {
                {"No args are specified"},
                {"You must specify username after -lock option", "-lock"},
                {"No action is specified", "-config", config()},
        };
        for (String[] mistake : cases) {
            // Launching this JVM's own java binary with its class path makes the child run the
            // same compiled classes.
            ProcessBuilder builder = new ProcessBuilder(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), "com.example.XrayUserManager");
            // Element 0 is the expected stderr text and the rest are arguments, so the first case
            // passes none.
            for (int i = 1; i < mistake.length; i++) {
                builder.command().add(mistake[i]);
            }
            Process process = builder.start();
            // Reading stderr before waitFor keeps the child from blocking on a full pipe.
            String err = new String(process.getErrorStream().readAllBytes()).trim();
            assertEquals(1, process.waitFor(), mistake[0]);
            assertEquals(mistake[0], err);
        }
    }
}
