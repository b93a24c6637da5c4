/*
 * Tests a Maven mojo by building a small web project in a temporary folder and running the mojo on
 * it. Setup writes HTML pages, a main.css of @import lines, a variables file of name: value pairs
 * and stylesheets that use var(name), then copies the sources into target/WEB3. Each test injects
 * settings by reflection, calls execute, and checks the compressed stylesheet, the rewritten pages
 * and main.css, or that nothing changed. Every helper resolves paths against the temporary root,
 * which the rule renews for each test.
 */
package com.torravio.cssyui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cada prueba arma un proyecto web en una carpeta temporal, con target/WEB3 copia de src/main/webapp,
 * y ejecuta el mojo con los valores que Maven le daria.
 */
public class CssYuiMojoTest
{
    /**
     * The compressed link is indented eight spaces, and the expected pages show it inserted
     * straight after this unindented main link.
     */
    private static final String MAIN_LINK = "<link rel=\"stylesheet\" href=\"css/main.css\" type=\"text/css\" />\n";
    private static final String COMPRESSED_LINK = "        <link rel=\"stylesheet\" href=\"css/compressed.css\" type=\"text/css\" />\n";
    /**
     * The imports include a non-ASCII name, so reads and writes must keep UTF-8 intact.
     */
    private static final String MAIN_CSS = "@CHARSET \"UTF-8\";\n\n@import \"base.css\";\n@import \"wide.css\";\n"
            + "@import \"proc-print.css\";\n@import \"extraño.css\";\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File app;

    @Before
    public void crearProyecto() throws Exception
    {
        app = tmp.getRoot();
        write("src/main/webapp/index.html", "<html>\n<head>\n<title>Diseño</title>\n" + MAIN_LINK + "</head>\n</html>\n");
        write("src/main/webapp/otra.html", "<html>\n</html>\n");
        write("src/main/webapp/css/main.css", MAIN_CSS);
        write("src/main/webapp/css/variables.css", "azul: #1e4e9c;\nmargen: 12px;\n");
        write("src/main/webapp/css/base.css", "body {\n    color: var(azul);\n}\n");
        write("src/main/webapp/css/base-mobile.css", "body {\n    color: var(azul);\n    font-size: 18px;\n}\n");
        write("src/main/webapp/css/layout.css", "h1 {\n    margin: var(margen);\n}\n");
        write("src/main/webapp/css/touch.css", "a {\n    padding: var(margen);\n}\n");
        write("src/main/webapp/css/wide.css", "body {\n    max-width: 960px;\n}\n");
        // The copy runs after all writes, so target/WEB3 starts identical to the sources.
        FileUtils.copyDirectory(new File(app, "src/main/webapp"), new File(app, "target/WEB3"));
    }

    @Test
    public void desktopBundleFillsVariablesAndCompresses() throws Exception
    {
        // With isMobile false, general and desktop entries are bundled in the listed order.
        // var(azul) becomes #1e4e9c, and each compressed rule sits on its own line.
        mojo(true, false, false, "general:base", "general:layout", "desktop:wide").execute();
        assertEquals("body{color:#1e4e9c}\nh1{margin:12px}\nbody{max-width:960px}",
                read("target/WEB3/css/compressed.css"));
    }

    @Test
    public void mobileAndDesktopBuildsPickTheirStylesheets() throws Exception
    {
        // "general:falta" names a stylesheet that was never written, yet neither run fails.
        String[] files = {"general:base", "general:layout", "mobile:touch", "desktop:wide", "general:falta"};
        // In the mobile build, base-mobile takes the place of base, as the font-size:18px in the
        // first rule shows. touch is included and wide is left out.
        mojo(true, true, false, files).execute();
        assertEquals("body{color:#1e4e9c;font-size:18px}\nh1{margin:12px}\na{padding:12px}",
                read("target/WEB3/css/compressed.css"));
        mojo(true, false, false, files).execute();
        assertEquals("body{color:#1e4e9c}\nh1{margin:12px}\nbody{max-width:960px}",
                read("target/WEB3/css/compressed.css"));
    }

