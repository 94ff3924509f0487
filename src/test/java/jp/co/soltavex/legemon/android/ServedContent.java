/*
 * A JUnit rule that gives each test its own served files. before() copies the content tree into a
 * temporary folder, starts a ContentServer over that copy and mounts the device storage; after()
 * stops the server and deletes the folder. restart() replaces the server over the same files for
 * tests that stopped it.
 */
package jp.co.soltavex.legemon.android;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.ContentServer;

/**
 * The content stand-in for one test, serving a copy of stubs/content that the test may change,
 * with the device's storage mounted.
 */
public class ServedContent extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public File files;
    public ContentServer server;

    @Override
    public void before() throws Throwable {
        folder.create();
        files = folder.newFolder("content");
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so every folder exists before
            // a file is copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative part is resolved as a string, which maps each source path to the
                // same place under files.
                Path target = files.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // The server starts only after the copy is complete, so its first request already sees
        // every file.
        restart();
        AppHost.mountStorage();
    }

    public void restart() throws Exception {
        server = ContentServer.start(files);
    }

    @Override
    public void after() {
        server.stop();
        folder.delete();
    }
}
