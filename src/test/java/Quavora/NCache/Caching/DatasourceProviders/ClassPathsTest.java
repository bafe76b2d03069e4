/*
 * Checks ClassPaths.addPath: the returned JarFileLoader holds URLs only for .jar files lying
 * directly in the folder, and a missing folder gives MalformedURLException.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import Quavora.NCache.Caching.CacheLoader.JarFileLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loaderHoldsExactlyTheFolderJars() throws Exception {
        File a = folder.newFile("a.jar");
        File b = folder.newFile("b.jar");
        // The text file and the jar inside the subfolder lib must both be left out of the loader.
        folder.newFile("notes.txt");
        folder.newFolder("lib");
        folder.newFile("lib/c.jar");
        Set<String> urls = new HashSet<>();
        // try-with-resources closes the loader once its URLs are copied out.
        try (JarFileLoader loader = ClassPaths.addPath(folder.getRoot())) {
            for (URL url : loader.getURLs()) {
                urls.add(url.toString());
            }
        }
        // Expected URLs come from toURI().toURL() so their string form matches what the loader
        // holds.
        assertEquals(Set.of(a.toURI().toURL().toString(), b.toURI().toURL().toString()), urls);
    }

    @Test
    public void missingFolderThrows() {
        assertThrows(MalformedURLException.class, () -> ClassPaths.addPath(new File(folder.getRoot(), "missing")));
    }
}
