/*
 * Builds a JarFileLoader from every file whose name ends in ".jar" directly inside one folder, and
 * logs each path as it is added when a logger is given.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.CacheLoader.JarFileLoader;
import Quavora.NCache.Common.Logger.ILogger;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;

public class ClassPaths {

    /**
     *
     * @return Loader holding the jar files of the given folder
     */
    public static JarFileLoader addPath(File deployedFolder) throws MalformedURLException {
        return ClassPaths.addPath(deployedFolder, null);
    }

    /**
     *
     * @return Loader holding the jar files of the given folder
     */
    public static JarFileLoader addPath(File deployedFolder, ILogger logger) throws MalformedURLException {
        JarFileLoader cl = new JarFileLoader(new URL[0]);
        // The suffix check is case-sensitive, so "lib.JAR" is skipped, and subfolders are not
        // searched.
        File[] deployedJars = deployedFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar");
            }
        });

        // listFiles returns null when the folder is missing or is not a directory, while an
        // existing folder with no jars yields an empty loader.
        if (deployedJars == null) {
            throw new MalformedURLException("Unable to find deployed jar files for cache loader");
        }

        for (File jar : deployedJars) {
            String path = jar.getPath();
            // Logging is optional, and the one-argument overload passes null here.
            if (logger != null) {
                logger.Info(path);
            }

            cl.addFile(path);
        }

        return cl;
    }
}
