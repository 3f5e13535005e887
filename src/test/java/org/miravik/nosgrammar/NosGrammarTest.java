package org.miravik.nosgrammar;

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

    @Test
    void firstStartWritesAndLoadsTheDefaultFiles() throws Exception {
        String printed = run();
        assertTrue(printed.contains("[NosGrammar] Loaded whitelisted commands: msg, tell, r, me"), printed);
        for (String name : new String[] {"messages.yml", "spellings.txt", "commands.yml"}) {
            assertTrue(new File(plugins, "NosGrammar/" + name).isFile(), name);
        }
    }
}