    @Test
    public void defaultBuildLinksPagesAndTrimsMainInTargetOnly() throws Exception
    {
        Map<String, String> antes = snapshot("src/main/webapp");
        CssYuiMojo mojo = mojo(true, false, false, "general:base", "desktop:wide", "general:proc-print");
        set(mojo, "cssOut", "todo.css");
        mojo.execute();
        // The link takes the custom cssOut name. otra.html has no main link and is left as it was.
        assertEquals("<html>\n<head>\n<title>Diseño</title>\n" + MAIN_LINK + COMPRESSED_LINK.replace("compressed", "todo")
                + "</head>\n</html>\n", read("target/WEB3/index.html"));
        assertEquals("<html>\n</html>\n", read("target/WEB3/otra.html"));
        // The base.css and wide.css imports are dropped. proc-print stays although it was bundled,
        // because no file was written for it, and extraño stays too.
        assertEquals("@CHARSET \"UTF-8\";\n\n@import \"proc-print.css\";\n@import \"extraño.css\";\n",
                read("target/WEB3/css/main.css"));
        assertEquals(antes, snapshot("src/main/webapp"));
        new File(app, "src/main/webapp/otra.html").delete();
        // The page is gone from the sources but its copy is still in target/WEB3, and the run
        // throws anyway.
        assertThrows(MojoExecutionException.class, () -> mojo(true, false, false, "general:base").execute());
    }

    @Test
    public void testTargetRewritesLargeSourcesWhole() throws Exception
    {
        StringBuilder cuerpo = new StringBuilder();
        StringBuilder imports = new StringBuilder();
        // 600 lines make both sources large, so the rewrite must keep every line.
        for (int i = 0; i < 600; i++) {
            cuerpo.append("<p>linea ").append(i).append("</p>\n");
            imports.append("@import \"extra").append(i).append(".css\";\n");
        }
        write("src/main/webapp/index.html", "<html>\n<head>\n" + MAIN_LINK + "</head>\n" + cuerpo + "</html>\n");
        write("src/main/webapp/css/main.css", MAIN_CSS + imports);
        mojo(true, false, true, "general:base").execute();
        // The second run must not add a second link or drop more imports, so the result equals a
        // single run.
        mojo(true, false, true, "general:base").execute();
        assertEquals("<html>\n<head>\n" + MAIN_LINK + COMPRESSED_LINK + "</head>\n" + cuerpo + "</html>\n",
                read("src/main/webapp/index.html"));
        // Only the base.css import is removed, and all 600 extra imports stay.
        assertEquals(MAIN_CSS.replace("@import \"base.css\";\n", "") + imports, read("src/main/webapp/css/main.css"));
        assertEquals("body{color:#1e4e9c}", read("src/main/webapp/css/compressed.css"));
    }

    @Test
    public void offSwitchChangesNothing() throws Exception
    {
        // An empty path snapshots the whole temporary root, target included.
        Map<String, String> antes = snapshot("");
        mojo(false, false, false, "general:base").execute();
        assertEquals(antes, snapshot(""));
        assertFalse(new File(app, "target/WEB3/css/compressed.css").exists());
    }

    private CssYuiMojo mojo(boolean activated, boolean isMobile, boolean testTarget, String... files) throws Exception
    {
        // baseDirectory points at target. The declarations are page names without their .html
        // extension.
        CssYuiMojo mojo = new CssYuiMojo();
        set(mojo, "baseDirectory", new File(app, "target"));
        set(mojo, "cssVar", "variables.css");
        set(mojo, "cssOut", "compressed.css");
        set(mojo, "activated", activated);
        set(mojo, "isMobile", isMobile);
        set(mojo, "testTarget", testTarget);
        set(mojo, "files", files);
        set(mojo, "declarations", new String[] {"index", "otra"});
        return mojo;
    }

    private static void set(Object mojo, String name, Object value) throws Exception
    {
        // getDeclaredField finds only fields declared on CssYuiMojo itself, and setAccessible lets
        // private ones be set.
        Field field = CssYuiMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private void write(String path, String text) throws Exception
    {
        FileUtils.writeStringToFile(new File(app, path), text, "UTF-8");
    }

    private String read(String path) throws Exception
    {
        return FileUtils.readFileToString(new File(app, path), "UTF-8");
    }

    private Map<String, String> snapshot(String dir) throws Exception
    {
        Map<String, String> files = new TreeMap<String, String>();
        // Null extensions with recursion list every file. The TreeMap sorts by path, so equal maps
        // mean the same paths with the same contents.
        for (File f : FileUtils.listFiles(new File(app, dir), null, true)) {
            files.put(f.getPath(), FileUtils.readFileToString(f, "UTF-8"));
        }
        return files;
    }
}
