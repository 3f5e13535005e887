/*
 * Runs the plug-in from an empty temporary plugins folder in each test, feeds it typed lines and
 * checks what the server printed. run joins the lines for ConsoleServer, which loads plugin.yml,
 * calls onEnable and then handles each line in order. assertPrinted then looks for each expected
 * line among the printed ones. Data files are edited before a run or, for reload, while its lines
 * are being read.
 */
package org.miravik.nosgrammar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.ConsoleServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job of the plug-in, driven through the stand-in server's typed lines.
class NosGrammarTest {

    @TempDir
    File plugins;

    private String run(String... lines) throws Exception {
        return ConsoleServer.run(getClass().getClassLoader(), plugins, String.join("\n", lines));
    }

    /**
     * Each expected line must equal a whole printed line, § codes and brackets included; order is
     * not checked and any other printed lines are ignored.
     */
    private static void assertPrinted(String printed, String... lines) {
        for (String line : lines) {
            assertTrue(printed.lines().anyMatch(line::equals), line + " is not in:\n" + printed);
        }
    }

    @Test
    void firstStartWritesAndLoadsTheDefaultFiles() throws Exception {
        assertPrinted(run(), "[NosGrammar] Loaded whitelisted commands: msg, tell, r, me");
        for (String name : new String[] {"messages.yml", "spellings.txt", "commands.yml"}) {
            assertTrue(new File(plugins, "NosGrammar/" + name).isFile(), name);
        }
    }

    @Test
    void editedDataFilesAreKeptAndUsed() throws Exception {
        Path spellings = plugins.toPath().resolve("NosGrammar/spellings.txt");
        Files.createDirectories(spellings.getParent());
        Files.writeString(spellings, "wrold: world\n");
        // The written file replaces the default spellings, so helo is only capitalised while wrold
        // becomes world, and a full stop is added: Helo world.
        assertPrinted(run("Alice: helo wrold"), "<Alice> Helo world.");
        assertEquals("wrold: world\n", Files.readString(spellings));
    }

    @Test
    void chatIsCorrected() throws Exception {
        // &a&l turns into §a§l and the capital goes on the first letter after the codes, so teh
        // becomes The.
        assertPrinted(run("Alice: helo, how r u", "Alice: &a&lteh end", "Alice: u r &cred"), "<Alice> Hello, how are you.",
                "<Alice> §a§lThe end.", "<Alice> You are §cred.");
    }

    @Test
    void spellingCorrectsWholeWordsInAnyCaseAndPhrases() throws Exception {
        assertPrinted(run("Alice: U r fun, thx a lot"), "<Alice> You are fun, thanks a lot.");
    }

    @Test
    void eachSentenceGetsACapitalAndOneEnd() throws Exception {
        // A sentence already ending in ? or ! gets no extra full stop; the dot in 1.2 starts no
        // new sentence, but the word after ... is capitalised.
        assertPrinted(run("Alice: hi. how r u? great!", "Alice: version 1.2 is out... wow"), "<Alice> Hi. How are you? Great!",
                "<Alice> Version 1.2 is out... Wow.");
    }

    @Test
    void whitelistedCommandTextIsCorrectedAfterItsStructure() throws Exception {
        // The plug-in has no command msg, me or say, so the server prints each as issued after the
        // command event; the name after /msg stays as typed, and /say, off the whitelist, is
        // printed unchanged.
        String printed = run("Alice: /msg bob helo there", "Alice: /me helo u", "Alice: /say helo");
        assertPrinted(printed, "Alice issued server command: /msg bob Hello there.",
                "Alice issued server command: /me Hello you.", "Alice issued server command: /say helo");
    }

    @Test
    void grammarToggleTurnsCorrectionOffAndOn() throws Exception {
        String printed = run("Alice: /grammartoggle", "Alice: helo there", "Alice: /grammartoggle", "grammartoggle");
        assertPrinted(printed, "[Alice] §cYour grammar correction is disabled.", "<Alice> hello there",
                "[Alice] §aYour grammar correction is enabled.", "§cOnly a player can use this command.");
    }

    @Test
    void grammarForceSetsAnotherPlayersCorrection() throws Exception {
        // Bob chats first because the server finds only players that have typed a line, and op
        // Alice gives the permission; false and TRUE both work, so the value's case is ignored.
        String printed = run("op Alice", "Bob: hi", "Alice: /grammarforce Bob false", "Bob: hi", "Alice: /grammarforce Bob TRUE", "Bob: hi");
        assertPrinted(printed, "[Alice] §aBob has been told of their new grammar correction setting.",
                "[Bob] §eGrammar correction of Bob is disabled.", "<Bob> hi",
                "[Bob] §eGrammar correction of Bob is enabled.", "<Bob> Hi.");
    }

    @Test
    void grammarForceRefusesWrongUse() throws Exception {
        // The last line checks that none of the refused calls turned Bob's correction off; the
        // console is refused even though it has every permission.
        String printed = run("op Alice", "Bob: /grammarforce Alice false", "Alice: /grammarforce Bob",
                "Alice: /grammarforce Nobody false", "Alice: /grammarforce Bob yes", "grammarforce Bob false", "Bob: hi");
        assertPrinted(printed, "[Bob] §cYou do not have permission to do that.",
                "[Alice] §cUsage: /grammarforce <player> <true|false>", "[Alice] §cThat player was not found.",
                "[Alice] §cThe value must be true or false.", "§cOnly a player can use this command.", "<Bob> Hi.");
    }

    @Test
    void messagesAreReadableOnceEnabled() throws Exception {
        // run only enables the plug-in; Messages still holds the loaded text afterwards and gives
        // it with its & codes untranslated.
        run();
        assertEquals("&aNosGrammar has been reloaded.", Messages.getMessage("reload_success"));
    }

    @Test
    void grammarShowsOwnStatus() throws Exception {
        assertPrinted(run("Alice: /grammar", "grammar"), "[Alice] §aYour grammar correction is enabled.",
                "§cOnly players can use this command.");
    }

    @Test
    void grammarCheckShowsAPlayersStatus() throws Exception {
        // Without a name, grammarcheck reports the caller's own setting.
        String printed = run("Bob: /grammartoggle", "Alice: /grammarcheck Bob", "Alice: /grammarcheck",
                "Alice: /grammarcheck Nobody", "grammarcheck Bob");
        assertPrinted(printed, "[Alice] §eGrammar correction of Bob is disabled.", "[Alice] §aYour grammar correction is enabled.",
                "[Alice] §cThat player was not found.", "§cOnly players can use this command.");
    }

    @Test
    void grammarReloadPicksUpEditedSpellings() throws Exception {
        Path spellings = plugins.toPath().resolve("NosGrammar/spellings.txt");
        // Each line is read after onEnable has loaded the default files: the edit comes after the start.
        BufferedReader lines = new BufferedReader(new StringReader("Alice: /grammarreload\ngrammarreload\nAlice: wrold")) {
            @Override
            public String readLine() throws IOException {
                Files.writeString(spellings, "wrold: world\n");
                return super.readLine();
            }
        };
        // Alice is no operator and is refused; the console has every permission and reloads, so
        // wrold then becomes World.
        assertPrinted(ConsoleServer.run(getClass().getClassLoader(), plugins, lines), "[Alice] §cYou do not have permission to do that.",
                "§aNosGrammar has been reloaded.", "<Alice> World.");
    }
}
