package org.miravik.nosgrammar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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
    void grammarForceSetsAnotherPlayersCorrection() throws Exception {
        String printed = run("op Alice", "Bob: hi", "Alice: /grammarforce Bob false", "Bob: hi", "Alice: /grammarforce Bob TRUE", "Bob: hi");
        assertPrinted(printed, "[Alice] §aBob has been told of their new grammar correction setting.",
                "[Bob] §eGrammar correction of Bob is disabled.", "<Bob> hi",
                "[Bob] §eGrammar correction of Bob is enabled.", "<Bob> Hi.");
    }

    @Test
    void grammarForceRefusesWrongUse() throws Exception {
        String printed = run("op Alice", "Bob: /grammarforce Alice false", "Alice: /grammarforce Bob",
                "Alice: /grammarforce Nobody false", "Alice: /grammarforce Bob yes", "grammarforce Bob false", "Bob: hi");
        assertPrinted(printed, "[Bob] §cYou do not have permission to do that.",
                "[Alice] §cUsage: /grammarforce <player> <true|false>", "[Alice] §cThat player was not found.",
                "[Alice] §cThe value must be true or false.", "§cOnly a player can use this command.", "<Bob> Hi.");
    }

    @Test
    void messagesAreReadableOnceEnabled() throws Exception {
        run();
        assertEquals("&aNosGrammar has been reloaded.", Messages.getMessage("reload_success"));
    }
}
