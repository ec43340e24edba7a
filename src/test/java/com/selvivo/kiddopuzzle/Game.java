package com.selvivo.kiddopuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.GameServer;

/** What the tests share: the stand-in server, and AsyncTasks run when a test says so. */
public class Game {
    final PausedExecutorService tasks = new PausedExecutorService();
    HttpServer server;

    public Game() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Serves copies of starter pictures under the given names; the app's fixed URLs reach it. */
    public File serve(String... names) throws IOException {
        File folder = Files.createTempDirectory("pictures").toFile();
        for (String name : names) {
            Files.copy(Paths.get("src/main/assets/pictures/cartoon1.png"), new File(folder, name).toPath());
        }
        return serve(folder);
    }

    public File serve(File folder) throws IOException {
        server = GameServer.start(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return folder;
    }

    /** Runs the queued AsyncTasks, the pictures' loading and the main looper until all is done. */
    public void settle() throws InterruptedException {
        for (int round = 0; round < 10 || tasks.hasQueuedTasks(); round++) {
            tasks.runAll();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
